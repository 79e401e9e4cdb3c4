/*
 * Tracks the VPN service's status for the UI and starts or stops the service on request. bind()
 * connects to OpenVPNService; once connected, the binder is wrapped in a Messenger and a register
 * message carries replyMessenger, so the service can push status updates that StatusCallback
 * writes into vpnStatus. Writes to vpnStatus reach statusListener only when the value actually
 * changes. toggleVPNService chooses between starting and stopping from isDisconnected. A stop
 * schedules a one-second timer that marks the status DISCONNECTED unless a later start cancels it.
 * unbind sends the unregister message before unbinding, while serviceMessenger is still set.
 */
package app.profile

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import com.belleren.client.android.activities.VPNLauncher
import com.belleren.client.android.objects.Profile
import com.belleren.client.android.vpn.OpenVPNService
import com.belleren.client.android.vpn.StatusMessageHandler
import com.belleren.client.android.vpn.VpnStatus
import java.lang.ref.WeakReference
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VPNManager(private val context: Context) {
    /**
     * True only while bindService reported success and no disconnect has been seen since; it makes
     * repeated bind or unbind calls do nothing.
     */
    private var bound = false
    private var serviceMessenger : Messenger? = null
    var statusListener : ((VpnStatus) -> Unit)? = null

    /**
     * The same Messenger is sent as replyTo in both the register and the unregister message, and
     * it lives as long as this manager.
     */
    private val replyMessenger = Messenger(StatusCallback(this))

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Log.v("VPNManager", "ServiceConnection: ~onServiceConnected")
            serviceMessenger = Messenger(binder)
            // Registration happens as soon as the binder arrives, so status updates start flowing
            // without a separate call.
            sendRegister()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.v("VPNManager", "ServiceConnection: ~onServiceDisconnected")
            // Clearing both fields lets the next bind() call bind again instead of being skipped.
            serviceMessenger = null
            bound = false
        }
    }
    /**
     * Holds the pending stop timers; starting cancels them so a stale timer cannot overwrite
     * CONNECTING with DISCONNECTED.
     */
    private val jobs: MutableList<Job> = ArrayList()

    fun bind() {
        if(!bound) {
            // Flags 0 omit BIND_AUTO_CREATE, so binding does not create the service itself; the
            // connection callback arrives once the service is running.
            bound = context.bindService(
                Intent(context, OpenVPNService::class.java),
                connection,
                0
            )
            Log.v("VPNManager", "Binding to VPN Service (Returned $bound)")
        }
    }

    fun unbind() {
        if(bound) {
            Log.v("VPNManager", "Unbinding from VPN Service")
            // Must run before the messenger is cleared below, because sendUnregister sends nothing
            // when serviceMessenger is null.
            sendUnregister()
            context.unbindService(connection)
            serviceMessenger = null
            bound = false
        }
    }

    fun startProfile(profile: Profile?) {
        // Only persists the profile through the service; it does not start a connection.
        OpenVPNService.saveProfile(context, profile)
    }

    fun toggleVPNService() {
        if (isDisconnected) {
            Log.v("VPNManager", "Launching VPN Service")
            jobs.forEach { it.cancel("Restarting VPN service.") }
            // Finished timers that were not cancelled stay in the list, but they are no longer
            // active, so they do not block the stop branch below.
            jobs.removeAll { it.isCancelled }
            // Setting CONNECTING first makes isDisconnected false, so a second toggle goes to the
            // stop branch even before the service reports anything.
            vpnStatus = VpnStatus.CONNECTING

            context.startActivity(Intent(context, VPNLauncher::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            })

            bind() // Make sure we're bound to the VPN service
        } else {
            // An active timer means a stop is already pending. Repeated toggles within that second
            // are ignored.
            if (jobs.any { it.isActive }) {
                Log.v("VPNManager", "Already stopping VPN service...")
            } else {
                Log.v("VPNManager", "Stopping VPN Service")
                vpnStatus = VpnStatus.DISCONNECTING

                context.startService(
                    Intent(
                        context,
                        OpenVPNService::class.java
                    ).apply { action = "uh-net.vpnservice.intent.STOP" })

                // Mark as disconnected after a second unless this job gets cancelled
                jobs.add(
                    MainScope().launch {
                        delay(1000)

                        // Example: a stop at t=0 followed by a start at t=0.5s cancels this job,
                        // and the status stays CONNECTING. The check also covers a cancellation
                        // that lands just as the delay ends.
                        if (isActive) {
                            vpnStatus = VpnStatus.DISCONNECTED
                        }
                    }
                )
            }
        }
    }

    // Returns true when we're disconnected (or the state is unknown), false otherwise
    val isDisconnected: Boolean
    get() = vpnStatus.let {
        // No else branch, so a new VpnStatus value will not compile until it is classified here.
        when(it) {
            // Both of these make toggleVPNService start the service.
            VpnStatus.DISCONNECTED,
            VpnStatus.UNKNOWN -> true
            // Transitional states count as connected, so toggling while CONNECTING or RECONNECTING
            // sends a stop.
            VpnStatus.CONNECTING,
            VpnStatus.CONNECTED,
            VpnStatus.WAITING_FOR_NETWORK,
            VpnStatus.RECONNECTING,
            VpnStatus.DISCONNECTING -> false
        }
    }

    /*** CLASS VPN STATE (WITH OBSERVER) ***/

    private val vpnStatusDelegate = StatusObserver(VpnStatus.DISCONNECTED)
    /**
     * Only this class writes the status; each write passes through StatusObserver.
     */
    var vpnStatus: VpnStatus by vpnStatusDelegate
        private set

    private inner class StatusObserver(initialValue : VpnStatus) :
        ObservableProperty<VpnStatus>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: VpnStatus,
            newValue: VpnStatus
        ) {
            // Repeated equal values are filtered out. For example, two CONNECTED updates in a row
            // notify the listener once.
            if(oldValue != newValue) {
                statusListener?.invoke(newValue)
            }
        }
    }

    private class StatusCallback(parent: VPNManager) : StatusMessageHandler() {

        private val parentRef: WeakReference<VPNManager> = WeakReference(parent)

        override fun onStatusChanged(newStatus: VpnStatus) {
            Log.d("VPNManager", "VPN Status changed to $newStatus")

            val vpn = parentRef.get()
            vpn?.vpnStatus = newStatus
        }
    }

    /*** HELPER FUNCTIONS ****/

    private fun sendRegister() {
        val msg = Message()
        msg.what = 0 // register client
        msg.replyTo = replyMessenger
        // Before the service connects, the messenger is null and the message is silently not sent.
        serviceMessenger?.send(msg)
    }

    private fun sendUnregister() {
        val msg = Message()
        msg.what = 1 // unregister client
        msg.replyTo = replyMessenger
        serviceMessenger?.send(msg)
    }
}
