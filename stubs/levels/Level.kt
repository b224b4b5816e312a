// Stand-in for ML Kit's telemetry level.
package levels

enum class Level { VERY_LOW }
