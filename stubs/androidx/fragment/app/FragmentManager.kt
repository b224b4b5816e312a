// Stand-in for androidx.fragment's FragmentManager: one that holds no fragments.
package androidx.fragment.app

import app.backpress.BackPressCallback

class FragmentManager(val onBackPressedCallback: BackPressCallback, val onBackPressedDispatcher: Dispatcher) {
    fun interface Dispatcher {
        fun onBackPressed()
    }

    /** Runs pending transactions: there are none. */
    fun execPendingActions(allowStateLoss: Boolean) = false

    /** Pops the back stack: it is empty. */
    fun popBackStackImmediate() = false
}
