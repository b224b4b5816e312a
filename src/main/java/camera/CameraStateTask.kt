/*
 * Only kind 1 shows the preview and sets scanning; kind 2 hides it and clears scanning, while kind
 * 0 hides it and leaves scanning as it was.
 */
package camera

import android.view.View
import scan.QrScanController

/** Posted to the UI thread: 0 scan stopped, 1 camera bound, 2 binding failed. */
class CameraStateTask(private val controller: QrScanController, private val kind: Int) : Runnable {
    override fun run() {
        controller.previewView.visibility = if (kind == 1) View.VISIBLE else View.GONE
        if (kind != 0) controller.scanning = kind == 1
    }
}
