package com.ralralor.authenticator

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webView)
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", web.lastLoadedUrl)
        println(web.getJavascriptInterface("NativeBridge"))
    }
}
