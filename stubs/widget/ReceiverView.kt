// Stand-in for androidx.core's content-receiving EditText: takes text content and inserts it.
package widget

import android.content.Context
import android.widget.EditText
import compat.ContentPayload

class ReceiverView(context: Context) : EditText(context) {
    /** Inserts the text of every item at the cursor and returns null; non-text content is handed back. */
    fun onReceiveContent(payload: ContentPayload): ContentPayload? {
        val clip = payload.clip
        if (!clip.description.hasMimeType("text/*")) return payload
        val received = StringBuilder()
        for (i in 0 until clip.itemCount) {
            val item = clip.getItemAt(i)
            received.append(item.text ?: context.contentResolver.openInputStream(item.uri)!!.use { String(it.readBytes()) })
        }
        text.insert(maxOf(selectionStart, 0), received)
        return null
    }
}
