/*
 * Robolectric tests of back handling. Two presses 1.5 s apart show the exit hint toast and then
 * finish the activity, and a press is routed by the state the page reports through
 * backNotifyState. The tests also check that the platform callback dispatches the same press, and
 * that stopping and destroying the activity empties the callback stack and unregisters the
 * platform callback.
 */
package com.ralralor.authenticator

import android.os.Looper
import android.window.OnBackInvokedCallback
import collections.CallbackStack
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackTest {
    private fun launchAwake() = launch().also {
        // A device has been up far longer than the 2 s window; Robolectric's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    @Test
    fun backTwiceWithin2sLeavesTheApp() {
        val activity = launchAwake().get()
        activity.onBackPressed()
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The second press comes 1500 ms later, inside the window in which it finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backBranches() {
        val controller = launchAwake()
        val activity = controller.get()
        val handler = activity.onBackPressedDispatcher
        // Gives a known last script: if back evaluates nothing, lastScript still returns marker.
        activity.webView.evaluateJavascript("marker", null)
        // The camera view is open: back does nothing.
        activity.bridge.backNotifyState(1, true)
        activity.onBackPressed()
        assertEquals("marker", activity.lastScript())
        assertFalse(activity.isFinishing)
        // A page level is open: the page goes back.
        activity.bridge.backNotifyState(1, false)
        activity.onBackPressed()
        assertEquals(eventScript("goBack"), activity.lastScript())
        // The platform back callback is registered while started and dispatches the same press.
        assertTrue(handler.registered)
        activity.webView.evaluateJavascript("marker", null)
        (handler.platformCallback as OnBackInvokedCallback).onBackInvoked()
        assertEquals(eventScript("goBack"), activity.lastScript())
        controller.pause().stop().destroy()
        assertTrue((handler.callbacks as CallbackStack).isEmpty())
        assertFalse(handler.registered)
    }
}
