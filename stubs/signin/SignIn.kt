// Stand-in for Play services' sign-in client interfaces: a service, plain.
package signin

import outcome.SignInResult

interface SignInListener {
    fun onResult(result: SignInResult)
}

interface SignInClient {
    fun reportFailure(message: String)
}

object SignInUtils {
    fun requireReady(handle: Any?) {}
}
