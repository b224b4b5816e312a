/*
 * Wraps a target and an argument whose types depend on kind, and run casts them and performs the
 * matching action. The actions are: scheduling a delayed ProfileInstallTask, forwarding to Threads
 * and AudioSource helpers, running a Runnable under a guard, evaluating script in a WebView,
 * performing an HTTP request described by JSON and returning the result to JS, binding camera
 * preview and analysis for QR scanning, and delivering a Typeface. A kind whose target or arg
 * types do not match throws ClassCastException when run is called.
 */
package app.dispatch

import tasks.CloseableGuard
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.webkit.WebView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.impl.utils.Threads
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.BufferProvider
import androidx.camera.video.internal.audio.AudioSource
import com.ralralor.authenticator.bridge.JsBridge
import streams.StreamUtils
import scan.QrScanController
import camera.CameraStateTask
import fonts.TypefaceCallback
import audio.SourceState
import com.google.common.util.concurrent.ListenableFuture
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

// 按 kind 分派的通用 Runnable：target 与 arg 的含义随 kind 而定
class ActionRunnable(
    val target: Any,
    val arg: Any,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val ctx = arg as Context
                // Either branch yields a handler on the main looper.
                val main = if (Build.VERSION.SDK_INT >= 28) {
                    AsyncHandler.create(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // nextInt(1000) gives 0..999, so the delay falls between 5000 and 5999 ms. For
                // example, 347 gives 5347 ms.
                val delayMs = Random().nextInt(1000) + 5000L
                main.postDelayed(ProfileInstallTask(ctx, 0), delayMs)
            }
            // Kinds 1 to 5 pass target and arg through unchanged.
            1 -> Threads.a(target as Runnable, arg as CountDownLatch)
            2 -> AudioSource.d(target as AudioSource, arg as BufferProvider)
            3 -> AudioSource.c(target as AudioSource.AudioSourceCallback, arg as Throwable)
            4 -> AudioSource.f(target as AudioSource, arg as SourceState)
            5 -> AudioSource.i(target as AudioSource, arg as AudioSource.AudioSourceCallback)
            6 -> {
                val runnable = arg as Runnable
                val guard = target as CloseableGuard
                // The finally block closes the guard even if the runnable throws, and the
                // exception still propagates.
                try { runnable.run() } finally { guard.close() }
            }
            7 -> JsBridge.evaluate(target as WebView, arg as String)
            8 -> {
                // 执行请求，并把结果以 JSON 回调给 JS
                val requestJson = target as String
                val cb = arg as String
                val result = JSONObject()
                try {
                    // Only url is required; getString throws if it is absent, and the catch below
                    // handles that. The method defaults to GET, and timeoutMs sets both timeouts,
                    // defaulting to 15000.
                    val req = JSONObject(requestJson)
                    val conn = (URL(req.getString("url")).openConnection() as HttpURLConnection).apply {
                        requestMethod = req.optString("method", "GET").uppercase()
                        connectTimeout = req.optInt("timeoutMs", 15000)
                        readTimeout = req.optInt("timeoutMs", 15000)
                        instanceFollowRedirects = true
                        (req.optJSONObject("headers"))?.let { h ->
                            for (k in h.keys()) setRequestProperty(k, h.optString(k))
                        }
                    }
                    // A missing body, a JSON null or an empty string sends no body. Otherwise the
                    // UTF-8 byte count sets a fixed length, so "é" counts as 2.
                    val body = if (req.isNull("body")) null else req.optString("body")
                    if (!body.isNullOrEmpty()) {
                        conn.doOutput = true
                        val bytes = body.toByteArray(Charsets.UTF_8)
                        conn.setFixedLengthStreamingMode(bytes.size)
                        conn.outputStream.use { it.write(bytes) }
                    }
                    val code = conn.responseCode
                    // Statuses 200..399 read the input stream and all others read the error
                    // stream, which may be null and then yields an empty body.
                    val stream = if (code in 200..399) conn.inputStream else conn.errorStream
                    result.put("code", code)
                    result.put("body", if (stream != null) StreamUtils.readText(stream) else "")
                    conn.getHeaderField("Date")?.let { result.put("date", it) }
                } catch (e: Exception) {
                    // The put calls overwrite any code already stored, so a failure while reading
                    // the body still reports code 0. The callback is invoked exactly once on
                    // either path.
                    result.put("code", 0)
                    result.put("body", "")
                    result.put("error", e.toString())
                    Log.w("NetworkController", "请求失败 回调 $cb", e)
                }
                JsBridge.invoke(cb, result.toString())
            }
            9 -> {
                // 相机 provider 就绪后绑定预览与图像分析
                val future = target as ListenableFuture<*>
                val ctx = arg as QrScanController
                try {
                    // get blocks until the provider future completes.
                    val cameraProvider = future.get() as ProcessCameraProvider
                    ctx.cameraProvider = cameraProvider
                    val previewView = ctx.previewView
                    val preview = Preview.Builder()
                        .setTargetResolution(Size(1920, 1080))
                        .build()
                        .also { it.setSurfaceProvider(previewView.getSurfaceProvider()) }
                    val imageAnalyzer = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setTargetResolution(Size(1280, 720))
                        .build()
                    imageAnalyzer.setAnalyzer(
                        ctx.executor,
                        ctx.qrAnalyzer
                    )
                    previewView.post(CameraStateTask(ctx, 1))
                    // Releases previously bound use cases so that the new pair binds to a clean
                    // provider.
                    cameraProvider.unbindAll()
                    ctx.camera = cameraProvider.bindToLifecycle(
                        ctx.lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        imageAnalyzer
                    )
                    ctx.cameraBound = true
                } catch (exception: Exception) {
                    ctx.cameraBound = false
                    val view = ctx.previewView
                    view.post(CameraStateTask(ctx, 2))
                    // The quotes make the payload a valid JSON string.
                    JsBridge.emit("onCameraError", "\"unavailable\"")
                }
            }
            else -> {
                (target as TypefaceCallback).onTypefaceResolved(arg as Typeface)
            }
        }
    }
}
