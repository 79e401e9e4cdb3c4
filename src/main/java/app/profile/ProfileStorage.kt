/*
 * Keeps an in-memory map from token to Profile, loaded once from the encrypted preferences as JSON
 * and written back synchronously after every add or remove. The companion object makes the class a
 * singleton and also acts in version updates: stores written before 2.0.2 are rewritten so that
 * only their tokens survive, each becoming a new Profile. The constructor throws if the stored
 * JSON cannot be read as a map of Profile. For that reason, the migration has to run before the
 * first instance is created.
 */
package app.profile

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import net.swiftzer.semver.SemVer
import com.belleren.client.android.objects.Profile
import com.belleren.client.android.ui.ErrorDialogFragment

/**
 * The constructor is private, so instances come only from the companion's getOrCreateInstance.
 */
class ProfileStorage private constructor(context: Context) {
    private val prefs: SharedPreferences
    private val profilesAdapter: JsonAdapter<MutableMap<String, Profile>>
    private var profiles: MutableMap<String, Profile>

    init {
        prefs = EncryptedPreferences.openPreferences(context)

        profilesAdapter = JsonAdapters.moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                Profile::class.java
            )
        )

        // "unknown" stands in for a missing key, so an absent entry starts an empty map rather
        // than failing.
        val prof = prefs.getString("com.belleren.client.SharedPreferences.configs", "unknown") ?: "unknown"
        if (prof == "unknown") {
            Log.d(TAG, "No profiles found on system, starting new profiles map.")
            profiles = mutableMapOf()
        } else {
            // A stored JSON null yields null here and becomes an error; malformed JSON throws from
            // Moshi itself.
            profiles = profilesAdapter.fromJson(prof) ?: run {
                Log.d(TAG, "Profiles found but failed to deserialise.")
                error("Profiles found but failed to deserialise.")
            }
            Log.d(TAG, "Profiles found and deserialised!")
        }
    }

    private fun persist() {
        val editor = prefs.edit()
        // An empty map removes the key, so the next load takes the "unknown" path instead of
        // parsing an empty object.
        if (profiles.isEmpty()) {
            editor.remove("com.belleren.client.SharedPreferences.configs")
        } else {
            editor.putString(
                "com.belleren.client.SharedPreferences.configs",
                profilesAdapter.toJson(profiles) ?: error("Failed to serialise profiles when storing to system.")
            )
        }
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception here.
        if (!editor.commit()) {
            error("Failed to commit profiles changes to the system.")
        }
    }

    fun getProfile(token: String): Profile? {
        return profiles[token]
    }

    fun getProfiles(): Collection<Profile> {
        // Returns a snapshot list, so later adds or removes do not change what the caller holds.
        return profiles.values.toList()
    }

    fun removeProfile(token: String) {
        profiles.remove(token)
        persist()
    }

    fun addProfile(profile: Profile) {
        // A profile with an existing token replaces the old entry.
        profiles[profile.token] = profile
        persist()
    }

    /**
     * getOrCreateInstance(context) builds the storage once; the version-update hooks below work
     * directly on the preferences, not on an instance.
     */
    companion object : SingletonHolder<ProfileStorage, Context>(::ProfileStorage), VersionHelperCompliant {
        private const val TAG = "ProfileStorage"

        override val key: String get() {
            return TAG
        }

        /**
         * Runs the same legacy migration; with nothing stored it simply succeeds.
         */
        override fun prepare(context: Context): VersionUpdateResult {
            return migrateLegacyProfiles(context)
        }

        override fun checkStored(context: Context, fromVersionName: String): VersionUpdateResult {
            // Check if we need to update to a new profiles format
            if (SemVer.parse(fromVersionName) < SemVer(2, 0, 2)) {
                // We're below version 2.0.2, we need to update the structure of our profiles
                return migrateLegacyProfiles(context)
            }

            return VersionUpdateResult.success()
        }

        private fun migrateLegacyProfiles(context: Context): VersionUpdateResult {
            // Profiles stored before v2.0.2 use a different map structure; only their token keys are kept and
            // mapped to new Profile objects.
            val prefs = EncryptedPreferences.openPreferences(context)
            // Values are read as untyped objects, so the old structure parses whatever its shape;
            // only the keys are used.
            val genericMap = JsonAdapters.moshi.adapter<Map<String, Any>>(
                Types.newParameterizedType(Map::class.java, String::class.java, Object::class.java)
            )
            val profileMap = JsonAdapters.moshi.adapter<Map<String, Profile>>(
                Types.newParameterizedType(Map::class.java, String::class.java, Profile::class.java)
            )

            // No stored profiles means there is nothing to migrate.
            val rawProfiles =
                prefs.getString("com.belleren.client.SharedPreferences.configs", null) ?: return VersionUpdateResult.success()

            try {
                val oldProfiles = genericMap.fromJson(rawProfiles) ?: throw NullPointerException("Decoded profile store was null!")
                val newProfiles = mutableMapOf<String, Profile>()
                // For example, {"abc": {...}} becomes {"abc": Profile("abc")}.
                for ((k, _) in oldProfiles) {
                    newProfiles[k] = Profile(k)
                }

                val editor = prefs.edit()
                editor.putString(
                    "com.belleren.client.SharedPreferences.configs",
                    profileMap.toJson(newProfiles)
                )
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a later read in this process sees the new JSON.
                editor.apply()

                return VersionUpdateResult.success()
            } catch (exc: Throwable) {
                val bugReport = ErrorDialogFragment.AutoBugReport(
                    "ProfileStorage failed to migrate profiles to API 2.0 format",
                    exc.message ?: "<no exception message>",
                    exc
                )
                return VersionUpdateResult.failure(
                    "Could not migrate profile(s) to new format, please request new profiles.",
                    bugReport
                )
            }
        }
    }
}
