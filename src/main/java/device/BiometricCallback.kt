/*
 * Turns the prompt's outcome into one reply under the call's id through JsBridge.invoke. A failed
 * attempt that the prompt lets the user retry has no override here and sends nothing.
 */
package device

import androidx.biometric.BiometricPrompt
import com.ralralor.authenticator.bridge.JsBridge
import org.json.JSONObject

/** Answers the page's biometricVerify call: success, or the final error with its code. */
class BiometricCallback(private val callbackId: String) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        JsBridge.invoke(callbackId, "{\"ok\":true}")
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // Built with JSONObject so quotes or backslashes in the reason text are escaped.
        val reply = JSONObject().put("ok", false).put("code", errorCode).put("reason", errString.toString())
        JsBridge.invoke(callbackId, reply.toString())
    }
}
