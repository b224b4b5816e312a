package com.ralralor.authenticator

import android.content.res.Configuration
import android.os.Looper
import android.view.View
import androidx.core.view.WindowCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeLockTest {
    @Test
    fun themeSettingDecidesDarkModeAndStatusBarIcons() {
        val controller = launch()
        val activity = controller.get()
        val night = Configuration(activity.resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        for ((theme, dark) in listOf("dark" to true, "light" to false)) {
            activity.bridge.storeSetItem("2fa.settings.v1", "{\"theme\":\"$theme\"}")
            controller.configurationChange(night)
            assertEquals(eventScript("onDarkModeChanged", "$dark"), activity.lastScript())
            val insets = WindowCompat.getInsetsController(activity.window, activity.window.decorView)!!
            assertEquals(!dark, insets.isAppearanceLightStatusBars)
        }
    }

    @Test
    fun pauseShowsTheShroudAndThePageHearsPauseAndResume() {
        val controller = launch()
        val activity = controller.get()
        controller.pause()
        assertEquals(View.VISIBLE, activity.lockShroud.visibility)
        assertEquals(eventScript("onPaused"), activity.lastScript())
        controller.resume()
        assertEquals(eventScript("onResumed"), activity.lastScript())
    }

    @Test
    fun dismissingKeepsTheShroudUntil300msHavePassed() {
        val controller = launch()
        val activity = controller.get()
        controller.pause()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(100))
        activity.bridge.backDismissLockShroud()
        looper.idleFor(Duration.ofMillis(199))
        assertEquals(View.VISIBLE, activity.lockShroud.visibility)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(View.GONE, activity.lockShroud.visibility)
    }
}
