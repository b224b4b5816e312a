/*
 * Hosts one WebView that loads a bundled page from the APK assets through WebViewAssetLoader and
 * links it to native code through NativeBridge and JsBridge. onCreate must install the shared
 * PrefsStore preferences before any theme or permission code runs, because later methods
 * dereference PrefsStore.prefs with !!. Native results come back through four activity-result
 * launchers, and each one pairs the result with a pending callback id or ValueCallback held on
 * this class, then clears that state. Lifecycle and configuration changes are forwarded to the
 * page as named events, and dark mode follows a theme value read from a JSON settings string.
 */
package com.ralralor.authenticator

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.result.contract.ActivityResultContracts
import app.backpress.BackPressCallback
import app.dispatch.ActionRunnable
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewFeature

import com.ralralor.authenticator.bridge.JsBridge
import com.ralralor.authenticator.bridge.NativeBridge

import org.json.JSONObject

import scan.QrScanController

import store.PrefsStore

import streams.StreamUtils

import web.AssetLoaderClient
import web.ChromeClient

/**
 * 单 Activity 宿主：承载 WebView 与原生相机覆盖层。
 * 本类负责生命周期编排与回调路由。
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * onRequestPermissionsResult acts only on replies that carry this request code.
         */
        const val REQ_CAMERA = 4001
    }

    /**
     * Assigned in onCreate after setContentView, so reading these views before then throws.
     */
    lateinit var webView: WebView
    lateinit var previewView: PreviewView
    lateinit var lockShroud: View
    /**
     * Built from this activity and the preview view; its activity property serves as the host for
     * permission and camera-provider calls.
     */
    lateinit var qrScanController: QrScanController

    var retryCount = 0

    var cameraActive = false

    var resumeTime = 0L

    /**
     * filePickerLauncher hands the chosen URIs to this callback and clears it, and onDestroy
     * answers it with null if it is still set.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Read by both documentLauncher and scanLauncher, and each clears it once its result arrives;
     * pendingBytes belongs to the document case.
     */
    var pendingCallbackId: String? = null
    var pendingBytes: ByteArray? = null

    var pausedAt = 0L

    var pendingName: String? = null

    /**
     * Used only by pickLauncher, which clears it after replying.
     */
    var pendingPickCallbackId: String? = null

    /**
     * parseResult builds the URI array from the result code and intent, and a cancelled result
     * gives null, which the WebView reads as no selection.
     */
    val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult())
    { result ->
        val uris: Array<Uri>? = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        // The safe call skips delivery when no chooser is waiting.
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    val documentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult())
    { result ->
        val callbackId = pendingCallbackId
        if (callbackId != null) {
            // The page receives "true" only when RESULT_OK and the bytes were written; a cancel or
            // a failed write sends "false".
            val written = result.resultCode == RESULT_OK && try {
                // Each !! (intent, URI, stream, bytes) turns a missing piece into an exception,
                // and the catch below reports that as false.
                contentResolver.openOutputStream(result.data!!.data!!)!!.use { it.write(pendingBytes!!) }
                true
            } catch (e: Exception) {
                false
            }
            JsBridge.invoke(callbackId, written.toString())
        }
        // Cleared whether or not an id was pending, so the next save starts empty.
        pendingBytes = null
        pendingCallbackId = null
    }

    val pickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult())
    { result ->
        val callbackId = pendingPickCallbackId
        val uri = result.data?.data
        if (callbackId != null) {
            // Example: a cancel or a missing URI gives ok false with reason cancelled, and a
            // readable file gives ok true with its whole text under the text key.
            val reply = if (result.resultCode != RESULT_OK || uri == null) {
                JSONObject().put("ok", false).put("reason", "cancelled")
            } else try {
                // A null stream fails the !! and falls into the read-failed branch.
                JSONObject().put("ok", true).put("text", StreamUtils.readText(contentResolver.openInputStream(uri)!!))
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("reason", "read-failed")
            }
            JsBridge.invoke(callbackId, reply.toString())
        }
        // Cleared even when no id was pending.
        pendingPickCallbackId = null
    }

    val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult())
    { result ->
        val scanResult = result.data?.getStringExtra("SCAN_RESULT")
        val callbackId = pendingCallbackId
        // A missing SCAN_RESULT extra, as on a cancel, sends nothing, but the id is still cleared
        // below.
        if (callbackId != null && scanResult != null) {
            // A JSON string literal, the one form of text that emit lets through to the page.
            val payload = JSONObject.quote(scanResult)
            when {
                // The id "scan" maps to the onScanResult event, and any other id is used directly
                // as the event name.
                callbackId == "scan" -> JsBridge.emit("onScanResult", payload)
                else -> JsBridge.emit(callbackId, payload)
            }
        }
        pendingCallbackId = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only while no preferences are installed, so a recreated activity keeps the existing
        // store.
        if (PrefsStore.prefs == null) {
            val context: Context = applicationContext
            // Any exception while building the master key or opening the encrypted file falls back
            // to the private plain file 2fa_store and records this in usingPlaintextFallback.
            val prefs = try {
                val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                val p: SharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    "2fa_secure_store",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                // Only the encrypted store goes through install, because the fallback path skips
                // this call.
                PrefsStore.install(context, p)
                p
            } catch (e: Exception) {
                Log.e("PrefsStore", "安全存储初始化失败，已回退明文存储", e)
                PrefsStore.usingPlaintextFallback = true
                context.getSharedPreferences("2fa_store", MODE_PRIVATE)
            }
            PrefsStore.prefs = prefs
        }
        // 阻止截屏与任务视图中的内容预览。
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // From API 30 WindowCompat turns off system-window fitting, and older versions get the
        // same edge-to-edge layout through the deprecated layout flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            val decorView = window.decorView
            @Suppress("DEPRECATION")
            decorView.setSystemUiVisibility(
                decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
        setContentView(R.layout.activity_main)
        previewView = findViewById(R.id.previewView)
        lockShroud = findViewById(R.id.lockShroud)
        webView = findViewById(R.id.webView)
        qrScanController = QrScanController(this, previewView)
        webView.setBackgroundColor(Color.TRANSPARENT)
        val ws = webView.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        ws.allowFileAccess = false
        ws.allowContentAccess = true
        ws.mediaPlaybackRequiresUserGesture = true
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDarkStrategy(ws, WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING)
        }
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        webView.webViewClient = AssetLoaderClient(assetLoader)
        webView.webChromeClient = ChromeClient(this)
        // The page must use this exact name to reach the interface.
        webView.addJavascriptInterface(NativeBridge(this), "NativeBridge")
        JsBridge.attach(webView)
        webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")
        // On recreation, the state saved in onSaveInstanceState is restored on top of the initial
        // load.
        if (savedInstanceState != null) webView.restoreState(savedInstanceState)
        val backCallback = BackPressCallback(this)
        onBackPressedDispatcher.registerCallback(this, backCallback)
        // Safe to call here only because the preferences block above has already set
        // PrefsStore.prefs.
        applyThemeFromSettings()
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.rootLayout),
            SystemBarsInsetsListener()
        )
    }

    /**
     * Applies the same theme rule as applyThemeFromSettings, but takes the night flag from
     * newConfig and also sends the result to the page; for example, theme system with
     * UI_MODE_NIGHT_YES emits "true".
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Missing preferences, an absent key and malformed JSON all end as null, which means theme
        // system.
        val settings = try {
            val prefs = PrefsStore.prefs!!
            val json = prefs.getString("2fa.settings.v1", null)
            if (json != null) JSONObject(json) else null
        } catch (_: Exception) {
            null
        }
        val theme = settings?.optString("theme", "system") ?: "system"
        val isNight = when {
            theme == "dark" -> true
            theme == "light" -> false
            else -> (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
        applyDarkMode(isNight)
        JsBridge.emit("onDarkModeChanged", isNight.toString())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView state goes into the bundle before super saves the rest.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Runs again on each resume, so a theme stored while the activity was in the background
        // takes effect when it returns.
        applyThemeFromSettings()
        JsBridge.emit("onResumed")
    }

    override fun onPause() {
        super.onPause()
        // 离开前台时用遮罩盖住内容
        lockShroud.visibility = View.VISIBLE
        pausedAt = SystemClock.uptimeMillis()
        JsBridge.emit("onPaused")
    }

    override fun onDestroy() {
        // A chooser still open is answered with null, so the WebView callback does not stay
        // pending.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_CAMERA) {
            // An empty grantResults, as from an interrupted request, counts as a denial.
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            val host = qrScanController.activity
            if (granted) {
                // The provider arrives asynchronously, and ActionRunnable runs on the main thread
                // once the future completes.
                val future = ProcessCameraProvider.getInstance(host)
                future.addListener(ActionRunnable(future, qrScanController, 9), ContextCompat.getMainExecutor(host))
            } else {
                val prefs = PrefsStore.prefs!!
                // The flag is read before it is set below, so a denial here with the flag still
                // false reports denied; for example, a later denial with no rationale shown
                // reports denied-permanent.
                val wasRequested = prefs.getBoolean("camera.requested", false)
                val showRetry = host.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                // 曾请求过且系统不再提示说明：视为永久拒绝
                val permanent = wasRequested && !showRetry
                PrefsStore.prefs!!.edit().putBoolean("camera.requested", true).apply()
                // Both payloads are quoted JSON strings.
                JsBridge.emit("onCameraError", if (permanent) "\"denied-permanent\"" else "\"denied\"")
            }
        }
    }

    fun applyDarkMode(dark: Boolean) {
        // Dark icons on a light theme, light icons on a dark one.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !dark
        if (Build.VERSION.SDK_INT >= 29) {
            // The page draws under the navigation bar, so the system adds no contrast scrim.
            window.isNavigationBarContrastEnforced = false
        }
        if (Build.VERSION.SDK_INT >= 30) {
            val controller = window.decorView.windowInsetsController
            // Hidden system bars come back only for a moment when the user swipes.
            if (controller != null) controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Reads the theme key from the JSON under 2fa.settings.v1: dark gives night, light gives day,
     * and any other or missing value follows the current configuration, so light on a night-mode
     * device still gives false.
     */
    fun applyThemeFromSettings() {
        val settings = try {
            val prefs = PrefsStore.prefs!!
            val json = prefs.getString("2fa.settings.v1", null)
            if (json != null) JSONObject(json) else null
        } catch (_: Exception) {
            null
        }
        val theme = settings?.optString("theme", "system") ?: "system"
        val isNight = when (theme == "dark") {
            true -> true
            else -> theme != "light" && (resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
        applyDarkMode(isNight)
    }
}
