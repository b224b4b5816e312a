/*
 * Robolectric tests of QR scanning end to end. They cover camera permission and binding, a
 * synthetic QR frame going through the analyzer to the page, duplicate suppression, an external
 * scanner app's answer, and the error and blank-frame branches. frame builds a luminance-only
 * ImageProxy whose close increments a shared counter. analyze feeds that frame to the analyzer and
 * waits for both the close and the analysis thread's queued work.
 */
package com.ralralor.authenticator

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.media.Image
import android.view.View
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val uri = "otpauth://totp/Example:alice?secret=JBFHX9CSUMMI2IFV"
    /**
     * Counts ImageProxy.close calls; analyze resets it before each frame.
     */
    private val closed = AtomicInteger()

    /** A YUV_420_888 camera frame whose Y plane (rows padded to a wider stride) holds [text] as a QR code. */
    private fun frame(text: String?, size: Int = 240) = object : ImageProxy {
        // Rows are padded by 16 bytes. For example, size 240 gives stride 256 and a 61440-byte
        // plane, with bytes 240 to 255 of each row as padding.
        val stride = size + 16
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        // Byte i is pixel (i % stride, i / stride): 0, black, for a set module, and -1, 0xFF or
        // white, elsewhere. That includes the padding, and the whole plane when text is null.
        val luminance = ByteArray(stride * size) { i -> if (matrix != null && i % stride < size && matrix[i % stride, i / stride]) 0 else -1 }
        val plane = object : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }
        override val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = size
            override fun getHeight() = size
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Plane> = arrayOf(plane)
            override fun close() {}
        }
        override val imageInfo = object : ImageInfo {
            override val rotationDegrees = 90
        }
        // Only this close is counted; the Image's own close does nothing.
        override fun close() {
            closed.incrementAndGet()
        }
    }

    /** Hands a frame to the analyzer as the camera would, and waits until its listeners have all run. */
    private fun analyze(activity: MainActivity, frame: ImageProxy) {
        closed.set(0)
        // Called on the test thread, as the camera would call it.
        activity.qrScanController.qrAnalyzer.analyze(frame)
        val deadline = System.currentTimeMillis() + 10_000
        while (closed.get() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(5)
        // The executor runs one task at a time in order, so once this empty task completes, every
        // listener queued before it has run.
        activity.qrScanController.executor.submit {}.get()
    }

    private fun cameraFeature(present: Boolean) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, present)

    @Test
    fun scannedCodeReachesThePageOnce() {
        cameraFeature(true)
        val activity = launch().get()
        val controller = activity.qrScanController
        activity.bridge.scanStart()
        // scanStart asks for the camera permission first. The grant is then applied to the shadow
        // app and reported to the activity by hand.
        assertEquals(MainActivity.REQ_CAMERA, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(MainActivity.REQ_CAMERA, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Called only to idle the main looper, so the posted binding result updates the flags and
        // the preview.
        activity.lastScript()
        assertTrue(controller.scanning && controller.cameraBound)
        assertEquals(View.VISIBLE, activity.previewView.visibility)

        analyze(activity, frame(uri))
        assertEquals(eventScript("onScanResult", JSONObject.quote(uri)), activity.lastScript())
        // The frame is closed exactly once, and scanning stops and the preview hides once a code
        // is reported.
        assertEquals(1, closed.get())
        assertFalse(controller.scanning)
        assertEquals(View.GONE, activity.previewView.visibility)

        // The same value within 3 s is not reported again.
        activity.webView.evaluateJavascript("marker", null)
        // Scanning is set again by hand, since the reported result turned it off.
        controller.scanning = true
        analyze(activity, frame(uri))
        assertEquals("marker", activity.lastScript())

        activity.bridge.scanStop()
        activity.lastScript()
        assertFalse(controller.scanning)

        // A scanner app's answer under the id "scan" reaches the same event.
        activity.pendingCallbackId = "scan"
        activity.scanLauncher.launch(Intent("com.google.zxing.client.android.SCAN"))
        answer(activity, "com.google.zxing.client.android.SCAN", Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", uri))
        assertEquals(eventScript("onScanResult", JSONObject.quote(uri)), activity.lastScript())
    }

    @Test
    fun scanBranches() {
        cameraFeature(false)
        val activity = launch().get()
        activity.bridge.scanStart()
        assertEquals(eventScript("onCameraError", "\"no-camera\""), activity.lastScript())

        cameraFeature(true)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        // The same denial gives denied the first time and denied-permanent the second, so the
        // activity tells them apart by more than the result array.
        for (reason in listOf("denied", "denied-permanent")) {
            activity.onRequestPermissionsResult(MainActivity.REQ_CAMERA, arrayOf(Manifest.permission.CAMERA), denied)
            assertEquals(eventScript("onCameraError", "\"$reason\""), activity.lastScript())
        }

        // A blank frame, and one under 32 px: nothing reaches the page, analysis reopens, the frame is closed once.
        val controller = activity.qrScanController
        // Each pass sets scanning again and re-marks the script; size 16 gives a 32-byte stride
        // and a 512-byte plane.
        for (size in listOf(240, 16)) {
            controller.scanning = true
            activity.webView.evaluateJavascript("marker", null)
            analyze(activity, frame(null, size))
            assertEquals("marker", activity.lastScript())
            assertFalse(controller.busy)
            assertEquals(1, closed.get())
        }
    }
}
