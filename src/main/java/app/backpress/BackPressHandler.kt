/*
 * Routes back presses and sign-in outcomes through one class whose constructor picks its role. The
 * Runnable constructor sets up a CallbackStack of BackPressCallback entries, with the Runnable as
 * the fallback; on API 33+ it also prepares a platform OnBackInvokedCallback that is registered
 * only while some entry is enabled. The other constructor keeps a SignInHost, a client and a
 * SignInKey so that results can be posted back or failures reported against the matching session.
 * The fields are typed Any, so calling a method meant for the other role fails with
 * ClassCastException.
 */
package app.backpress

import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import runnables.ResultTask
import com.ralralor.authenticator.MainActivity
import com.ralralor.authenticator.bridge.JsBridge
import collections.CallbackStack
import outcome.SignInResult
import apiclient.SignInClientImpl
import apimanager.SignInHost
import apimanager.SignInKey
import apimanager.SignInSession
import signin.SignInClient
import signin.SignInListener
import signin.SignInUtils

// 返回键回调栈及 API 33+ 平台返回回调的注册；另一个构造用于登录结果回调。

class BackPressHandler : SignInListener {
    /**
     * Created only on API 33+; updateBackInvokedCallback registers it with the host dispatcher or
     * unregisters it.
     */
    var platformCallback: Any? = null

    /**
     * Given to every registered BackPressCallback as its enabledChangedCallback.
     */
    var backCallback: Any? = null

    var host: Any? = null

    /**
     * Records whether platformCallback is currently registered, so that register and unregister
     * each run once per change.
     */
    var registered: Boolean = false

    /**
     * Holds a CallbackStack in back-press mode and a SignInKey in sign-in mode.
     */
    val callbacks: Any

    /**
     * Holds the fallback Runnable in back-press mode and the SignInClientImpl in sign-in mode.
     */
    val callback: Any

    constructor(host: SignInHost, client: SignInClientImpl, key: SignInKey) {
        this.host = host
        this.callback = client
        this.callbacks = key
    }

    constructor(client: Runnable) {
        this.callback = client
        this.callbacks = CallbackStack()
        if (Build.VERSION.SDK_INT >= 33) {
            this.backCallback = PlatformBackListener(this, 0)
            this.platformCallback = BackDispatcherCompat.create(PlatformBackListener(this, 1))
        }
    }

    /**
     * Posts the result to the host's main handler instead of handling it on the calling thread.
     */
    override fun onResult(result: SignInResult) {
        (host as SignInHost).mainHandler.post(
            ResultTask(
                this,
                result,
                10,
                false
            )
        )
    }

    fun registerCallback(
        owner: LifecycleOwner,
        onBackPressedCallback: BackPressCallback
    ) {
        val lifecycle = owner.lifecycle
        // A destroyed owner is ignored, so no observer is attached to a lifecycle that will never
        // change again.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return
        }
        val observer = LifecycleBackObserver(this, lifecycle, onBackPressedCallback)
        onBackPressedCallback.cancellables.add(observer)
        if (Build.VERSION.SDK_INT >= 33) {
            // Re-checks platform registration now that another callback may be enabled.
            updateBackInvokedCallback()
            onBackPressedCallback.enabledChangedCallback = this.backCallback as PlatformBackListener?
        }
    }

    fun dispatchBackPress() {
        val stack = callbacks as CallbackStack
        // Walks from the newest entry to the oldest, and the first enabled entry wins. With [A
        // enabled, B disabled], B is skipped and A handles the press. If none are enabled, the
        // fallback Runnable runs.
        val it = stack.listIterator(stack.size)
        var callback: BackPressCallback?
        while (true) {
            if (it.hasPrevious()) {
                val previous = it.previous()
                callback = previous as BackPressCallback
                if (callback.isEnabled) {
                    break
                }
            } else {
                callback = null
                break
            }
        }
        if (callback == null) {
            val runnable = this.callback as Runnable
            runnable.run()
            return
        }
        // A nonzero kind means an activity owner. An active camera swallows the press, a positive
        // retryCount sends goBack to JS, and otherwise a second press is needed to exit. With
        // resumeTime 10000, a press at 11500 (1500 ≤ 2000) finishes the activity, while a press at
        // 13000 stores 13000 and shows the toast.
        if (callback.kind != 0) {
            val mActivity = callback.owner as MainActivity
            if (mActivity.cameraActive) {
                return
            }
            if (mActivity.retryCount > 0) {
                JsBridge.emit("goBack")
                return
            }
            val nowMs = SystemClock.uptimeMillis()
            if (nowMs - mActivity.resumeTime <= 2000) {
                mActivity.finish()
                return
            } else {
                mActivity.resumeTime = nowMs
                Toast.makeText(
                    mActivity,
                    "再按一次返回键退出应用",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }
        val fragmentManager = callback.owner as FragmentManager
        // Runs pending fragment transactions first, so that the enabled check reflects the current
        // back stack.
        fragmentManager.execPendingActions(true)
        if (fragmentManager.onBackPressedCallback.isEnabled) {
            fragmentManager.popBackStackImmediate()
        } else {
            fragmentManager.onBackPressedDispatcher.onBackPressed()
        }
    }

    fun updateBackInvokedCallback() {
        val callbacks = callbacks as CallbackStack
        val anyEnabled = callbacks.any { (it as BackPressCallback).isEnabled }
        val dispatcher = host as OnBackInvokedDispatcher?
        val platformCallback = this.platformCallback as OnBackInvokedCallback?
        if (dispatcher == null || platformCallback == null) {
            return
        }
        // Registers at priority 0 when the first enabled entry appears and unregisters when none
        // remain. It returns early while host is not a dispatcher.
        if (anyEnabled && !this.registered) {
            BackDispatcherCompat.register(dispatcher, 0, platformCallback)
            this.registered = true
        } else if (!anyEnabled && this.registered) {
            BackDispatcherCompat.unregister(dispatcher, platformCallback)
            this.registered = false
        }
    }

    fun onSignInFailed(result: SignInResult) {
        // A missing session leaves the failure unreported. Otherwise readiness is checked before
        // the failure is reported and the session finished.
        val signInSession = (host as SignInHost).sessions[callbacks as SignInKey] as SignInSession?
        if (signInSession != null) {
            SignInUtils.requireReady(signInSession.config.handle)
            val client = signInSession.client
            (client as SignInClient).reportFailure("onSignInFailed for " + client.javaClass.name + " with " + result.toString())
            signInSession.finish(result, null)
        }
    }
}
