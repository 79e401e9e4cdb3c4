/*
 * Builds and posts the ongoing status notification for the VPN connection. Content.createContent
 * turns a VpnState and an optional identifier into a title, a text and a flag saying whether to
 * add a disconnect action. It returns null for non-fatal states that have no text of their own.
 * showNotification posts that content unless it equals the last content posted. Every post uses
 * the same notification ID, so each one replaces the one before, and on Android O and later the
 * status channel is registered before every build.
 */
package com.belleren.client.android.vpn

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.belleren.client.android.R
import com.belleren.client.android.activities.Main

/**
 * Keeps the last posted content between calls, so duplicates are suppressed only across calls on
 * the same instance.
 */
class VpnNotifier(private val appContext: Context)
{
    
    /**
     * Starts as an empty title and text with no disconnect action. A first call with exactly that
     * content counts as a repeat and returns null.
     */
    private var lastContent: Content =
        Content("", "", false)
    
    /**
     * Registers the status channel with minimum importance, no lights, no vibration, no badge and
     * private lockscreen visibility, then returns its ID for the builder. It is called on every
     * post, and registering the same ID again does not create a second channel.
     */
    private fun createStatusChannel(): String
    {
        val name = appContext.getString(R.string.notification_channel_background)
        
        // The NotificationChannel constructor needs API 26. The only caller invokes this method on
        // O and later.
        @SuppressLint("InlinedApi")
        val channel = NotificationChannel(STATUS_CHANNEL,
                                          name,
                                          NotificationManager.IMPORTANCE_MIN).apply {
            enableLights(false)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
        
        return STATUS_CHANNEL
    }
    
    /**
     * Compares content by data-class equality over title, text and includeDisconnect. An equal
     * value returns null without posting; otherwise the content is recorded, posted and the built
     * Notification is returned.
     */
    fun showNotification(content: Content): Notification?
    {
        if (lastContent == content)
        {
            return null
        }
        
        lastContent = content
        
        // Before O there are no channels and the builder ignores the channel ID, so an empty ID is
        // passed.
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createStatusChannel() else ""
        
        val intent = Intent(appContext, Main::class.java).apply {
            // Tapping the notification opens Main in a fresh task. CLEAR_TASK takes effect only
            // together with NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        
        val pendingIntent =
            PendingIntent.getActivity(appContext, 0, intent, 0)
        val notification = NotificationCompat.Builder(appContext, channelId)
        
        notification.apply {
            setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            setSmallIcon(R.drawable.ic_emblem_white)
            setContentTitle(content.title)
            setContentText(content.text)
            setStyle(NotificationCompat.BigTextStyle()
                .bigText(content.text)
                .setBigContentTitle(content.title))
            setSubText(appContext.getText(R.string.notification_background_subtext))
            setContentIntent(pendingIntent)
            // Before O, priority rather than channel importance decides prominence, so
            // PRIORITY_MIN matches the channel's IMPORTANCE_MIN. The ongoing flag keeps the user
            // from swiping the notification away, and the timestamp is hidden.
            setPriority(NotificationCompat.PRIORITY_MIN)
            setOngoing(true)
            setShowWhen(false)
            // The service category is only set from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                setCategory(Notification.CATEGORY_SERVICE)
            }
        }
        
        // Only the connecting, connected, reconnecting, waiting-for-network and disconnecting
        // contents set this flag.
        if (content.includeDisconnect)
        {
            // The service receives this action string when the button is pressed. Setting the
            // package keeps the intent inside this app.
            val disconnectIntent = Intent(appContext, OpenVPNService::class.java).apply {
                action = "uh-net.vpnservice.intent.STOP"
                `package` = appContext.applicationContext.packageName
            }
            
            val piStop = PendingIntent.getService(appContext,
                                                  0,
                                                  disconnectIntent,
                                                  0)
            
            val icon = 0
            notification.addAction(icon,
                                   appContext.getText(R.string.notification_action_disconnect),
                                   piStop)
        }
        
        val builtNotification = notification.build()
        // Posting under STATUS_ID replaces any earlier status notification.
        NotificationManagerCompat.from(appContext).notify(STATUS_ID, builtNotification)
        
        return builtNotification
    }
    
    /**
     * Equality over all three fields is what showNotification uses to skip repeats.
     */
    data class Content(
        val title: String,
        val text: String,
        val includeDisconnect: Boolean
    )
    {
        companion object
        {
            // A null identifier picks the generic string; otherwise the identifier is inserted
            // into the customised string. For example, CONNECTED with an identifier gives the
            // customised connected title, the fixed connected text and a disconnect action.
            // AUTH_FAILED and WAITING_FOR_NETWORK insert the identifier into the text instead of
            // the title.
            @SuppressLint("PrivateResource")
            fun createContent(context: Context,
                              event: VpnState,
                              identifier: String?): Content?
            {
                
                return when (event)
                {
                    VpnState.AUTH_FAILED ->
                    {
                        val title = context.getString(R.string.notification_auth_failed_title)
                        val text = if (identifier == null)
                        {
                            context.getString(R.string.notification_auth_failed_generic_text)
                        }
                        else
                        {
                            context.getString(R.string.notification_auth_failed_customised_text,
                                               identifier)
                        }
                        
                        Content(title, text, false)
                    }
                    
                    VpnState.CONNECTED ->
                    {
                        val title = if (identifier == null)
                        {
                            context.getString(R.string.notification_connected_generic_title)
                        }
                        else
                        {
                            context.getString(R.string.notification_connected_customised_title,
                                               identifier)
                        }
                        val text = context.getString(R.string.notification_connected_text)
                        Content(title, text, true)
                    }
                    
                    VpnState.CONNECTING ->
                    {
                        val title = if (identifier == null)
                        {
                            context.getString(R.string.notification_connecting_generic_title)
                        }
                        else
                        {
                            context.getString(R.string.notification_connecting_customised_title,
                                               identifier)
                        }
                        val text = context.getString(R.string.notification_connecting_text)
                        Content(title, text, true)
                    }
                    
                    VpnState.RECONNECTING ->
                    {
                        val title = if (identifier == null)
                        {
                            context.getString(R.string.notification_reconnecting_generic_title)
                        }
                        else
                        {
                            context.getString(R.string.notification_reconnecting_customised_title,
                                               identifier)
                        }
                        val text = context.getString(R.string.notification_reconnecting_text)
                        Content(title, text, true)
                    }
                    
                    VpnState.DISCONNECTED ->
                    {
                        val title = context.getString(R.string.notification_disconnected_title)
                        val text = context.getString(R.string.notification_disconnected_text)
                        Content(title, text, false)
                    }
                    
                    VpnState.MISSING_INSTALLED_PROFILE ->
                    {
                        val title =
                            context.getString(R.string.notification_missing_installed_title)
                        val text = context.getString(R.string.notification_missing_installed_text)
                        Content(title, text, false)
                    }
                    
                    VpnState.WAITING_FOR_NETWORK ->
                    {
                        val title = context.getString(R.string.notification_waiting_title)
                        val text: String = if (identifier == null)
                        {
                            context.getString(R.string.notification_waiting_generic_text)
                        }
                        else
                        {
                            context.getString(R.string.notification_waiting_customised_text,
                                               identifier)
                        }
                        Content(title, text, true)
                    }
                    
                    VpnState.DISCONNECTING ->
                    {
                        val title: String = if (identifier == null)
                        {
                            context.getString(R.string.notification_disconnecting_generic_title)
                        }
                        else
                        {
                            context.getString(R.string.notification_disconnecting_customised_title,
                                               identifier)
                        }
                        val text = context.getString(R.string.notification_disconnecting_text)
                        Content(title, text, true)
                    }
                    
                    else ->
                    {
                        // For any other state, a fatal one gets the generic error content with no
                        // disconnect action. A non-fatal one returns null, so the caller has
                        // nothing to post.
                        if (event.fatal)
                        {
                            val title = context.getString(R.string.notification_error_title)
                            val text = context.getString(R.string.notification_error_text)
                            
                            Content(title, text, false)
                        }
                        else
                        {
                            null
                        }
                    }
                }
            }
        }
    }
    
    companion object
    {
        // Channel ID registered by createStatusChannel and passed to the builder on O and later.
        const val STATUS_CHANNEL = "uh-net.vpnservice.channel.STATUS"
        // Shared by every post, so there is only one status notification at a time.
        const val STATUS_ID = 1
    }
}
