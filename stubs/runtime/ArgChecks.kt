// Stand-in for ML Kit's argument checks (R8-renamed).
package runtime

object ArgChecks {
    @JvmStatic
    fun checkNotNull(value: Any?, name: String): Any = value ?: throw NullPointerException("$name must not be null")
}
