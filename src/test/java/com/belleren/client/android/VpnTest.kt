/*
 * Drives the app's VPN flows end to end inside Robolectric through the AndroidHost, which plays
 * the system's part. Each test launches the app with a token, acts through taps or host events,
 * and polls with settleUntil until the status text, the notification line from host.screen(), or
 * the tunnel list in ShadowVpnServiceBuilder.established shows the expected state. connect() is
 * the shared prelude for tests that need a live tunnel. Several checks read private fields of the
 * running OpenVPNService by reflection, so renaming those fields breaks the tests.
 */
package com.belleren.client.android

import android.content.Intent
import android.net.NetworkCapabilities
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import app.profile.JsonAdapters
import com.belleren.client.android.vpn.OpenVPNService
import com.belleren.client.android.vpn.config.OpenVpnConfig
import host.ShadowVpnServiceBuilder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnTest : AppTest() {
    /**
     * The installed profile's file in the app's files directory; tests follow the selection
     * through whether it exists.
     */
    private val installed get() = File(host.app.filesDir, "installed_profile")
    private fun status() = text(R.id.text_view_vpn_status)

    /**
     * Waits for the server label before tapping, so the tap acts on the selected server; each
     * settleUntil fails after its default 10 seconds with the screen in the message.
     */
    private fun connect() {
        launch("tok-bob-laptop")
        host.settleUntil { text(R.id.text_view_group_server) == "Acme Tunnel (Sydney)" }
        host.tap("button_connect")
        host.settleUntil { status() == "Connected" }
    }

    @Test
    fun aSelectionChangeWritesTheInstalledProfileEncryptedAndNoSelectionRemovesIt() {
        launch("tok-bob-laptop")
        host.settleUntil { installed.exists() }
        // ISO_8859_1 maps every byte to one char, so any ciphertext decodes and the search shows
        // the password is not stored in plain text.
        assertFalse(String(installed.readBytes(), Charsets.ISO_8859_1).contains("bob-pw"))
        // Builds the same MasterKey and file scheme to decrypt the file; the key is found because
        // the host's key store keeps keys in memory for the JVM.
        val key = MasterKey.Builder(host.app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        val file = EncryptedFile.Builder(host.app, installed, key, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
        val profile = JsonAdapters.profileAdapter.fromJson(file.openFileInput().bufferedReader().readText())!!
        assertEquals("bob-pw", profile.device!!.password)
        // Deleting the only profile leaves no selection, which must remove the file.
        profileManager.deleteProfile(profile)
        host.settleUntil { !installed.exists() }
    }

    @Test
    fun connectBuildsTheConfigRunsTheClientAndReportsConnected() {
        connect()
        assertTrue(host.screen().contains("[notification] Connected to Acme Tunnel (Sydney): Your traffic is protected. [Disconnect]"))
        assertEquals("Disconnect", main.findViewById<android.widget.Button>(R.id.button_connect).text)
        assertEquals("address 10.8.0.2/24, route 0.0.0.0/0, dns 10.8.0.1, mtu 1500, session syd.vpn.acme.example",
            ShadowVpnServiceBuilder.established.last())
        // Reads the running service's private client and that client's config by reflection, then
        // renders the client config text checked below.
        val client = OpenVPNService::class.java.getDeclaredField("vpnClient").apply { isAccessible = true }.get(host.service)!!
        val config = (client.javaClass.getDeclaredField("config").apply { isAccessible = true }.get(client) as OpenVpnConfig).toClientConfig()
        listOf("remote syd.vpn.acme.example 1194 udp", "cipher AES-256-GCM", "auth SHA256", "remote-cert-tls server",
            "<ca>\n-----BEGIN CERTIFICATE-----", "<tls-crypt>\n-----BEGIN OpenVPN Static key V1-----", "uh-xor acme-xor")
            .forEach { assertTrue(it, config.content.contains(it)) }
        // Joins three config values with spaces so one assertion covers them all.
        assertEquals("UH VPN Android 2.0.5 yes tls_1_2", "${config.guiVersion} ${config.compressionMode} ${config.tlsVersionMinOverride}")
    }

    @Test
    fun disconnectFromTheButtonOrTheNotificationStopsTheService() {
        connect()
        host.tap("button_connect")
        // A null service means the host ended the service's process after it stopped itself.
        host.settleUntil { status() == "Disconnected" && host.service == null }
        host.tap("button_connect")
        host.settleUntil { status() == "Connected" }
        // The action's saved intent is sent to the service the same way as a started service
        // intent.
        host.notificationAction("Disconnect")
        host.settleUntil { status() == "Disconnected" && host.service == null }
    }

    @Test
    fun withoutAUsableInstalledProfileTheServiceReportsItMissing() {
        launch("tok-bob-laptop")
        host.settleUntil { text(R.id.text_view_group_server) == "Acme Tunnel (Sydney)" }
        // Selects the server on a copy and assigns it back, so the manager sees a new selection;
        // this server leaves no usable installed profile.
        profileManager.selectedProfile = profileManager.selectedProfile!!.copy().apply { selectServer("s-bad") }
        host.settleUntil { text(R.id.text_view_group_server) == "Acme Tunnel (Broken)" }
        host.tap("button_connect")
        host.settleUntil { status() == "Disconnected" }
        assertTrue(host.screen().contains("[notification] No profile installed"))

        profileManager.deleteProfile(profileManager.profiles.single())
        host.settleUntil { !installed.exists() }
        // With the file gone, the service is started directly with an action, because the host
        // serves only service intents that carry one.
        host.app.startService(Intent(host.app, OpenVPNService::class.java).setAction("uh-net.vpnservice.intent.LAUNCH"))
        host.settle()
        // A null client shows that no client was built without a profile.
        assertNull(OpenVPNService::class.java.getDeclaredField("vpnClient").apply { isAccessible = true }.get(host.service))
        assertTrue(host.screen().contains("[notification] No profile installed"))
    }

    @Test
    fun switchingServerWhileConnectedReconnectsToIt() {
        connect()
        openSheet("button_select_server")
        host.tapRow("recycler_view_select_server", 1)
        host.navigate("toolbar_select_server")
        host.settleUntil { host.screen().contains("[notification] Connected to Acme Tunnel (Melbourne)") }
        assertTrue(ShadowVpnServiceBuilder.established.last().endsWith("session mel.vpn.acme.example"))
        assertEquals("Connected", status())
    }

    @Test
    fun losingTheNetworkWaitsAndARegainedOrBetterNetworkReconnects() {
        connect()
        // Counts tunnels so far, so each later wait expects exactly one new tunnel per network
        // change.
        val tunnels = ShadowVpnServiceBuilder.established.size
        host.loseNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        host.settleUntil { status() == "Waiting for network…" }
        host.connectNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        host.settleUntil { status() == "Connected" && ShadowVpnServiceBuilder.established.size == tunnels + 1 }
        // The host ranks ethernet above wifi as the active network, so adding it while wifi is up
        // must bring a second reconnect.
        host.connectNetwork(NetworkCapabilities.TRANSPORT_ETHERNET)
        host.settleUntil { ShadowVpnServiceBuilder.established.size == tunnels + 2 }
        host.settleUntil { status() == "Connected" }
    }
}
