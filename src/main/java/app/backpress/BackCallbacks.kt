/*
 * Connects the app's back handling to the platform callback and to lifecycles.
 * PlatformBackListener is the Runnable that BackDispatcherCompat.create wraps into an
 * OnBackInvokedCallback, so when the platform invokes it, it either dispatches a press or
 * re-checks registration on the handler. LifecycleBackObserver registers itself on construction
 * and keeps its callback on the handler's stack from start to stop. On destroy it detaches from
 * the lifecycle and from the callback's cancellables.
 */
package app.backpress

import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import collections.CallbackStack

/** Kind 1 dispatches a back press; kind 0 re-checks the platform registration. */
class PlatformBackListener(private val handler: BackPressHandler, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) handler.dispatchBackPress() else handler.updateBackInvokedCallback()
    }
}

/** The API 33+ platform back callback and its registration. */
object BackDispatcherCompat {
    fun create(listener: Runnable): OnBackInvokedCallback = OnBackInvokedCallback { listener.run() }

    fun register(dispatcher: OnBackInvokedDispatcher, priority: Int, callback: OnBackInvokedCallback) =
        dispatcher.registerOnBackInvokedCallback(priority, callback)

    fun unregister(dispatcher: OnBackInvokedDispatcher, callback: OnBackInvokedCallback) =
        dispatcher.unregisterOnBackInvokedCallback(callback)
}

/** Keeps [callback] on the handler's stack while the owner is started; stops observing once it is destroyed. */
class LifecycleBackObserver(
    private val handler: BackPressHandler,
    private val lifecycle: Lifecycle,
    private val callback: BackPressCallback
) : LifecycleEventObserver {
    init {
        lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // callbacks must hold a CallbackStack, or this cast throws ClassCastException.
        val stack = handler.callbacks as CallbackStack
        when (event) {
            Lifecycle.Event.ON_START -> stack.add(callback)
            Lifecycle.Event.ON_STOP -> stack.remove(callback)
            Lifecycle.Event.ON_DESTROY -> {
                lifecycle.removeObserver(this)
                callback.cancellables.remove(this)
            }
            else -> return
        }
        // Start, stop and destroy all reach this line. The platform callback types exist only from
        // API 33, so older releases skip the refresh.
        if (Build.VERSION.SDK_INT >= 33) handler.updateBackInvokedCallback()
    }
}
