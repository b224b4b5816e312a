// Stand-in for ML Kit's logger options and lazy logger map: one logger per options.
package support

import levels.Level
import telemetry.Logger
import telemetry.LoggerOptions

class OptionsBuilder {
    @JvmField var name: String? = null
    @JvmField var listed: Boolean? = null
    @JvmField var enabled: Boolean? = null
    @JvmField var level: Level? = null
    @JvmField var count = 0

    fun build() = LoggerOptions(name, listed, enabled, level, count)
}

class LazyCache(initialCapacity: Int) {
    private val loggers = HashMap<LoggerOptions, Logger>(initialCapacity)

    @Synchronized
    fun get(options: Any): Any = loggers.getOrPut(options as LoggerOptions) { Logger(options) }
}
