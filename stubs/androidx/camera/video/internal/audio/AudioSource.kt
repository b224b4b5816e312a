// Stand-in for CameraX's AudioSource: a device; only the error callback is handed on.
package androidx.camera.video.internal.audio

import androidx.camera.video.internal.BufferProvider
import audio.SourceState
import callbacks.FutureCompleter

open class AudioSource {
    interface AudioSourceCallback {
        fun onError(error: Throwable)
    }

    companion object {
        @JvmStatic fun a(source: AudioSource, completer: FutureCompleter): Any? = null
        @JvmStatic fun c(callback: AudioSourceCallback, error: Throwable) = callback.onError(error)
        @JvmStatic fun d(source: AudioSource, provider: BufferProvider) {}
        @JvmStatic fun f(source: AudioSource, state: SourceState) {}
        @JvmStatic fun i(source: AudioSource, callback: AudioSourceCallback) {}
    }
}
