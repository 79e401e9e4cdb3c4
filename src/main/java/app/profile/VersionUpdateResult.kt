/*
 * Immutable outcome of one version step: a status plus an optional message and bug-report dialog.
 * The constructor is private, so instances come only from the companion factories.
 */
package app.profile

import com.belleren.client.android.ui.ErrorDialogFragment.AutoBugReport

class VersionUpdateResult private constructor(private val status: UpdateStatus, private val message: String? = null, private val errorDialog: AutoBugReport? = null) {

    enum class UpdateStatus {
        SUCCESS,
        FAILURE,
        FATAL_FAILURE
    }

    fun getMessage(): String? {
        return message
    }

    fun getErrorDialog(): AutoBugReport? {
        return errorDialog
    }

    fun getStatus(): UpdateStatus {
        return status
    }

    companion object {
        /**
         * Carries no message or dialog, because updateVersion reads neither on success.
         */
        fun success() = VersionUpdateResult(UpdateStatus.SUCCESS)

        /**
         * Both arguments may be null; updateVersion then substitutes a default message and bug
         * report.
         */
        fun failure(message: String?, errorDialog: AutoBugReport?) = VersionUpdateResult(UpdateStatus.FAILURE, message, errorDialog)
    }
}
