/*
 * Runs the post-update version step for stored components. It reads a JSON string-to-string map
 * from encrypted preferences and passes that same mutable map to ProfileManager and then
 * ProfileStorage. It then writes the possibly changed map back under the same key.
 */
package app.profile

import androidx.appcompat.app.AppCompatActivity
import com.squareup.moshi.Types

class VersionHelper {
    companion object {
        fun updateVersions(activity: AppCompatActivity) {

            val adapter = JsonAdapters.moshi
                .adapter<MutableMap<String, String>>(
                    Types.newParameterizedType(
                        MutableMap::class.java,
                        String::class.java,
                        String::class.java
                    )
                )

            val prefs = EncryptedPreferences.openPreferences(activity)
            // With no stored entry, parsing starts from an empty object, so every component sees
            // no version.
            val existingJsonData = prefs.getString("com.belleren.client.VersionHelper.storedVersions", null) ?: "{}"
            val versionData = adapter.fromJson(existingJsonData) ?: mutableMapOf()

            // Both calls mutate the same map, and it is saved only after both return, so entries
            // written by either are kept.
            ProfileManager.updateVersion(activity, versionData)
            ProfileStorage.updateVersion(activity, versionData)

            val editor = prefs.edit()

            editor.putString("com.belleren.client.VersionHelper.storedVersions", adapter.toJson(versionData))

            // apply() writes the preferences asynchronously, without blocking the caller.
            editor.apply()
        }
    }
}
