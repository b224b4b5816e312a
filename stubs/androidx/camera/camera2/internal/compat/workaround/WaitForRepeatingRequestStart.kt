// Stand-in for a Camera2 workaround of CameraX: the camera is a device.
package androidx.camera.camera2.internal.compat.workaround

import callbacks.FutureCompleter

class WaitForRepeatingRequestStart {
    companion object {
        @JvmStatic fun b(workaround: WaitForRepeatingRequestStart, completer: FutureCompleter): Any? = null
    }
}
