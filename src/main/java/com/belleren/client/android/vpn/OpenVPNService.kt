/*
 * Runs a foreground VPN service that reads an encrypted stored profile, turns it into an OpenVPN
 * config and credentials, and runs an OpenVpnClientThread on its own thread. Start and stop
 * intents, a file observer on the stored profile and TransportManager network callbacks drive
 * startVpn, stopVpn, reconnect and pause. Every state change goes through updateState, which posts
 * the notification, enters the foreground once, and maps each VpnState to a VpnStatus sent to the
 * Messenger clients. The builder methods wrap one VpnService.Builder: builderInit first, then the
 * add and set calls, then builderEstablish.
 */
package com.belleren.client.android.vpn

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey

import app.profile.JsonAdapters

import com.belleren.client.android.objects.Profile
import com.belleren.client.android.vpn.config.CipherSpec
import com.belleren.client.android.vpn.config.ClientGuiInfo
import com.belleren.client.android.vpn.config.CompressionDirection
import com.belleren.client.android.vpn.config.ConnectionMode
import com.belleren.client.android.vpn.config.OpenVPNOverrides
import com.belleren.client.android.vpn.config.OpenVpnConfig
import com.belleren.client.android.vpn.config.OpenVpnCredentials
import com.belleren.client.android.vpn.config.RemoteEndpoint
import com.belleren.client.android.vpn.config.TlsMinVersion
import com.belleren.client.android.vpn.config.TransportProtocol

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore

import kotlin.system.exitProcess

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("ApplySharedPref")
class OpenVPNService : VpnService() {
    /**
     * Set once startForeground has run in updateState; startVpn clears it after a failed profile
     * load, so the next notification enters the foreground again.
     */
    private var foregroundStarted = false
    /**
     * Set together with vpnThread in loadInstalledProfile and cleared together in stopVpn; while
     * set, the connection holds the connectionLock permit.
     */
    private var vpnClient: OpenVpnClientThread? = null
    private var vpnThread: Thread? = null
    private var vpnBuilder: Builder? = null

    private var connectionName: String? = null
    /**
     * Set by stopVpn(true) and by WAITING_FOR_NETWORK, cleared on CONNECTED. While set, CONNECTING
     * is sent as RECONNECTING and DISCONNECTED is not sent.
     */
    private var reconnecting = false
    /**
     * Set by any fatal state and never cleared in this class, so later DISCONNECTED states are not
     * sent.
     */
    private var terminated = false
    /**
     * While true, all three TransportManager callbacks return without acting.
     */
    private var paused = false

    /**
     * Fair single-permit lock. It is acquired in loadInstalledProfile once the config is built and
     * released in stopVpn, which startVpn calls first, so a new acquire does not wait on the
     * connection it replaces.
     */
    private val connectionLock = Semaphore(1, true)
    /* Prevent more than one VPN connection at a time! */

    private class MessageHandler(parentService: OpenVPNService) : Handler(Looper.getMainLooper()) {
        // Weak reference, so the Handler held by the Messenger does not keep the service alive;
        // messages that arrive after the service is gone are dropped.
        private val parentRef: WeakReference<OpenVPNService> = WeakReference(parentService)

        override fun handleMessage(msg: Message) {
            // Protocol: what 0 registers msg.replyTo and what 1 unregisters it. Replies use what 1
            // with the status code in arg1.
            when(msg.what) {
                0 -> { // register client
                    Log.v("OpenVPNService", "MessageHandler: Received register client")
                    parentRef.get()?.let {
                        it.clients.add(msg.replyTo)
                        // A new client gets the current status at once unless it is DISCONNECTED.
                        // Later changes reach it through broadcastStatus.
                        if(it.status != VpnStatus.DISCONNECTED) {
                            val response = Message()
                            response.what = 1 // status response
                            response.arg1 = it.status.getCode()
                            msg.replyTo.send(response)
                        }

                    }
                }
                1 -> { // unregister client
                    Log.v("OpenVPNService", "MessageHandler: Received unregister client")
                    parentRef.get()?.clients?.remove(msg.replyTo)
                }
                else -> {
                    Log.v("OpenVPNService", "Message Handler Received Unknown Message!")
                    // Any other what value goes to the default Handler handling.
                    super.handleMessage(msg)
                }
            }
        }
    }

    companion object{
        /**
         * Stores the profile as JSON in the encrypted installed_profile file, or deletes the file
         * when the profile is null. A finished write raises CLOSE_WRITE, which the service's
         * observer turns into startVpn while it is watching.
         */
        fun saveProfile(context: Context, profile: Profile?) {
            val installedProfileFile = File(context.filesDir, "installed_profile")


            // Uses the same file name and key settings as the service's encryptedFile, so the
            // service can read what is written here. The key requires user authentication.
            val encryptedFile: EncryptedFile = EncryptedFile.Builder(
                context,
                installedProfileFile,
                MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .setUserAuthenticationRequired(true)
                    .build(),
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()

            if(profile != null){
                val json = JsonAdapters.profileAdapter.toJson(profile)

                // EncryptedFile.openFileOutput throws if the file already exists, so the old file
                // is removed before writing.
                if(installedProfileFile.exists()){
                    installedProfileFile.delete()
                }

                encryptedFile.openFileOutput().bufferedWriter().use {
                    it.write(json)
                }

            }else {
                Log.d("OpenVPNService", "Clearing profile from storage!")
                installedProfileFile.delete()
            }
        }
    }



    /**
     * Create and configure transport manager.
     */
    private val transportManager by lazy {
        // Network switch and regained network both call reconnect(1) on the client. Lost network
        // reports WAITING_FOR_NETWORK and pauses the client. Calls on vpnClient do nothing when no
        // client exists.
        object : TransportManager(this@OpenVPNService) {
            override fun onNetworkSwitch() {
                if (paused) return
                Log.d("OpenVPNService", "TransportManager: ~activeNetworkChanged()")
                vpnClient?.reconnect(1)
            }

            override fun onNetworkAvailable() {
                if (paused) return
                Log.d("OpenVPNService", "TransportManager: ~regainedNetwork()")
                vpnClient?.reconnect(1)
            }

            override fun onNetworkLost() {
                if (paused) return
                Log.d("OpenVPNService", "TransportManager: ~waitingForNetwork()")
                updateState(VpnState.WAITING_FOR_NETWORK)
                vpnClient?.pause("Waiting for network")
            }
        }
    }

    /** File that contains currently installed profile JSON. */
    private val installedProfileFile by lazy {
        // Same file that saveProfile writes.
        File(this.filesDir, "installed_profile")
    }

    /**
     * Reader for the file saveProfile writes; built on first use with the same key scheme.
     */
    private val encryptedFile by lazy {
        EncryptedFile.Builder(
            this,
            installedProfileFile,
            MasterKey.Builder(this)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .setUserAuthenticationRequired(true)
                .build(),
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()
    }

    /** Observer that triggers start for new profile when one is saved to disk. */
    private inner class ProfileFileObserver : FileObserver {

        @Suppress("DEPRECATION")
        constructor(path: String, mask: Int) : super(path, mask)

        @TargetApi(29)
        constructor(file: File, mask: Int) : super(file, mask)

        /**
         * The observer watches the whole files directory, so events for other files are filtered
         * out by name.
         */
        override fun onEvent(event: Int, path: String?) {
            if (path != installedProfileFile.name) return // some other file in the directory
            startVpn()
        }
    }
    private val profileFileObserver by lazy {
        // Below API 29 only the path constructor exists; from 29 on the File constructor is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ProfileFileObserver(installedProfileFile.parentFile!!.path, FileObserver.CLOSE_WRITE)
        } else {
            ProfileFileObserver(installedProfileFile.parentFile!!, FileObserver.CLOSE_WRITE)
        }
    }

    /**
     * Returned by onBind for every bind that is not the framework's VPN bind.
     */
    private val messenger = Messenger(MessageHandler(this))
    /**
     * Reply Messengers of registered clients; broadcastStatus sends each status change to all of
     * them.
     */
    private val clients = mutableSetOf<Messenger>()
    /**
     * Last status sent. broadcastStatus compares against it to skip repeats.
     */
    private var status: VpnStatus = VpnStatus.DISCONNECTED

    private val notifier = VpnNotifier(this)



    /** Try to load installed profile for starting VPN service. */
    private fun loadInstalledProfile():Boolean {
        if (installedProfileFile.exists()) {
            // The fold puts a newline before each line, for example lines "{" and "}" give
            // "\n{\n}". JSON parsing ignores the leading whitespace.
            val content = encryptedFile.openFileInput().bufferedReader().useLines { lines ->
                lines.fold("") { some, text ->
                    "$some\n$text"
                }
            }

            // A null result, or a profile missing any of group, person, device or selectedServer,
            // makes the method return false.
            val profile = JsonAdapters.profileAdapter.fromJson(content)

            if (profile?.group != null && profile.person != null && profile.device != null && profile.selectedServer != null) {
                try {
                    val server = profile.selectedServer!!
                    // The single remote uses UDP when server.udp is true and TCP otherwise.
                    val endpoint = RemoteEndpoint(server.domain, server.port, if (server.udp) TransportProtocol.UDP else TransportProtocol.TCP)
                    val config = OpenVpnConfig(
                        remotes = listOf(endpoint),
                        compression = null,
                        cipher = CipherSpec(CipherSpec.Cipher.AES, CipherSpec.KeySize.B256, CipherSpec.BlockMode.GCM),
                        auth = "SHA256",
                        remoteCertType = ConnectionMode.Server,
                        certAuthority = server.cert,
                        tlsCryptKey = server.tlsKey,
                        uhXorKey = server.xorKey,
                        overrides = OpenVPNOverrides(
                            guiVersion = ClientGuiInfo("UH VPN Android", "2.0.5"),
                            server = null,
                            port = null,
                            protocol = null,
                            useIPV6 = null,
                            tunPersist = false,
                            googleDNSFallback = true,
                            synchronousDNS = true,
                            compressionMode = CompressionDirection.Enabled,
                            tlsVersion = TlsMinVersion.Min12
                        )
                    )
                    // Username is built from profile.person.id + profile.device.id; password is
                    // the device password.
                    val creds = OpenVpnCredentials(profile.person.id+profile.device.id, profile.device.password)
                    // Acquired only after the config is built, so an IllegalArgumentException from
                    // the config leaves the permit free. This blocks until any earlier holder has
                    // run stopVpn.
                    connectionLock.acquire()
                    connectionName = "${profile.group.name} (${server.name})"
                    vpnClient = OpenVpnClientThread(this, config, creds)
                    // The thread is only created here; startVpn starts it.
                    vpnThread = Thread(vpnClient)
                    return true
                } catch (e: IllegalArgumentException) {
                    Log.e("OpenVPNService", "Caught IllegalArgumentException: ${e.message}")
                }
            }
        }

        return false
    }

    /** Start new connection, tearing down any existing one first. **/
    private fun startVpn() {
        // Runs on the main thread. stopVpn can block it for up to six seconds while it waits for
        // the old thread.
        MainScope().launch {
            if (vpnClient != null || vpnThread != null) {
                // reconnect = true keeps the service running and reports RECONNECTING instead of
                // DISCONNECTED.
                stopVpn(true)
            }

            // On failure the notification is kept (stopForeground(false)) but the service leaves
            // the foreground, and the observer is not started.
            if (!loadInstalledProfile()) {
                updateState(VpnState.MISSING_INSTALLED_PROFILE)
                stopForeground(false)
                foregroundStarted = false
                return@launch
            }

            // Watching starts only after a successful load, so later profile saves restart the
            // connection.
            profileFileObserver.startWatching()
            Log.i("OpenVPNService", "Connecting to UH VPN")

            updateState(VpnState.CONNECTING)
            if(vpnThread != null) {
                vpnThread!!.start()
            }else{
                Log.e("OpenVPNService", "Fatal error starting VPN thread!")
            }

            // Without a network, after one second the lost-network path runs directly: it reports
            // WAITING_FOR_NETWORK and pauses the client, unless paused is set.
            if (!transportManager.isNetworkConnected()) {
                /* No network yet: after a short delay, report that we are waiting for one. */
                delay(1000)
                transportManager.onNetworkLost()
            }
        }
    }

    /** Tear down current VPN connection (if one exsts). */
    private fun stopVpn(reconnect: Boolean) {
        // With no client only the final block runs, so a stop intent still stops the service.
        vpnClient?.let { thisVpnClient ->
            Log.i("OpenVPNService", "Disconnecting from UH VPN")

            if(reconnect){
                updateState(VpnState.RECONNECTING)
                reconnecting = true
            }else{
                updateState(VpnState.DISCONNECTING)
            }

            thisVpnClient.stop()
            vpnThread?.let {
                // Waits 3 s, then interrupts and waits 3 s more. Teardown goes on even if the
                // thread is still alive, so the permit is released in every case.
                it.join(3000)
                if (it.isAlive) {
                    Log.e("OpenVPNService", "VPN Thread not closed after 3 seconds!")
                    it.interrupt()
                    it.join(3000)
                    if (it.isAlive) {
                        Log.e("OpenVPNService", "VPN Thread not closed 3 seconds after interrupt!")
                    }
                }
            }
            vpnThread = null
            vpnClient = null
            connectionLock.release()
        }
        // A full stop sends DISCONNECTED, stops the observer and stops the service; onDestroy then
        // ends the process.
        if(!reconnect){
            broadcastStatus(VpnStatus.DISCONNECTED)
            profileFileObserver.stopWatching()
            stopSelf()
        }



    }

    private fun broadcastStatus(newStatus: VpnStatus){
        // Repeats are dropped: with status CONNECTED, a new CONNECTED sends nothing. status is
        // updated only after every client has been sent the new value.
        if(newStatus == status) return
        clients.forEach {
            val message = Message()
            message.what = 1 // status response
            message.arg1 = newStatus.getCode()
            it.send(message)
        }
        status = newStatus
    }


    override fun onBind(intent: Intent?): IBinder? {
        Log.v("OpenVPNService", "~onBind(...)")

        // Binds with VpnService.SERVICE_INTERFACE get the framework binder; all others get the
        // client Messenger.
        return if (SERVICE_INTERFACE == intent?.action) {
            /* Handle intents from framework */
            super.onBind(intent)
        } else {
            /* Use client Messenger */
            messenger.binder
        }
    }

    override fun onCreate() {
        Log.v("OpenVPNService", "+onCreate()")
        // Network monitoring starts with the service and stops in onDestroy, whether or not a
        // connection exists.
        transportManager.startMonitoring()
        super.onCreate()
        Log.v("OpenVPNService", "-onCreate()")
    }

    override fun onDestroy() {
        Log.v("OpenVPNService", "+onDestroy()")
        NotificationManagerCompat.from(this).cancelAll()
        transportManager.stopMonitoring()
        Log.v("OpenVPNService", "-onDestroy()")
        // Ends the whole app process after notifications are cleared.
        exitProcess(0)
    }

    /**
     * Called when VPN permission is withdrawn; does a full stop, not a reconnect.
     */
    override fun onRevoke() {
        Log.v("OpenVPNService", "+onRevoke()")
        stopVpn(false)
        Log.v("OpenVPNService", "-onRevoke()")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.v("OpenVPNService", "~onStartCommand(...)")
        when (intent?.action) {
            "uh-net.vpnservice.intent.LAUNCH" -> {
                Log.d("OpenVPNService", "Received ACTION_LAUNCH_VPN")
                startVpn()
            }
            "uh-net.vpnservice.intent.STOP" -> {
                Log.d("OpenVPNService", "Received ACTION_STOP_VPN")
                stopVpn(false)
            }
            else -> if (intent != null) Log.e("OpenVPNService", "Received unknown action in start command intent")
        }
        // START_STICKY lets the system restart the service with a null intent, which the else
        // branch ignores without logging.
        return START_STICKY
    }

    /**
     * Content can be null for some states; then no notification is shown and the foreground is not
     * entered.
     */
    fun updateState(event: VpnState) {
        VpnNotifier.Content.createContent(this, event, connectionName)?.let { content ->
            val notification = notifier.showNotification(content)
            // startForeground is called only once per foreground period, with the status
            // notification's id. Later states just replace the notification.
            if (!foregroundStarted && notification != null) {
                startForeground(VpnNotifier.STATUS_ID, notification)
                foregroundStarted = true
            }
        }

        // Any fatal state sets terminated permanently, whatever branch below it takes.
        if(event.fatal){
            terminated = true
        }

        when(event){
            VpnState.CONNECTING -> {
                if(reconnecting){
                    broadcastStatus(VpnStatus.RECONNECTING)
                }else{
                    broadcastStatus(VpnStatus.CONNECTING)
                }
            }
            VpnState.RECONNECTING -> {
                broadcastStatus(VpnStatus.RECONNECTING)
            }
            VpnState.WAITING_FOR_NETWORK -> {
                broadcastStatus(VpnStatus.WAITING_FOR_NETWORK)
                reconnecting = true
            }
            // Sent only if no fatal state has been seen and no reconnect is pending. Fatal states
            // send DISCONNECTED themselves, through AUTH_FAILED or the else branch.
            VpnState.DISCONNECTED -> {
                if(!terminated){
                    if(!reconnecting){
                        broadcastStatus(VpnStatus.DISCONNECTED)
                    }
                }

            }
            VpnState.DISCONNECTING -> {
                broadcastStatus(VpnStatus.DISCONNECTING)
            }
            VpnState.AUTH_FAILED -> {
                broadcastStatus(VpnStatus.DISCONNECTED)
            }
            VpnState.MISSING_INSTALLED_PROFILE -> {
                // Clients show the CONNECTING they set themselves when they asked for a connection,
                // which may not have been broadcast, so DISCONNECTED is sent even when unchanged.
                status = VpnStatus.CONNECTING
                broadcastStatus(VpnStatus.DISCONNECTED)
            }
            VpnState.PAUSE -> {
                paused = false
            }
            // A finished connection clears both flags, so the next CONNECTING is reported as a
            // fresh CONNECTING.
            VpnState.CONNECTED -> {
                paused = false
                reconnecting = false
                broadcastStatus(VpnStatus.CONNECTED)
            }
            else -> {
                // Remaining fatal states map to DISCONNECTED; remaining non-fatal states send
                // nothing.
                if(event.fatal){
                    broadcastStatus(VpnStatus.DISCONNECTED)
                }
            }
        }
    }


    /**
     * Always returns true; an existing builder is replaced after a warning.
     */
    fun builderInit(): Boolean{
        Log.v("OpenVPNService", "~builderInit()")
        if(vpnBuilder != null){
            Log.w("OpenVPNService", "Builder already existed when creating new Builder!")
        }
        vpnBuilder = Builder()
        return true
    }

    /**
     * Each add or set method returns false when there is no builder, that is before builderInit or
     * after builderEstablish. The builder is replaced by the return value of its setter.
     */
    fun builderAddAddress(address: String, prefixLength:Int): Boolean{
        Log.v("OpenVPNService", "~builderSetAddress(...)")
        vpnBuilder?.let{
            vpnBuilder = it.addAddress(address, prefixLength)
            return true
        }
        return false
    }

    fun builderSetSession(session: String): Boolean{
        Log.v("OpenVPNService", "~builderSession(...)")
        vpnBuilder?.let {
            vpnBuilder = it.setSession(session)
            return true
        }
        return false
    }

    fun builderAddDnsServer(address: String): Boolean{
        Log.v("OpenVPNService", "~builderAddDnsServer(...)")
        vpnBuilder?.let {
            vpnBuilder = it.addDnsServer(address)
            return true
        }
        return false
    }

    fun builderSetMtu(mtu: Int): Boolean{
        Log.v("OpenVPNService", "~builderSetMtu(...)")
        vpnBuilder?.let {
            vpnBuilder = it.setMtu(mtu)
            return true
        }
        return false
    }

    fun builderAddSearchDomain(domain: String): Boolean {
        Log.v("OpenVPNService", "~builderAddSearchDomain(...)")
        vpnBuilder?.let {
            vpnBuilder = it.addSearchDomain(domain)
            return true
        }
        return false
    }

    fun builderAddRoute(address: String, prefixLength: Int): Boolean{
        Log.v("OpenVPNService", "~builderAddRoute(...)")
        vpnBuilder?.let {
            vpnBuilder = it.addRoute(address, prefixLength)
            return true
        }
        return false
    }

    fun builderEstablish(): Int{
        Log.v("OpenVPNService", "~builderEstablish()")
        vpnBuilder?.let {
            // The builder is cleared before establish, so each attempt needs a fresh builderInit.
            vpnBuilder = null
            // VpnService.Builder.establish returns null when the app is not prepared or its
            // permission was withdrawn; that case and a missing builder both return -1.
            val pfd = it.establish()
            if(pfd != null){
                // detachFd gives the raw tunnel descriptor to the caller, who then owns it and
                // must close it.
                return pfd.detachFd()
            }
        }
        return -1
    }
}
