// Stand-in for androidx.biometric (a device; the real BiometricPrompt needs a FragmentActivity):
// goes over the platform BiometricManager and BiometricPrompt.
package androidx.biometric

import android.app.Activity
import android.content.Context
import android.os.CancellationSignal
import java.util.concurrent.Executor
import android.hardware.biometrics.BiometricManager as PlatformManager
import android.hardware.biometrics.BiometricPrompt as PlatformPrompt

class BiometricManager private constructor(private val platform: PlatformManager) {
    fun canAuthenticate(authenticators: Int) = platform.canAuthenticate(authenticators)

    object Authenticators {
        const val BIOMETRIC_STRONG = PlatformManager.Authenticators.BIOMETRIC_STRONG
    }

    companion object {
        const val BIOMETRIC_SUCCESS = PlatformManager.BIOMETRIC_SUCCESS

        fun from(context: Context) = BiometricManager(context.getSystemService(PlatformManager::class.java))
    }
}

class BiometricPrompt(private val activity: Activity, private val executor: Executor, private val callback: AuthenticationCallback) {
    abstract class AuthenticationCallback {
        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
        open fun onAuthenticationFailed() {}
    }

    class AuthenticationResult

    class PromptInfo(val title: CharSequence, val subtitle: CharSequence, val negativeButtonText: CharSequence) {
        class Builder {
            private var title: CharSequence = ""
            private var subtitle: CharSequence = ""
            private var negativeButtonText: CharSequence = ""
            fun setTitle(text: CharSequence) = apply { title = text }
            fun setSubtitle(text: CharSequence) = apply { subtitle = text }
            fun setNegativeButtonText(text: CharSequence) = apply { negativeButtonText = text }
            fun build() = PromptInfo(title, subtitle, negativeButtonText)
        }
    }

    fun authenticate(info: PromptInfo) {
        PlatformPrompt.Builder(activity)
            .setTitle(info.title)
            .setSubtitle(info.subtitle)
            .setNegativeButton(info.negativeButtonText, executor) { _, _ ->
                callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, info.negativeButtonText)
            }
            .build()
            .authenticate(CancellationSignal(), executor, object : PlatformPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                    callback.onAuthenticationError(errorCode, errString)

                override fun onAuthenticationSucceeded(result: PlatformPrompt.AuthenticationResult) =
                    callback.onAuthenticationSucceeded(AuthenticationResult())

                override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
            })
    }

    companion object {
        const val ERROR_NEGATIVE_BUTTON = 13
    }
}
