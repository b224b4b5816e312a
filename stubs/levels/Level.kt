// Stand-in for ML Kit's telemetry level (R8-renamed).
package levels

enum class Level { VERY_LOW }
