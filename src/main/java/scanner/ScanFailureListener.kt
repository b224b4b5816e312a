package androidx.camera.camera2.interop

import scan.QrScanController
import scanner.FrameHandle
import tasks.FailureListener

/** The detection-failure listener: reopens analysis and releases the frame. */
class e_2(private val controller: QrScanController, private val frameHandle: FrameHandle) : FailureListener {
    override fun onFailure(e: Exception) {
        controller.busy = false
        frameHandle.release()
    }
}
