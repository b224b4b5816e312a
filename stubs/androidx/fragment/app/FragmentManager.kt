// Stand-in for androidx.fragment's R8-merged FragmentManager: one that holds no fragments.
package androidx.fragment.app

class Z_2(val h: Q_2, val g: Dispatcher) {
    fun interface Dispatcher {
        fun c()
    }

    /** Runs pending transactions: there are none. */
    fun x(force: Boolean) = false

    /** Pops the back stack: it is empty. */
    fun N() = false
}
