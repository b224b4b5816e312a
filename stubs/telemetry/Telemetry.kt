// Stand-in for ML Kit's telemetry internals: plain, nothing leaves the device.
package telemetry

import levels.Level
import support.LazyCache

enum class EventType { INPUT_IMAGE_CONSTRUCTION }

enum class InputFormat { UNKNOWN_FORMAT, BITMAP, NV16, NV21, YV12, YUV_420_888 }

enum class ImageSource { ANDROID_MEDIA_IMAGE }

class ImageInfoBuilder {
    @JvmField var format: InputFormat? = null
    @JvmField var source: ImageSource? = null
    @JvmField var byteSize = 0
    @JvmField var height = 0
    @JvmField var width = 0
    @JvmField var durationMs = 0L
    @JvmField var rotation = 0
}

class ImageInfo(val info: ImageInfoBuilder)

data class LoggerOptions(val name: String?, val listed: Boolean?, val enabled: Boolean?, val level: Level?, val count: Int)

class Logger(val options: LoggerOptions) {
    @JvmField val lastLogTimes = HashMap<Any, Any>()
}

object LoggerRegistry {
    @JvmField var cache: LazyCache? = null
    @JvmField val enabledNames: Set<String> = emptySet()
}
