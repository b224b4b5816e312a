// Stand-in for Play services' ConnectionResult (R8-renamed): a status code.
package outcome

data class SignInResult(val statusCode: Int)
