/*
 * Test helpers used together: a test launches the activity, calls the bridge found on its WebView,
 * answers any activity it started, and compares lastScript with the text that invokeScript or
 * eventScript builds.
 */
package com.ralralor.authenticator

import android.content.Intent
import android.os.Looper
import com.ralralor.authenticator.bridge.NativeBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import store.PrefsStore

/** MainActivity through create, start and resume, with the store opened anew as in a new process. */
fun launch(): ActivityController<MainActivity> {
    PrefsStore.prefs = null
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("NativeBridge") as NativeBridge

/** The script the WebView was last asked to run, once the main thread has run what was posted to it. */
fun MainActivity.lastScript(): String? {
    shadowOf(Looper.getMainLooper()).idle()
    // The shadow keeps only the latest script, so a call that evaluates two shows only the second.
    return shadowOf(webView).lastEvaluatedJavascript
}

/** Answers the activity's last started request as the app it asked (a picker, a scanner) would. */
fun answer(activity: MainActivity, action: String, resultCode: Int, data: Intent?): Intent {
    // Takes the next started-for-result request off the shadow's list, so each answer consumes one
    // launch.
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(action, started.intent.action)
    shadowOf(activity).receiveResult(started.intent, resultCode, data)
    return started.intent
}

/**
 * Both id and result pass through JSONObject.quote, so a JSON result such as "written" appears
 * escaped inside a string argument.
 */
fun invokeScript(id: String, result: String) =
    "window.JsBridge && window.JsBridge.invoke(${JSONObject.quote(id)}, ${JSONObject.quote(result)})"

/**
 * payload goes in raw, so a string payload must carry its own quotes; the default gives goBack().
 */
fun eventScript(event: String, payload: String = "") = "window.JsBridge && window.JsBridge.$event($payload)"
