// Stand-in for ML Kit's argument checks.
package runtime

object ArgChecks {
    @JvmStatic
    fun checkNotNull(value: Any?, name: String): Any = value ?: throw NullPointerException("$name must not be null")
}
