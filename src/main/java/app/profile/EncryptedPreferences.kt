/*
 * Opens the shared encrypted preferences file, whose keys and values are both encrypted under a
 * master key that requires user authentication. Each call builds a new key and preferences
 * instance, and the compliance flag and stored profiles are both read through it.
 */
package app.profile

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object EncryptedPreferences {
    fun openPreferences(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .setUserAuthenticationRequired(true)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            "UHVPNStorage",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
