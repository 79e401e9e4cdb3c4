/*
 * Shows a one-time acceptance dialog unless the encrypted preferences already record a compliance
 * level of at least 1. Pressing Accept stores level 1, so later calls to show return early without
 * building a dialog. isShown finds the dialog by its fragment tag, so that tag must stay the same
 * as the one passed to dialog.show.
 */
package app.profile

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.Log
import androidx.fragment.app.FragmentManager
import com.belleren.client.android.R
import com.belleren.client.android.ui.ErrorDialogFragment

class ComplianceHelper {
    companion object {
        fun isShown(fragmentManager: FragmentManager): Boolean {
            return fragmentManager.findFragmentByTag("ComplianceHelper") != null
        }

        fun show(context: Context, fragmentManager: FragmentManager) {
            val prefs = EncryptedPreferences.openPreferences(context)
            // A missing key reads as 0, so a fresh install always reaches the dialog.
            if (prefs.getInt("com.belleren.client.SharedPreferences.compliance_level", 0) >= 1) {
                Log.v("ComplianceHelper", "User already provided compliance, skipping compliance check.")
                return
            }
            Log.v("ComplianceHelper", "User has not provided compliance, running compliance check.")

            val dialog = ErrorDialogFragment.createDoneDialog("Accept") {
                val editor = prefs.edit()
                editor.putInt("com.belleren.client.SharedPreferences.compliance_level", 1)
                editor.apply()
            }
            dialog.setTitle(context.resources.getString(R.string.compliance_title))
            // FROM_HTML_MODE_LEGACY needs API 24, which is the first level above 23; older devices
            // use the single-argument form instead.
            if (Build.VERSION.SDK_INT > 23) {
                dialog.setMessage(
                    Html.fromHtml(
                        context.resources.getString(R.string.compliance_body),
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )
            } else {
                @Suppress("Deprecation")
                dialog.setMessage(Html.fromHtml(context.resources.getString(R.string.compliance_body)))
            }
            dialog.show(fragmentManager, "ComplianceHelper")
            // The safe call skips this setting when the fragment has not created its dialog yet;
            // when it does apply, a touch outside no longer dismisses the dialog.
            dialog.dialog?.setCanceledOnTouchOutside(false)
        }
    }
}
