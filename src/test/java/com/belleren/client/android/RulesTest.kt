/*
 * Tests the rules beneath the screens without starting the app: how a Profile's status follows
 * sync state, expiry and revocation; how the group JSON adapters treat missing keys; and which
 * endpoints, ciphers and credentials the VPN configuration types accept. Each assertion builds its
 * inputs directly, and the shared group and now fields serve as fixtures.
 */
package com.belleren.client.android

import app.profile.JsonAdapters
import com.belleren.client.android.objects.Device
import com.belleren.client.android.objects.Group
import com.belleren.client.android.objects.Person
import com.belleren.client.android.objects.Profile
import com.belleren.client.android.objects.Profile.ProfileStatus
import com.belleren.client.android.vpn.config.CipherSpec
import com.belleren.client.android.vpn.config.OpenVpnCredentials
import com.belleren.client.android.vpn.config.RemoteEndpoint
import com.belleren.client.android.vpn.config.TransportProtocol
import com.squareup.moshi.JsonDataException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules beneath the screens and the VPN service: profile status, the group schema, what the VPN config accepts. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Expiry is compared in whole seconds, so the current time is taken in seconds too.
     */
    private val now = System.currentTimeMillis() / 1000
    private val group = Group("g", "G", "", Group.GroupColours(), listOf(Group.Server("s", "S", "s.example", 1194, true, "ca", "key", null)))

    /**
     * The helper builds a fully synced profile, so only expiry and the revoked flag vary between
     * cases.
     */
    private fun status(expiry: Long?, revoked: Boolean = false) =
        Profile("t", revoked = revoked, group = group, person = Person("p", "P"), device = Device("d", "D", "pw", 0, expiry)).getStatus()

    @Test
    fun profileStatusFollowsSyncExpiryAndRevocation() {
        // A profile with only a token is UNSYNCED, and one with a group but no person or device is
        // INVALID.
        assertEquals(ProfileStatus.UNSYNCED, Profile("t").getStatus())
        assertEquals(ProfileStatus.INVALID, Profile("t", group = group).getStatus())
        assertEquals(ProfileStatus.VALID, status(null))
        // Thirty-one days ahead is still VALID and twenty-nine days ahead is WILL_EXPIRE, so the
        // warning threshold lies between those two values.
        assertEquals(ProfileStatus.VALID, status(now + 31 * 86400))
        assertEquals(ProfileStatus.WILL_EXPIRE, status(now + 29 * 86400))
        assertEquals(ProfileStatus.EXPIRED, status(now - 1))
        // Revocation decides the status even when there is no expiry.
        assertEquals(ProfileStatus.REVOKED, status(null, revoked = true))
        // With no servers in the group, there is nothing to select, so selectedServer is null.
        assertNull(Profile("t", group = group.copy(servers = emptyList())).selectedServer)
    }

    @Test
    fun groupColoursTakeTheirDefaultsAndMissingRequiredKeysAreRejected() {
        // Only the accent is given, so the other three colours take the defaults that
        // GroupColours' JSON adapter reads from a default instance.
        val parsed = JsonAdapters.groupAdapter.fromJson("""{"id":"g","name":"G","image_url":"u","colours":{"accent":"#2E9E44"},"servers":[]}""")!!
        assertEquals(Group.GroupColours(rawAccent = "#2E9E44"), parsed.colours)
        assertThrows(JsonDataException::class.java) {
            // An empty colours object is accepted, but the server entry has only "id", so the
            // server adapter fails on the first missing required key.
            JsonAdapters.groupAdapter.fromJson("""{"id":"g","name":"G","image_url":"u","colours":{},"servers":[{"id":"s"}]}""")
        }
    }

    @Test
    fun theVpnConfigRejectsEndpointsAndCiphersOpenVpnCannotUse() {
        // The endpoint rejects a host with spaces, a port of 70000, which is above the TCP/UDP
        // maximum of 65535, and the Adaptive protocol. A valid endpoint prints as host, port and
        // lower-case protocol.
        assertThrows(IllegalArgumentException::class.java) { RemoteEndpoint("not a host", 1194, TransportProtocol.UDP) }
        assertThrows(IllegalArgumentException::class.java) { RemoteEndpoint("vpn.example", 70000, TransportProtocol.UDP) }
        assertThrows(IllegalArgumentException::class.java) { RemoteEndpoint("vpn.example", 1194, TransportProtocol.Adaptive) }
        assertEquals("vpn.example 443 tcp", RemoteEndpoint("vpn.example", 443, TransportProtocol.TCP).toString())
        // CAMELLIA with GCM is rejected, and so is SEED with a key size. SEED without a key size
        // is accepted and prints as "SEED-CBC".
        assertThrows(IllegalArgumentException::class.java) { CipherSpec(CipherSpec.Cipher.CAMELLIA, CipherSpec.KeySize.B256, CipherSpec.BlockMode.GCM) }
        assertThrows(IllegalArgumentException::class.java) { CipherSpec(CipherSpec.Cipher.SEED, CipherSpec.KeySize.B128, CipherSpec.BlockMode.CBC) }
        assertEquals("SEED-CBC", CipherSpec(CipherSpec.Cipher.SEED, null, CipherSpec.BlockMode.CBC).toString())
        // The credentials' string form must not contain the password.
        assertFalse(OpenVpnCredentials("p-bob", "bob-pw").toString().contains("bob-pw"))
    }
}
