package app.profile

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.squareup.moshi.Types
import com.belleren.client.android.api.APIService
import com.belleren.client.android.api.TokenRequest
import com.belleren.client.android.api.UHResponse
import com.belleren.client.android.api.UHStatus
import com.belleren.client.android.objects.Group
import com.belleren.client.android.objects.Profile
import com.belleren.client.android.objects.ProfileSelection
import com.belleren.client.android.ui.ErrorDialogFragment
import net.swiftzer.semver.SemVer
import java.lang.ref.WeakReference
import kotlin.properties.ObservableProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Wraps the [ProfileStorage] class and handles [Profile] selection.
 */
class ProfileManager private constructor(context: Context) {
    /**
     * The constructor is private, so instances come only from SingletonHolder.
     */
    companion object: SingletonHolder<ProfileManager, Context>(::ProfileManager), VersionHelperCompliant {
        /**
         * Loads an old selection from the preferences and converts it into a fresh format.
         */
        private fun loadLegacySelection(context: Context): VersionUpdateResult {
            val prefs = EncryptedPreferences.openPreferences(context)
            val selectionLegacyAdapter = JsonAdapters.moshi.adapter<Map<*, *>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
            val selectionAdapter = JsonAdapters.profileSelectionAdapter
            // If there is no stored selection, there is nothing to migrate.
            val selectionData = prefs.getString("com.belleren.client.SharedPreferences.selection", null) ?: return VersionUpdateResult.success()
            try {
                // A null decode, or any missing or wrongly typed field, throws and lands in the
                // catch below.
                val selection = selectionLegacyAdapter.fromJson(selectionData) ?: throw NullPointerException("Decoded selection was null")
                val legacyProfileData = selection["profile"] as? Map<*, *> ?: throw NoSuchElementException("Old selection missing profile")
                val data = ProfileSelection(
                    group = legacyProfileData["org"] as? String ?: throw NoSuchElementException("Profile selection missing org field"),
                    person = legacyProfileData["identity"] as? String ?: throw NoSuchElementException("Profile selection missing identity field"),
                    device = legacyProfileData["profile"] as? String ?: throw NoSuchElementException("Profile selection missing profile field")
                )
                // The converted selection is written back under the same key in the current
                // format.
                prefs.edit {
                    putString("com.belleren.client.SharedPreferences.selection", selectionAdapter.toJson(data))
                }
            } catch (_: Throwable) {
                // drop the unreadable selection
                prefs.edit {
                    remove("com.belleren.client.SharedPreferences.selection")
                }
            }
            // Success is returned even when the stored selection was dropped.
            return VersionUpdateResult.success()
        }

        override val key: String = TAG

        override fun prepare(context: Context): VersionUpdateResult = loadLegacySelection(context)

        /** Only versions before 2.0.2 stored the selection in the legacy format */
        override fun checkStored(context: Context, fromVersion: String): VersionUpdateResult =
            if (SemVer.parse(fromVersion) < SemVer(2, 0, 2)) loadLegacySelection(context) else VersionUpdateResult.success()

        private const val TAG = "ProfileManager"
    }

    /**
     * Listeners are held weakly, so callers must keep their own strong reference or they stop
     * being notified.
     */
    private val listeners = mutableSetOf<WeakReference<Listener>>()
    fun addListener(listener: Listener): Boolean {
        // Cleared references are pruned on each add. WeakReference compares by identity, so adding
        // the same listener twice stores it twice.
        listeners.removeAll { it.get() == null }
        return listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: Listener) {
        listeners.removeAll { it.get() == null || it.get() === listener }
    }

    // VALIDATION
    /**
     * Checks if the given [code] looks valid without actually fetching it
     */
    fun validateCode(code: String) = TokenRequest(code).isValid

    // STORAGE
    private val repository = ProfileStorage.getOrCreateInstance(context)
    private val preferences = EncryptedPreferences.openPreferences(context)

    // SELECTION
    private class SelectionDelegate: ReadWriteProperty<ProfileManager, Profile?> {
        private var selection: ProfileSelection? = null
        private var loaded = false
        private val selectionAdapter = JsonAdapters.profileSelectionAdapter

        private fun loadSelection(pm: ProfileManager) {
            // The selection is read from preferences once per delegate. After that, the cached
            // value is updated only by saveSelection, so writes to the same key from elsewhere are
            // not seen.
            if (!loaded) {
                val data = pm.preferences.getString("com.belleren.client.SharedPreferences.selection", null)
                selection = if (data != null) {
                    selectionAdapter.fromJson(data)
                } else {
                    null
                }
                loaded = true
            }
        }

        private fun saveSelection(pm: ProfileManager, value: ProfileSelection?) {
            // A null selection still goes through the adapter and is written under the key; the
            // key is not removed.
            val selectionJSON = selectionAdapter.toJson(value)
            pm.preferences.edit {
                putString("com.belleren.client.SharedPreferences.selection", selectionJSON)
            }
            selection = value
            loaded = true
        }

        override fun getValue(thisRef: ProfileManager, property: KProperty<*>): Profile? {
            loadSelection(thisRef)
            // The stored selection is re-resolved on every read, so a profile that became unusable
            // or was deleted is never returned.
            return thisRef.resolveSelection(selection)
                ?.let { realSelection ->
                    thisRef.profiles.firstOrNull { it.getSelection() == realSelection }
                }
        }

        override fun setValue(thisRef: ProfileManager, property: KProperty<*>, value: Profile?) {
            loadSelection(thisRef)
            // Reading selectedProfile here still returns the old profile, because the new
            // selection is only saved inside notifyChanges.
            notifyChanges(thisRef, value, thisRef.selectedProfile)
        }

        /** After completing operations, this function is called to apply the change */
        fun notifyChanges(thisRef: ProfileManager, copy: Profile?, oldProfile: Profile?) {
            // The selection saved is the resolved one, so a profile that is missing or not usable
            // is replaced by the first usable profile, or by null when none is usable.
            saveSelection(thisRef, thisRef.resolveSelection(copy?.getSelection()))
            // the server is refreshed on a copy once the selection has been saved
            val newCopy = copy?.copy()
            newCopy?.refreshSelectedServerId()
            // The refreshed copy is stored only when it is the profile that ended up selected.
            // Otherwise the fallback chosen by resolveSelection is reported instead.
            val newProfile = if (selection == newCopy?.getSelection()) {
                newCopy?.let(thisRef.repository::addProfile)
                newCopy
            } else {
                thisRef.selectedProfile
            }
            // isSameAs is checked in both directions, and a change of selected server alone also
            // counts. Listeners hear nothing when the same profile and server stay selected, even
            // if the profile's contents changed.
            if (
                oldProfile?.isSameAs(newProfile) == false ||
                newProfile?.isSameAs(oldProfile) == false ||
                newProfile?.selectedServer != oldProfile?.selectedServer
            ) {
                thisRef.listeners.forEach {
                    it.get()?.onSelectionChanged(newProfile)
                }
            }
        }
    }

    private val selectionAccessor = SelectionDelegate()
    var selectedProfile by selectionAccessor
    /**
     * Returns [prevSelection] if it still belongs to a usable profile,
     * otherwise the selection of the first usable profile
     */
    private fun resolveSelection(prevSelection: ProfileSelection?): ProfileSelection? {
        val profiles = profiles
        val firstProfile = profiles.asSequence()
            .firstOrNull { it.getStatus().isUsable() }?.getSelection()
        // prevSelection is kept only if a profile with it still exists and is usable. For example,
        // with profiles A (unusable) and B (usable), a stored A resolves to B.
        return if (prevSelection != null) {
            (profiles.firstOrNull { it.getSelection() == prevSelection && it.getStatus().isUsable() }?.getSelection()
                ?: firstProfile)
        } else {
            firstProfile
        }
    }

    private fun <T> runAndSync(what: () -> T): T {
        // The old profile is captured before the work runs, so any selection change the work
        // causes is detected and announced.
        val oldProfile = selectedProfile
        val result = what()
        selectionAccessor.notifyChanges(this, selectedProfile, oldProfile)
        return result
    }

    // ALL PROFILES
    private inner class SilentAlertObserver(initialValue: ErrorDialogFragment?): ObservableProperty<ErrorDialogFragment?>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: ErrorDialogFragment?,
            newValue: ErrorDialogFragment?)
        {
            // afterChange runs on every assignment, so this check keeps repeated equal values from
            // firing listeners.
            if (oldValue != newValue) {
                listeners.forEach {
                    it.get()?.onSilentAlertChanged()
                }
            }
        }
    }

    private val silentAlertDelegate = SilentAlertObserver(null)
    /** Silently set when something happened behind the scenes */
    var silentAlert by silentAlertDelegate
    val profiles: Collection<Profile>
        /** All profiles regardless of their [Profile.status] */
        get() = repository.getProfiles()

    /** Saves a profile in the repository */
    fun saveProfile(profile: Profile) {
        runAndSync {
            repository.addProfile(profile)
            listeners.forEach {
                it.get()?.onProfilesChanged(profiles)
            }
        }
    }

    /** Removes a profile from the repository */
    fun deleteProfile(profile: Profile) {
        runAndSync {
            repository.removeProfile(profile.token)
            listeners.forEach {
                it.get()?.onProfilesChanged(profiles)
            }
        }
    }

    // HELPERS
    /**
     * Detects if [what] changed the selected profile ([selectedProfile])
     * and fires the appropriate listeners in case it did
     */
    private suspend fun <T> doProfileWorkInCoroutine(what: suspend () -> T): T {
        val oldProfile = selectedProfile
        val result = what()
        selectionAccessor.notifyChanges(this, selectedProfile, oldProfile)
        return result
    }

    /**
     * Exchanges [profileCode] for a token at the API server and fetches its [Profile]
     */
    suspend fun consumeCode(profileCode: String): ErrorDialogFragment? {
        return doProfileWorkInCoroutine {
            val tokenRQ = TokenRequest(profileCode)
            tokenRQ.normalize()
            val token = APIService.getToken(tokenRQ)
            if (token.status != UHStatus.SUCCESS) {
                val dialog = ErrorDialogFragment.createBugReportDialog()
                when (token.status) {
                    UHStatus.OTP_ERROR -> {
                        dialog.setTitle("Profile Code Not Found or Expired")
                        dialog.setMessage("Please ensure you entered the code provided to you in an email correctly and try again.\n\n" +
                                "If this problem persists contact your system administrator.")
                    }
                    UHStatus.INCORRECT_SCHEMA -> {
                        dialog.setTitle("Invalid Profile Code Format")
                        dialog.setMessage("Please ensure you entered the code provided to you in an email correctly and try again.\n\n" +
                                "If this problem persists contact your system administrator.")
                    }
                    else -> {
                        reportApiError(token, "Could not retrieve token.", dialog)
                    }
                }
                // This labelled return still goes through doProfileWorkInCoroutine, so selection
                // changes are announced even on failure.
                return@doProfileWorkInCoroutine dialog
            }
            // A success status without a token is treated as a broken response and throws.
            val profileError = retrieveProfile(token.response?.token ?: throw IllegalStateException("Success from API, but broken response."))
            listeners.forEach {
                it.get()?.onProfilesChanged(profiles)
            }
            profileError
        }
    }

    /**
     * Contacts the API server and downloads [tok]'s profile.
     *
     * This function does not visually display errors, instead it returns
     * them so the caller can know what to do differently depending on
     * the context (such as [syncAllProfiles]).
     */
    suspend fun retrieveProfile(tok: String): ErrorDialogFragment? {
        // The token is sent as an HTTP Bearer authorization value.
        val configuration = APIService.getProfile(token = "Bearer $tok")
        if (configuration.status != UHStatus.SUCCESS) {
            val dialog = ErrorDialogFragment.createBugReportDialog()
            when (configuration.status) {
                // A revoked device produces no dialog. A profile that is unknown or never synced
                // is removed; any other profile is kept but marked problematic.
                UHStatus.DEVICE_REVOKED -> {
                    Log.d(TAG, "retrieveConfig() got DEVICE_REVOKED")
                    val oldProfile = repository.getProfile(tok)
                    if (oldProfile == null || oldProfile.getStatus() == Profile.ProfileStatus.UNSYNCED) {
                        repository.removeProfile(tok)
                    } else {
                        repository.addProfile(Profile(oldProfile, revoked = true))
                    }
                }
                else -> {
                    reportApiError(configuration, "Could not retrieve profile.", dialog)
                    // assign silent error
                    silentAlert = dialog
                    // Every other failure is also stored as the silent alert before it is returned
                    // to the caller.
                    return dialog
                }
            }
            return null
        }
        // For a token not yet in the repository, a fresh Profile is created and then merged with
        // the downloaded data.
        val oldProfile = repository.getProfile(tok) ?: Profile(tok)
        val newProfile = configuration.response ?: throw IllegalStateException("Success from API, but broken response.")
        repository.addProfile(Profile(oldProfile, newProfile))
        return null
    }

    /**
     * This function passes errors from [UHResponse] to [errorDialog]
     * for placing user-friendly error messages.
     */
    private fun reportApiError(apiResponse: UHResponse<*>, contextIfError: String, errorDialog: ErrorDialogFragment) {
        when (apiResponse.status) {
            // SUCCESS leaves the dialog unchanged.
            UHStatus.SUCCESS -> {}
            UHStatus.GENERAL_REQUEST_ERROR -> {
                Log.d(TAG, "Got GENERAL_REQUEST_ERROR while $contextIfError")
                errorDialog.setTitle("Unable to Contact Acme Tunnel API")
                errorDialog.setMessage("$contextIfError An unknown error occurred with the request, are you connected to the internet?")
            }
            UHStatus.JSON_DATA_EXCEPTION -> {
                Log.d(TAG, "Got JSON_DATA_EXCEPTION while $contextIfError")
                errorDialog.setTitle("Unable to Contact Acme Tunnel API")
                errorDialog.setMessage("$contextIfError There was an JSON error handling the received response.")
            }
            UHStatus.HTTP_NON200 -> {
                Log.d(TAG, "Got HTTP_NON200 while $contextIfError")
                errorDialog.setTitle("Unexpected Acme Tunnel API Error")
                errorDialog.setMessage("$contextIfError (HTTP Status ${apiResponse.rawHTTPStatus})")
            }
            UHStatus.HTTP_UNAUTHORISED -> {
                Log.d(TAG, "Got HTTP_UNAUTHORISED while $contextIfError")
                errorDialog.setTitle("Unexpected Acme Tunnel API Error")
                errorDialog.setMessage("$contextIfError (Request was unauthorized - status 401)")
            }
            UHStatus.UNKNOWN_STATUS -> {
                Log.d(TAG, "Got UNKNOWN_STATUS while $contextIfError")
                errorDialog.setTitle("Unknown Acme Tunnel API Error")
                val apiStatus = UHStatus.fromCode(apiResponse.rawAPIStatus)
                errorDialog.setMessage("$contextIfError (Unknown API status code: ${apiResponse.rawAPIStatus} - $apiStatus)")
            }
            else -> {
                errorDialog.setTitle("Unhandled Acme Tunnel API Error")
                errorDialog.setMessage("$contextIfError (API Status: ${apiResponse.rawAPIStatus} - ${apiResponse.status})")
            }
        }
    }

    /**
     * Calls [retrieveProfile] for every [Profile] in [profiles] that is not problematic,
     * then notifies the appropriate listeners.
     */
    suspend fun syncAllProfiles() {
        // Running inside doProfileWorkInCoroutine reports a changed selection when a profile is
        // removed or becomes problematic during the sync.
        doProfileWorkInCoroutine {
            listeners.forEach {
                it.get()?.onSyncStarted()
            }
            // retrieveProfile sets silentAlert on each failure, so after the loop it holds the last
            // error of this sync, and a later success does not clear it.
            silentAlert = null
            profiles.forEach { profile ->
                if (!profile.getStatus().isProblematic()) {
                    retrieveProfile(profile.token)
                }
            }
            listeners.forEach {
                it.get()?.onProfilesChanged(profiles)
            }
        }
    }

    /**
     * Api hooks for [ProfileManager]
     */
    interface Listener {
        /**
         * Observe this to be notified whenever the selected [Profile] or [Group.Server] changes,
         * but *not* if its contents change.
         *
         * For example, this function will be called whenever you pick a different server,
         * but will **not** be called when it was refreshed from the server.
         */
        fun onSelectionChanged(profile: Profile?) {}
        /**
         * Only notifies when the silent alert is changed from one value to another.
         * Observe this to know when and when *not* to show the error.
         */
        fun onSilentAlertChanged() {}

        /**
         * When ProfileManager has an update to all profiles,
         * this function is called to tell you there is new data available.
         *
         * For example, after a Sync or after a profile was added
         * this function should be called.
         */
        fun onProfilesChanged(profiles: Collection<Profile>) {}
        /**
         * Called to let you know that a sync has started.
         * Use [onProfilesChanged] for when it finishes.
         */
        fun onSyncStarted() {}
    }
}
