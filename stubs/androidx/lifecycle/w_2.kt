// Stand-in for the R8-renamed LifecycleRegistry: the real one (lifecycle-runtime), its state exposed as c.
package androidx.lifecycle

class w_2(owner: LifecycleOwner) : LifecycleRegistry(owner) {
    val c: Lifecycle.State get() = currentState
}
