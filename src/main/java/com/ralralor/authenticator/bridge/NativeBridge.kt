/*
 * Holds the methods the page calls through the WebView's JavaScript interface; they reach into the
 * activity, its QR scan controller, PrefsStore and system services. Interface calls arrive off the
 * UI thread, so methods that touch views, launch activities or show prompts hop over with
 * runOnUiThread, while the clipboard, store and state methods run on the calling thread. Answers
 * that cannot be returned directly go back through JsBridge.invoke, keyed by the page's
 * callbackId. For file pick and export, the id (and export bytes) are stored on the activity
 * before the launcher starts and cleared here only if launching fails.
 */
package com.ralralor.authenticator.bridge

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ralralor.authenticator.MainActivity
import device.BiometricCallback
import app.dispatch.ActionRunnable
import camera.CameraStateTask
import store.PrefsStore
import org.json.JSONObject

/**
 * 原生侧 @JavascriptInterface 暴露面，供 WebView 内的页面调用：
 *   - scanStart / scanStop     : 启停 CameraX 扫码
 *   - pickTextFile             : SAF 读取文件
 *   - exportFile               : SAF 导出文件
 *   - biometricAvailable / biometricVerify : 生物识别
 *   - storeGetItem/storeSetItem/storeRemoveItem/storeClearAll : SharedPreferences 封装
 *   - clipboardWrite / clipboardRead / clipboardClear : 剪贴板
 *   - netRequest               : 后台线程发起网络请求
 *   - backNotifyState          : 向原生同步页面状态
 *   - backDismissLockShroud    : 隐藏锁屏遮罩回到 WebView
 *   - openAppSettings          : 打开系统设置
 *
 * 异步结果通过 JsBridge.invoke 按 callbackId 返回给 JS。
 */
class NativeBridge(private val activity: MainActivity) {

    // --- Native.biometricAvailable -------------------------------
    // 返回 Boolean：是否可进行 BIOMETRIC_STRONG 档生物识别
    @JavascriptInterface
    fun biometricAvailable(): Boolean {
        val mgr = BiometricManager.from(activity)
        val result = mgr.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        // Any other status, such as no hardware or nothing enrolled, reports false.
        return result == BiometricManager.BIOMETRIC_SUCCESS
    }

    // --- Native.biometricVerify ----------------------------------
    // JS 端传入 callbackId，原生弹 BiometricPrompt，结果由回调按 callbackId 返回
    @JavascriptInterface
    fun biometricVerify(callbackId: String) {
        activity.runOnUiThread {
            val executor = ContextCompat.getMainExecutor(activity)
            // Built inside runOnUiThread with the main executor, so the prompt and its callback
            // both run on the main thread; the callback gets the id to answer.
            val prompt = BiometricPrompt(activity, executor, BiometricCallback(callbackId))
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle("验证身份")
                .setSubtitle("使用生物识别解锁验证器")
                .setNegativeButtonText("使用 PIN")
                .build()
            prompt.authenticate(info)
        }
    }

    @JavascriptInterface
    fun storeGetItem(key: String): String? = PrefsStore.prefs.getString(key, null)

    @JavascriptInterface
    fun storeSetItem(key: String, value: String) {
        // apply writes to disk asynchronously, but a later storeGetItem already sees the new
        // value.
        PrefsStore.prefs.edit().putString(key, value).apply()
    }

    @JavascriptInterface
    fun storeRemoveItem(key: String) {
        PrefsStore.prefs.edit().remove(key).apply()
    }

    @JavascriptInterface
    fun storeClearAll() {
        // Removes only these two keys; any other entries in the same preferences survive.
        PrefsStore.prefs.edit().remove("2fa.accounts.v1").remove("2fa.settings.v1").apply()
    }

    @JavascriptInterface
    fun pickTextFile(callbackId: String) {
        activity.runOnUiThread {
            try {
                // Set before launching so the pick result can be matched to this callback; reset
                // in the catch so a failed launch leaves no stale id.
                activity.pendingPickCallbackId = callbackId
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                intent.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("application/json", "text/plain", "application/octet-stream")
                )
                activity.pickLauncher.launch(intent)
            } catch (e: Exception) {
                activity.pendingPickCallbackId = null
                JsBridge.invoke(callbackId, "{\"ok\":false,\"reason\":\"read-failed\"}")
            }
        }
    }

    // --- Native.exportFile ---------------------------------------
    // JS 端传入 { fileName, mime, base64 }。字节暂存在 activity 上，
    // 原生弹 SAF CREATE_DOCUMENT 选路径；解析失败时返回 "error"
    @JavascriptInterface
    fun exportFile(callbackId: String, requestJson: String) {
        activity.runOnUiThread {
            try {
                val request = JSONObject(requestJson)
                // Set before decoding: if getString finds no base64 field or the decode throws,
                // the catch clears the id and answers "error".
                activity.pendingCallbackId = callbackId
                activity.pendingBytes = Base64.decode(request.getString("base64"), Base64.DEFAULT)
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Missing mime or fileName fall back to these defaults instead of failing.
                intent.type = request.optString("mime", "application/octet-stream")
                intent.putExtra(Intent.EXTRA_TITLE, request.optString("fileName", "2FA-backup.2fabackup"))
                activity.documentLauncher.launch(intent)
            } catch (e: Exception) {
                activity.pendingCallbackId = null
                JsBridge.invoke(callbackId, "\"error\"")
            }
        }
    }

    @JavascriptInterface
    fun clipboardWrite(callbackId: String, text: String) {
        // Runs on the calling bridge thread; any exception answers "fallback" instead of
        // "written".
        try {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("2fa-code", text))
            JsBridge.invoke(callbackId, "\"written\"")
        } catch (e: Exception) {
            JsBridge.invoke(callbackId, "\"fallback\"")
        }
    }

    @JavascriptInterface
    fun clipboardRead(callbackId: String) {
        try {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip
            // An empty clipboard gives an empty string; the page gets null only when reading
            // throws.
            val text = clip?.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""
            // Example: the text a"b is sent as the JSON literal "a\"b".
            JsBridge.invoke(callbackId, JSONObject.quote(text))
        } catch (e: Exception) {
            JsBridge.invoke(callbackId, "null")
        }
    }

    @JavascriptInterface
    fun clipboardClear(callbackId: String) {
        try {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // An empty plain-text clip replaces whatever was copied before.
            cm.setPrimaryClip(ClipData.newPlainText("", ""))
            JsBridge.invoke(callbackId, "\"cleared\"")
        } catch (e: Exception) {
            JsBridge.invoke(callbackId, "\"failed\"")
        }
    }

    // --- Native.scanStart / Native.scanStop ----------------------
    // 无相机时通知 onCameraError；缺少相机权限时先申请（请求码 4001）
    @JavascriptInterface
    fun scanStart() {
        val controller = activity.qrScanController
        // A call while already scanning does nothing.
        if (!controller.scanning) {
            val context = controller.activity
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                JsBridge.emit("onCameraError", "\"no-camera\"")
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                val future = ProcessCameraProvider.getInstance(context)
                // The listener runs once the provider future completes, on the main executor.
                future.addListener(ActionRunnable(future, controller, 9), ContextCompat.getMainExecutor(context))
            } else {
                // The grant or denial comes back through the activity's permission result with
                // REQ_CAMERA, the request code its handler checks.
                ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.CAMERA), MainActivity.REQ_CAMERA)
            }
        }
    }

    @JavascriptInterface
    fun scanStop() {
        val controller = activity.qrScanController
        // Cleared first, so a later scanStart is no longer blocked by the scanning check even if
        // unbinding fails.
        controller.scanning = false
        try {
            // cameraProvider is null when the camera was never started, making this a no-op.
            controller.cameraProvider?.unbindAll()
        } catch (e: Exception) {
            // 解绑失败时忽略
        }
        // The state update is posted to the controller's main handler rather than run on this
        // bridge thread.
        controller.mainHandler.post(CameraStateTask(controller, 0))
    }

    @JavascriptInterface
    fun openAppSettings() {
        activity.runOnUiThread {
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.parse("package:" + activity.packageName)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(activity, "无法打开系统设置", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun appInfoVersionName(): String = "1.9.8"

    @JavascriptInterface
    fun storageDegraded(): Boolean = PrefsStore.usingPlaintextFallback

    // --- backDismissLockShroud -----------------------------------
    // 隐藏原生锁屏遮罩，让 WebView 回到前台；遮罩至少保持显示 300ms
    @JavascriptInterface
    fun backDismissLockShroud() {
        activity.runOnUiThread {
            // Example: paused 120 ms ago gives 180 ms left, so the shroud hides after 180 ms;
            // paused 500 ms ago gives -200, clamped to 0, so it hides at once.
            val remaining = maxOf(0L, 300L - (SystemClock.uptimeMillis() - activity.pausedAt))
            if (remaining > 0L) {
                activity.lockShroud.postDelayed({ activity.lockShroud.visibility = View.GONE }, remaining)
            } else {
                activity.lockShroud.visibility = View.GONE
            }
        }
    }

    @JavascriptInterface
    fun backNotifyState(retryCount: Int, cameraActive: Boolean) {
        // True only when the page reports a higher count than stored; for example, stored 2 and
        // sent 3 resets resumeTime, while sending 2 or 0 keeps it.
        val wasZeroing = retryCount > activity.retryCount
        if (wasZeroing) activity.resumeTime = 0L
        activity.retryCount = retryCount
        activity.cameraActive = cameraActive
    }

    // --- netRequest ----------------------------------------------
    // 在后台线程执行请求，结果按 callbackId 返回
    @JavascriptInterface
    fun netRequest(callbackId: String, requestJson: String) {
        // Each request gets its own new thread and the method returns at once; the result reaches
        // the page later by callbackId.
        Thread(ActionRunnable(requestJson, callbackId, 8)).start()
    }
}
