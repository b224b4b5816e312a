/*
 * Turns native events and async results into JavaScript calls on window.JsBridge and queues them
 * on the registered WebView. emit checks a payload before splicing it into the script as the
 * argument. invoke quotes both the callback id and the result with JSONObject.quote, so the page
 * receives the result as JSON text it must parse itself. Both go through post, which does nothing
 * until attach has registered a WebView, or once that WebView has been garbage collected.
 */
package com.ralralor.authenticator.bridge

import android.util.Log
import android.webkit.WebView
import app.dispatch.ActionRunnable
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Native→JS 通道（单例）：持有 WebView 的弱引用，
 * 把事件和回调结果以脚本形式派发到页面的 window.JsBridge。
 */
object JsBridge {

    private const val TAG = "JsBridge"
    /**
     * Weak, so this singleton does not keep the WebView alive; each attach replaces it, so the
     * last registered WebView wins.
     */
    private var webViewRef: WeakReference<WebView>? = null

    /** 登记 WebView 弱引用，供 post 使用。 */
    fun attach(webView: WebView) {
        webViewRef = WeakReference(webView)
    }

    /**
     * 向页面派发事件：[event] 是定义在 window.JsBridge 上的处理函数名；
     * [payload] 是可选 JSON 字面量（null 表示不传参）。
     */
    fun emit(event: String, payload: String? = null) {
        val text = payload ?: ""
        // 只接受带引号字符串、布尔字面量或数字，其余 payload 静默丢弃；
        // 校验用 trim 后的文本，通过后按原样拼入脚本。
        text.trim().let { p ->
            when {
                // 首尾均为双引号、且整体为单个合法 JSON 字符串字面量
                p.length > 0 && p[0] == '"' && p[p.length - 1] == '"' && isJsonStringLiteral(p) -> Unit
                // 布尔字面量
                p == "true" || p == "false" -> Unit
                // 数字（整数/浮点），空串也放行
                p.all { it.isDigit() || it == '-' || it == '.' } -> Unit
                else -> {
                    // 无法确认安全 → 不执行，丢弃
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "非安全 payload 已丢弃: $text")
                    }
                    return
                }
            }
        }
        // The window.JsBridge guard turns the script into a no-op while the page has not defined
        // the bridge; event is spliced in unescaped, so it must be a plain function name.
        val script = "window.JsBridge && window.JsBridge.$event($text)"
        post(script)
    }

    // JS 到原生请求响应时：把结果派发回等待的页面回调。
    // [resultJson] 是已 JSON 序列化的单个值。
    fun invoke(callbackId: String, resultJson: String) {
        val idLiteral = JSONObject.quote(callbackId)
        // Example: resultJson "written" (with its quotes) becomes the literal "\"written\"", so
        // the JS callback gets the JSON text, not the decoded value.
        val argLiteral = JSONObject.quote(resultJson)
        post("window.JsBridge && window.JsBridge.invoke($idLiteral, $argLiteral)")
    }

    private fun isJsonStringLiteral(p: String): Boolean {
        return try {
            val tokener = JSONTokener(p)
            // True only when the whole text is one JSON string: "a" + "b" starts and ends with
            // quotes, but text remains after the first string, so more() rejects it.
            tokener.nextValue() is String && !tokener.more()
        } catch (e: JSONException) {
            false
        }
    }

    private fun post(script: String) {
        // Returns silently when attach was never called or the WebView has been collected.
        val wv = webViewRef?.get() ?: return
        wv.post(ActionRunnable(wv, script, 7))
    }

    /** 在 WebView 自己的线程上执行脚本（ActionRunnable kind 7）。 */
    fun evaluate(webView: WebView, script: String) {
        webView.evaluateJavascript(script, null)
    }
}
