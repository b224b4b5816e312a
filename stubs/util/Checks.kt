// Stand-in for Play services' Objects and Preconditions.
package util

object Checks {
    @JvmStatic
    fun checkArgument(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun equal(a: Any?, b: Any?) = a == b
}
