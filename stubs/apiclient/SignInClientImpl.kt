// Stand-in for Play services' sign-in client: a service, plain; failures go to the local log.
package apiclient

import android.util.Log
import signin.SignInClient

class SignInClientImpl : SignInClient {
    override fun reportFailure(message: String) {
        Log.w("SignInClient", message)
    }
}
