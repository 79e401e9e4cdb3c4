/*
 * Binds one profile row: it tints the status indicator by the profile's status and shows the
 * person's name and the device name, with a bracketed secondary text for the expiry or the revoked
 * note. The four views are looked up once in the constructor and reused across binds, so bind sets
 * every one of them on each path. setSelectedIndicatorVisible is called first by bind, and it can
 * also be called alone to move the selection without a full rebind.
 */
package com.belleren.client.android.ui.list

import android.content.Context
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belleren.client.android.R
import com.belleren.client.android.objects.Profile
import com.belleren.client.android.objects.Profile.ProfileStatus
import java.util.Calendar

class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val statusIndicator = itemView.findViewById<ImageView>(R.id.image_view_status_indicator)
    private val personNameTextView = itemView.findViewById<TextView>(R.id.text_view_person)
    private val deviceNameTextView = itemView.findViewById<TextView>(R.id.text_view_device)
    private val selectedIndicator = itemView.findViewById<ImageView>(R.id.image_view_selected_indicator)

    /**
     * Uses INVISIBLE rather than GONE, so the indicator keeps its space and the row layout does
     * not shift when the selection moves.
     */
    fun setSelectedIndicatorVisible(visible: Boolean) {
        selectedIndicator.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    /**
     * The selected flag is applied before any early return, so every path leaves the indicator
     * matching the current selection.
     */
    fun bind(context: Context, profile: Profile?, selected: Boolean) {
        setSelectedIndicatorVisible(selected)

        // A null profile gets the same grey invalid header and subtext as an INVALID status, and
        // it returns before any status, name or expiry is read.
        if (profile == null) {
            statusIndicator.drawable.setTint(ContextCompat.getColor(context, R.color.grey))
            personNameTextView.text = context.getText(R.string.manage_profiles_invalid_profile_header)
            deviceNameTextView.text = context.getText(R.string.manage_profiles_invalid_profile_subtext)
            return
        }

        val status = profile.getStatus()

        val statusString: String
        // INVALID and UNSYNCED return with fixed texts. The other four statuses only choose a tint
        // and a status note, then fall through to the name and expiry logic.
        when (status) {
            ProfileStatus.INVALID -> {
                statusIndicator.drawable.setTint(ContextCompat.getColor(context, R.color.grey))
                personNameTextView.text = context.getText(R.string.manage_profiles_invalid_profile_header)
                deviceNameTextView.text = context.getText(R.string.manage_profiles_invalid_profile_subtext)
                return
            }
            ProfileStatus.UNSYNCED -> {
                statusIndicator.drawable.setTint(ContextCompat.getColor(context, R.color.grey))
                personNameTextView.text = context.getText(R.string.manage_profiles_unsynced_header)
                deviceNameTextView.text = context.getText(R.string.manage_profiles_unsynced_subtext)
                return
            }
            ProfileStatus.EXPIRED -> {
                statusIndicator.drawable.setTint(ContextCompat.getColor(context, R.color.red))
                statusString = ""
            }
            ProfileStatus.REVOKED -> {
                statusIndicator.drawable.setTint(ContextCompat.getColor(context, R.color.red))
                // Only REVOKED has a non-empty note. Because the expiry block below skips REVOKED,
                // this note is what ends up in the brackets.
                statusString = context.getString(R.string.manage_profiles_revoked)
            }
            ProfileStatus.WILL_EXPIRE -> {
                statusIndicator.drawable.setTint(ContextCompat.getColor(context, R.color.orange))
                statusString = ""
            }
            ProfileStatus.VALID -> {
                statusIndicator.drawable.setTint(ContextCompat.getColor(context, R.color.green))
                statusString = ""
            }
        }

        // A missing person or device falls back to the unknown resources, so no text from an
        // earlier bound row is left in the view.
        val personName = profile.person?.name ?: context.getString(R.string.manage_profiles_unknown_profile_header)
        val deviceName = profile.device?.name ?: context.getString(R.string.manage_profiles_unknown_profile_subtext)

        // Expiry is stored in seconds
        val expiryTime = profile.device?.expiryTime?.times(1000)
        // Stays null when the device has no expiry time or the profile is revoked, and is then
        // replaced by statusString below.
        var expiryString: String? = null
        if (expiryTime != null && status != ProfileStatus.REVOKED) {
            val calendar = Calendar.getInstance()
            val now = calendar.time
            // Start of tomorrow: expiries before it show only the time
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.add(Calendar.DATE, 1)
            val eod = calendar.time
            // The same calendar is reused after eod has been captured. calendar.time returns a new
            // Date, so eod keeps its value.
            calendar.timeInMillis = expiryTime
            val expiry = calendar.time

            // Example: with now at 10:00 today, an expiry at 09:00 today is already past and shows
            // the expired text. An expiry at 18:00 today is before eod, so only the locale time is
            // shown. An expiry at 09:00 tomorrow is at or after eod and shows the locale date.
            if (now >= expiry) {
                expiryString = context.getString(R.string.manage_profiles_expired)
            } else if (expiry < eod) {
                expiryString = context.getString(
                    R.string.manage_profiles_expires_short,
                    DateFormat.getTimeFormat(context).format(expiry)
                )
            } else {
                expiryString = context.getString(
                    R.string.manage_profiles_expires_long,
                    DateFormat.getDateFormat(context).format(expiry)
                )
            }
        }

        if (expiryString == null) {
            expiryString = statusString
        }

        personNameTextView.text = personName
        // An empty string here comes from EXPIRED, WILL_EXPIRE or VALID with no expiry time. In
        // that case the device name is shown alone, without brackets.
        deviceNameTextView.text = if (expiryString.isNotEmpty()) {
            context.getString(R.string.placeholder_with_secondary_bracketed, deviceName, expiryString)
        } else {
            deviceName
        }
    }
}
