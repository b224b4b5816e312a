/*
 * Per-callback state: an enabled flag that starts true, the objects tied to the callback in
 * cancellables, and a kind fixed once at construction.
 */
package app.backpress

import androidx.fragment.app.FragmentManager

/** A back callback, the activity's or a fragment manager's ([kind] 0), acting for its [owner]. */
class BackPressCallback(val owner: Any) {
    var isEnabled = true
    val cancellables = ArrayList<Any>()
    var enabledChangedCallback: PlatformBackListener? = null
    val kind = if (owner is FragmentManager) 0 else 1
}
