/*
 * Robolectric tests of start-up. They check that the launched activity's page is served from the
 * asset loader with the asset file's exact bytes, that the bridge's store calls round-trip and
 * clear the page's keys, and that PrefsStore.install moves leftover plain entries across. Each
 * test uses launch(), so the store is opened afresh every time.
 */
package com.ralralor.authenticator

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.PrefsStore

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A dynamic proxy answers getUrl with the parsed URL and every other method with null. That is
     * enough because AssetLoaderClient reads only request.url.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else null
    } as WebResourceRequest

    @Test
    fun startsAndServesThePageFromAssets() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        println("WebView loaded: " + web.lastLoadedUrl)
        println("JavaScript interface: " + web.getJavascriptInterface("NativeBridge")?.javaClass?.simpleName)
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", web.lastLoadedUrl)
        val client = web.webViewClient
        val page = client.shouldInterceptRequest(activity.webView, request(web.lastLoadedUrl))
        // The relative path resolves against the working directory, so the test must run from the
        // module directory that holds src/main/assets.
        assertArrayEquals(File("src/main/assets/www/index.html").readBytes(), page!!.data.readBytes())
        // The same path on another host yields null: the asset loader matches the host as well as
        // the path.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://example.com/assets/www/index.html")))
    }

    @Test
    fun storeCallsKeepThePagesData() {
        val bridge = launch().get().bridge
        bridge.storeSetItem("2fa.accounts.v1", "[]")
        bridge.storeSetItem("2fa.settings.v1", "{\"theme\":\"dark\"}")
        bridge.storeSetItem("other", "kept")
        assertEquals("[]", bridge.storeGetItem("2fa.accounts.v1"))
        assertEquals("{\"theme\":\"dark\"}", bridge.storeGetItem("2fa.settings.v1"))
        bridge.storeRemoveItem("2fa.settings.v1")
        assertNull(bridge.storeGetItem("2fa.settings.v1"))
        // settings is set again after its removal, so the clear that follows is seen to remove a
        // fresh value, while other survives it.
        bridge.storeSetItem("2fa.settings.v1", "{}")
        bridge.storeClearAll()
        assertNull(bridge.storeGetItem("2fa.accounts.v1"))
        assertNull(bridge.storeGetItem("2fa.settings.v1"))
        assertEquals("kept", bridge.storeGetItem("other"))
        // No AndroidKeyStore under Robolectric: the plain file is in use.
        assertTrue(bridge.storageDegraded())
    }

    @Test
    fun installMovesLeftoverPlainEntries() {
        val context = RuntimeEnvironment.getApplication()
        val plain = context.getSharedPreferences("2fa_store", Context.MODE_PRIVATE)
        plain.edit().putString("2fa.accounts.v1", "[1]").putBoolean("camera.requested", true).commit()
        val encrypted = context.getSharedPreferences("stands-for-encrypted", Context.MODE_PRIVATE)
        // Any SharedPreferences can be the target, since install writes to it only through edit().
        PrefsStore.install(context, encrypted)
        // A string and a boolean, the two value types install copies, both arrive, and the plain
        // file is left empty.
        assertEquals("[1]", encrypted.getString("2fa.accounts.v1", null))
        assertTrue(encrypted.getBoolean("camera.requested", false))
        assertTrue(plain.all.isEmpty())
    }
}
