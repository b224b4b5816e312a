// Stand-in for CameraX's future utilities: the camera is a device, nothing to complete.
package androidx.camera.core.impl.utils.futures

import callbacks.FutureCompleter
import concurrent.PendingResult

interface AsyncFunction {
    fun apply(input: Any?): PendingResult?
}

object Futures {
    @JvmStatic fun a(input: PendingResult, completer: FutureCompleter): Any? = null
}
