/*
 * FrameHandle closes its ImageProxy at most once, since only the release that flips the token from
 * false to true calls close. ScanResultHandler just pairs the controller with that handle.
 */
package scanner

import androidx.camera.core.ImageProxy
import runtime.FrameToken
import scan.QrScanController

/** The analysed frame: closed once, by whichever listener releases it first. */
class FrameHandle(private val token: FrameToken, private val imageProxy: ImageProxy) {
    fun release() {
        if (token.compareAndSet(false, true)) imageProxy.close()
    }
}

/** What the success listener needs: the controller and the frame to release. */
class ScanResultHandler(@JvmField val controller: QrScanController, @JvmField val frameHandle: FrameHandle)
