// Stand-in for CameraX core (androidx.camera:camera-core). The camera is a device: use cases are
// configured and bound, and no frame is delivered by the stand-in itself.
package androidx.camera.core

import android.media.Image
import android.util.Size
import java.util.concurrent.Executor

interface Camera

class CameraX

open class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider) {}

    class Builder {
        fun setTargetResolution(size: Size) = this
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {}

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun setTargetResolution(size: Size) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}
