/*
 * Robolectric tests of bridge calls that answer the page: clipboard, biometric prompt, network
 * request, the app-settings screen and the emit filter. Every reply is compared as the exact
 * script given to the WebView. Network replies arrive later, so the request helper polls for them,
 * and a JDK HttpServer on the loopback interface serves the echo endpoint.
 */
package com.ralralor.authenticator

import android.hardware.biometrics.BiometricManager
import com.ralralor.authenticator.bridge.JsBridge
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BridgeCallsTest {
    @Test
    fun clipboardWriteReadClear() {
        val activity = launch().get()
        val bridge = activity.bridge
        bridge.clipboardWrite("c1", "123456")
        assertEquals(invokeScript("c1", "\"written\""), activity.lastScript())
        bridge.clipboardRead("c2")
        assertEquals(invokeScript("c2", "\"123456\""), activity.lastScript())
        bridge.clipboardClear("c3")
        assertEquals(invokeScript("c3", "\"cleared\""), activity.lastScript())
        bridge.clipboardRead("c4")
        // After clear, a read answers with an empty JSON string.
        assertEquals(invokeScript("c4", "\"\""), activity.lastScript())
    }

    @Test
    fun biometricVerifyAnswersSuccessOrTheError() {
        val activity = launch().get()
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        assertTrue(activity.bridge.biometricAvailable())
        activity.bridge.biometricVerify("b1")
        // A failed attempt comes first. BiometricCallback has no override for it, so only the
        // later success produces a reply.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals(invokeScript("b1", "{\"ok\":true}"), activity.lastScript())
        activity.bridge.biometricVerify("b2")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "使用 PIN")
        // The error's code and text come back unchanged inside the JSON reply.
        assertEquals(invokeScript("b2", "{\"ok\":false,\"code\":13,\"reason\":\"使用 PIN\"}"), activity.lastScript())
    }

    /** Runs netRequest and waits for its answer to reach the page. */
    private fun request(activity: MainActivity, id: String, json: String): JSONObject {
        activity.bridge.netRequest(id, json)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 5 ms for up to 10 s. lastScript idles the main looper on each pass, so a
        // reply posted there is evaluated before the check.
        while (activity.lastScript()?.contains(id) != true && System.currentTimeMillis() < deadline) Thread.sleep(5)
        // The invoke call's arguments become a JSON array. Cutting the text up to invoke( and the
        // closing parenthesis leaves "n1", "{...}", so index 1 is the reply string, which is then
        // parsed again as an object.
        val args = JSONArray("[" + activity.lastScript()!!.substringAfter("invoke(").removeSuffix(")") + "]")
        return JSONObject(args.getString(1))
    }

    @Test
    fun netRequestAnswersCodeBodyAndDate() {
        val activity = launch().get()
        // Port 0 lets the system choose a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { exchange ->
            val body = (exchange.requestMethod + " " + exchange.requestHeaders.getFirst("X-Token") + " " +
                exchange.requestBody.readBytes().decodeToString()).toByteArray()
            exchange.sendResponseHeaders(201, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/echo"
            val ok = request(activity, "n1", JSONObject().put("url", url).put("method", "post")
                .put("headers", JSONObject().put("X-Token", "t1")).put("body", "hi").put("timeoutMs", 5000).toString())
            // post comes back as POST, so netRequest upper-cases the method; the status 201 passes
            // through unchanged.
            assertEquals(201, ok.getInt("code"))
            assertEquals("POST t1 hi", ok.getString("body"))
            assertTrue(ok.has("date"))
        } finally {
            server.stop(0)
        }
        // Binds an ephemeral port and closes it at once, so the request almost surely meets a
        // refused connection.
        val closedPort = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val failed = request(activity, "n2", JSONObject().put("url", "http://127.0.0.1:$closedPort/").toString())
        // A transport failure answers with code 0 and a non-empty error instead of a status.
        assertEquals(0, failed.getInt("code"))
        assertTrue(failed.getString("error").isNotEmpty())
    }

    @Test
    fun openAppSettingsStartsTheDetailsScreen() {
        val activity = launch().get()
        activity.bridge.openAppSettings()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.action)
        assertEquals("package:com.ralralor.authenticator", intent.dataString)
        assertEquals("1.9.8", activity.bridge.appInfoVersionName())
    }

    @Test
    fun emitLetsThroughOnlyStringsBooleansAndNumbers() {
        val activity = launch().get()
        for (payload in listOf("\"text\"", "true", "-12.5")) {
            JsBridge.emit("onTest", payload)
            assertEquals(eventScript("onTest", payload), activity.lastScript())
        }
        // Rejected payloads evaluate nothing, so the last script stays at the -12.5 event from the
        // loop above. The check depends on that loop's order.
        for (payload in listOf("{\"a\":1}", "\"a\"+alert(1)+\"b\"")) {
            JsBridge.emit("onTest", payload)
            assertEquals(eventScript("onTest", "-12.5"), activity.lastScript())
        }
    }
}
