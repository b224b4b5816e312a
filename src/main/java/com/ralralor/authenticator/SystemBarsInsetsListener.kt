package E

import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/** API 29: the page draws under the navigation bar, so the system adds no contrast scrim. */
object c0_2 {
    @JvmStatic
    fun o(window: Window) {
        window.isNavigationBarContrastEnforced = false
    }
}

/** API 30: hidden system bars come back with a swipe and hide again by themselves. */
object k0_2 {
    @JvmStatic
    fun n(controller: WindowInsetsController) {
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

/** Pads the root view by the system bars, so the edge-to-edge content stays clear of them. */
class h_2 : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }
}
