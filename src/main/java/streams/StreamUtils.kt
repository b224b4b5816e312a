/*
 * Drains a stream into one UTF-8 String; use closes it even when reading throws.
 */
package streams

import java.io.InputStream

object StreamUtils {
    /** Reads the whole stream as UTF-8 text and closes it. */
    fun readText(stream: InputStream): String = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
}
