package androidx.fragment.app

import app.backpress.PlatformBackListener

/** A back callback: [a] enabled, [b] its cancellables, [c] the enabled-changed listener, [d] 0 for a fragment manager else the activity, [e] its owner. */
class Q_2(val e: Any) {
    var a = true
    val b = ArrayList<Any>()
    var c: PlatformBackListener? = null
    val d = if (e is Z_2) 0 else 1
}
