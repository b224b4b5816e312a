package W

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object b_2 {
    /** Opens the encrypted preferences with [masterKey]. */
    @JvmStatic
    fun a(context: Context, masterKey: MasterKey): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "2fa_secure_store",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}
