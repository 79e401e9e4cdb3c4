/*
 * Wraps a username and password and copies them into the OpenVPN 3 credentials object, with
 * password caching and session-ID replacement both turned off.
 */
package com.belleren.client.android.vpn.config

import net.openvpn.ovpn3.ClientAPI_ProvideCreds

class OpenVpnCredentials(
    private val username: String,
    private val password: String
) {
    fun toCredentials(): ClientAPI_ProvideCreds {
        // Builds a new credentials object on each call, so changes to one result do not reach
        // later ones.
        return ClientAPI_ProvideCreds().also {
            it.username = username
            it.password = password
            it.cachePassword = false
            it.replacePasswordWithSessionID = false
        }
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is OpenVpnCredentials -> {
                // Two instances are equal only when both username and password match.
                username == other.username && password == other.password
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = username.hashCode()
        result = 31 * result + password.hashCode()
        return result
    }

    /**
     * Leaves the password out, as this form ends up in logs and crash reports.
     */
    override fun toString(): String {
        return "OpenVPNCreds(username=$username, password=***)"
    }
}
