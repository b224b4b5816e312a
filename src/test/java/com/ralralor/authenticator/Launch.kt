package com.ralralor.authenticator

import android.os.Looper
import com.ralralor.authenticator.bridge.NativeBridge
import org.json.JSONObject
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
    return shadowOf(webView).lastEvaluatedJavascript
}

fun invokeScript(id: String, result: String) =
    "window.JsBridge && window.JsBridge.invoke(${JSONObject.quote(id)}, ${JSONObject.quote(result)})"

fun eventScript(event: String, payload: String = "") = "window.JsBridge && window.JsBridge.$event($payload)"
