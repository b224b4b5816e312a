/*
 * Each inset pass replaces the view's padding with the system-bar insets on all four sides, then
 * returns the insets unconsumed so child views still receive them.
 */
package com.ralralor.authenticator

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/** Pads the root view by the system bars, so the edge-to-edge content stays clear of them. */
class SystemBarsInsetsListener : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }
}
