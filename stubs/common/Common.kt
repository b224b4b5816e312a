// Stand-in for ML Kit and Play services data classes: barcode values, a tagged value (also
// androidx.core's API 31 content builder), a data holder and the client builder base.
package common

import android.content.ClipData
import compat.ContentBuilder
import compat.ContentPayload

class BarcodeData(@JvmField val rawValue: String?)

class BarcodeRecord(@JvmField val rawValue: String?)

class TaggedValue(@JvmField val value: Any?, @JvmField val tag: Int) : ContentBuilder() {
    override fun build() = ContentPayload(value as ClipData, tag, linkUri, extras)
}

class DataHolder(@JvmField val kind: Int, @JvmField val flag: Boolean) {
    @JvmField var data: Any? = null
}

abstract class ClientBuilderBase
