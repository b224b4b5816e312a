// Stand-in for CameraX internals: the camera is a device, nothing to complete.
package androidx.camera.core.impl

import callbacks.FutureCompleter

class CameraRepository {
    companion object {
        @JvmStatic fun b(repository: CameraRepository, completer: FutureCompleter): Any? = null
    }
}

class LiveDataObservable {
    companion object {
        @JvmStatic fun a(observable: LiveDataObservable, completer: FutureCompleter): Any? = null
    }
}
