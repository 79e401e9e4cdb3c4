/*
 * Interface for components that need one-time work after an app update. updateVersion looks up the
 * implementer's key in a shared version map and calls checkStored when a version is stored, or
 * prepare when none is. On SUCCESS it records a fixed version string under the key. On FAILURE or
 * FATAL_FAILURE it shows a bug-report dialog and leaves the map entry unchanged, so the next call
 * runs the check again. Implementers supply key, checkStored and prepare.
 */
package app.profile

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.belleren.client.android.ui.ErrorDialogFragment
import com.belleren.client.android.ui.ErrorDialogFragment.AutoBugReport
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * [key] names this implementer's entry in the version map.
 */
interface VersionHelperCompliant {
    val key: String

    /**
     * Receives the version string previously stored under key.
     */
    fun checkStored(context: Context, storedVersionName: String): VersionUpdateResult

    fun prepare(context: Context): VersionUpdateResult

    private fun displayFailure(fragmentManager: FragmentManager, failureMessage: String, errorDialog: AutoBugReport, isFatal: Boolean) {
        // MainScope dispatches on the main thread, so the dialog can be shown from any caller.
        MainScope().launch {
            // The same lambda serves as both dialog callbacks. It throws an IllegalStateException
            // naming key and the message only when isFatal is true; otherwise it does nothing.
            val exitOnClose = {
                if (isFatal) {
                    throw IllegalStateException("VersionHelper failed to update $key: $failureMessage")
                }
            }
            val failureDialog = ErrorDialogFragment.createBugReportDialog(errorDialog, exitOnClose, exitOnClose)
            failureDialog.setTitle("Unexpected ${if (isFatal) "Fatal" else ""} Error Updating UH VPN")
            failureDialog.setMessage(
                """
                        Failed to prepare UH VPN after an app update ($failureMessage).
                        
                        Please consider reporting this as a bug on our issue tracker.
                    """.trimIndent()
            )
            // The tag lets the fragment manager identify this dialog.
            failureDialog.show(fragmentManager, "version-helper-error")
        }
    }

    fun updateVersion(activity: AppCompatActivity, versionDict: MutableMap<String, String>) {
        // A stored version goes to checkStored; with no entry for key, prepare runs instead.
        val result = versionDict[key]?.let { checkStored(activity, it) } ?: prepare(activity)
        when (result.getStatus()) {
            VersionUpdateResult.UpdateStatus.SUCCESS -> {
                // Only a successful result records the version, so failures leave the old entry,
                // or no entry, in place.
                versionDict[key] = "2.0.5"
            }
            VersionUpdateResult.UpdateStatus.FAILURE -> {
                // Handle Alert Dialog asking them to submit a bug report
                val failureMessage = result.getMessage() ?: "Failure with $key"
                // Falls back to a generic bug report naming key when the result carries no dialog.
                val errorDialog = result.getErrorDialog() ?: AutoBugReport("VersionHelper unknown failure updating $key")
                displayFailure(activity.supportFragmentManager, failureMessage, errorDialog, false)
            }
            VersionUpdateResult.UpdateStatus.FATAL_FAILURE -> {
                // Handle Alert Dialog asking them to submit a bug report
                val failureMessage = result.getMessage() ?: "Failure with $key"
                displayFailure(activity.supportFragmentManager, failureMessage, result.getErrorDialog()!!, false)
            }
        }

    }
}
