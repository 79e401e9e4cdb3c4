/*
 * Turns a set of optional connection settings into an OpenVPN ClientAPI_Config. Only the settings
 * that are non-null are copied, so a null leaves that field at the library's default.
 */
package com.belleren.client.android.vpn.config

import net.openvpn.ovpn3.ClientAPI_Config

/**
 * Holds the override settings to be set on a ClientAPI_Config.
 */
data class OpenVPNOverrides(
    private val guiVersion: ClientGuiInfo?,
    private val server: String?,
    private val port: Int?,
    private val protocol: TransportProtocol?,
    private val useIPV6: FeatureSetting?,
    private val tunPersist: Boolean?,
    private val googleDNSFallback: Boolean?,
    private val synchronousDNS: Boolean?,
    private val compressionMode: CompressionDirection?,
    private val tlsVersion: TlsMinVersion?
) {
    /**
     * Sets up override settings for the OpenVPN connection.
     */
    fun toClientConfig(): ClientAPI_Config {
        val config = ClientAPI_Config()
        // Set on every config, whatever overrides are given.
        config.disableClientCert = true

        // Converted with toString, since the config field takes a string.
        guiVersion?.let { config.guiVersion = it.toString() }
        server?.let { config.serverOverride = it }
        // The port goes in as text, for example 1194 becomes "1194".
        port?.let { config.portOverride = it.toString() }
        // Protocol, IPv6, compression and TLS settings pass their value field rather than the
        // wrapper itself.
        protocol?.let { config.protoOverride = it.value }

        useIPV6?.let { config.ipv6 = it.value }
        tunPersist?.let { config.tunPersist = it }
        googleDNSFallback?.let { config.googleDnsFallback = it }
        synchronousDNS?.let { config.synchronousDnsLookup = it }

        compressionMode?.let { config.compressionMode = it.value }

        tlsVersion?.let { config.tlsVersionMinOverride = it.value }

        return config
    }
}
