// Stand-in for Play services' API manager: a service, plain. The host keeps its
// sessions by key; a finished session keeps its result.
package apimanager

import android.os.Handler
import outcome.SignInResult

class SignInKey

class SignInHost(val mainHandler: Handler) {
    val sessions = HashMap<SignInKey, SignInSession>()
}

class SignInSession(val client: Any, val config: Config) {
    class Config(val handle: Any?)

    var result: SignInResult? = null

    fun finish(result: SignInResult, data: Any?) {
        this.result = result
    }
}
