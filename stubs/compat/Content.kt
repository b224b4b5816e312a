// Stand-in for androidx.core's content-receiving pieces (ContentInfoCompat and its builders,
// ViewCompat.performReceiveContent): plain platform calls.
package compat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import widget.ReceiverView

class ContentPayload(val clip: ClipData, val source: Int, val linkUri: Uri?, val extras: Bundle?)

abstract class ContentBuilder {
    @JvmField protected var linkUri: Uri? = null
    @JvmField protected var extras: Bundle? = null

    fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    fun setExtras(bundle: Bundle?) {
        extras = bundle
    }

    abstract fun build(): ContentPayload
}

class LegacyContentBuilder : ContentBuilder() {
    @JvmField var clip: ClipData? = null
    @JvmField var source = 0

    override fun build() = ContentPayload(clip!!, source, linkUri, extras)
}

object ContentReceivers {
    /** Gives the payload to the view; returns what it did not take, or null. */
    @JvmStatic
    fun performReceive(view: ReceiverView, payload: ContentPayload): ContentPayload? = view.onReceiveContent(payload)
}
