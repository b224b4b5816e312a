// Stand-in for Play services' ConnectionResult: a status code.
package outcome

data class SignInResult(val statusCode: Int)
