/*
 * busy is cleared before the frame is closed, so anything waiting on the close already finds
 * analysis reopened.
 */
package scanner

import scan.QrScanController
import tasks.FailureListener

/** The detection-failure listener: reopens analysis and releases the frame. */
class ScanFailureListener(private val controller: QrScanController, private val frameHandle: FrameHandle) : FailureListener {
    override fun onFailure(e: Exception) {
        controller.busy = false
        frameHandle.release()
    }
}
