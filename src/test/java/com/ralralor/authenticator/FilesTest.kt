/*
 * Robolectric tests of the document flows: reading a picked file, writing an export, the page's
 * own file chooser, and the cancel and failure replies. Each test calls the bridge or the chrome
 * client, answers the started request through answer, and checks the shadow resolver's streams and
 * the reply script. The chooser test swaps the WebView provider through reflection and restores it
 * afterwards.
 */
package com.ralralor.authenticator

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val uri = Uri.parse("content://documents/backup")

    @Test
    fun importReadsThePickedDocument() {
        val activity = launch().get()
        // The shadow resolver serves these bytes when the bridge opens uri.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("{\"accounts\":[]}".toByteArray()))
        activity.bridge.pickTextFile("pick1")
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, Intent().setData(uri))
        val reply = JSONObject().put("ok", true).put("text", "{\"accounts\":[]}").toString()
        // Compared as exact text, so the reply must hold ok then text, with the same escaping as
        // this JSONObject.
        assertEquals(invokeScript("pick1", reply), activity.lastScript())
    }

    @Test
    fun exportWritesTheBytesToTheChosenDocument() {
        val activity = launch().get()
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri, written)
        // The request's base64 payload is decoded and written to the output stream registered for
        // uri, and fileName becomes the create-document title.
        activity.bridge.exportFile("export1", "{\"fileName\":\"2FA-backup.2fabackup\",\"mime\":\"application/json\",\"base64\":\"aGVsbG8=\"}")
        val intent = answer(activity, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("2FA-backup.2fabackup", intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("hello", written.toString())
        assertEquals(invokeScript("export1", "true"), activity.lastScript())
    }

    @Test
    fun pagesFileChooserGetsThePickedUri() {
        val activity = launch().get()
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // parseResult asks the system WebView provider, which Robolectric lacks: the test stands one in.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.let { arrayOf(it) }
        }
        // The provider is a private static of WebViewFactory, reached through reflection. Its
        // proxy answers every method with the Statics proxy, whose handler reads the second
        // argument as the result intent.
        val provider = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        provider.set(null, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        try {
            // Drives the WebView's chrome client directly, as the page's file input would, with a
            // callback that records the picked URIs.
            shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, ValueCallback { picked = it }, params)
            answer(activity, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, Intent().setData(uri))
        } finally {
            // Reset in finally so the proxy provider does not outlive this test, even when a step
            // throws.
            provider.set(null, null)
        }
        assertArrayEquals(arrayOf(uri), picked)
    }

    @Test
    fun cancelsAndFailuresReplyToThePage() {
        val activity = launch().get()
        activity.bridge.pickTextFile("pick2")
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null)
        assertEquals(invokeScript("pick2", "{\"ok\":false,\"reason\":\"cancelled\"}"), activity.lastScript())

        activity.bridge.pickTextFile("pick3")
        // No stream is registered for this URI, so reading fails and the reply names read-failed.
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents/missing")))
        assertEquals(invokeScript("pick3", "{\"ok\":false,\"reason\":\"read-failed\"}"), activity.lastScript())

        activity.bridge.exportFile("export2", "{\"base64\":\"aGVsbG8=\"}")
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null)
        assertEquals(invokeScript("export2", "false"), activity.lastScript())

        // Malformed request JSON is answered at once with no picker started, so no answer call
        // follows.
        activity.bridge.exportFile("export3", "not json")
        assertEquals(invokeScript("export3", "\"error\""), activity.lastScript())
    }
}
