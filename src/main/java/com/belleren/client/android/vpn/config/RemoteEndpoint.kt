/*
 * Describes a remote server whose constructor rejects bad input: an address that is neither an IP
 * address nor a domain name, a port outside 0 to 65535, or the adaptive protocol. toString gives
 * the address, port and protocol value separated by spaces.
 */
package com.belleren.client.android.vpn.config

import android.util.Patterns

/**
 * Holds the address, port and protocol of a remote server.
 */
data class RemoteEndpoint(
    private val address: String,
    private val port: Int,
    private val protocol: TransportProtocol
) {

    init {
        if (!Patterns.IP_ADDRESS.matcher(address).matches() && !Patterns.DOMAIN_NAME.matcher(address).matches()) {
            throw IllegalArgumentException("Invalid IP address/domain given")
        }

        // Both ends are inclusive, so 0 and 65535 are accepted while -1 and 65536 throw.
        if (port < 0 || port > 65535) {
            throw IllegalArgumentException("Invalid port given")
        }

        if (protocol == TransportProtocol.Adaptive) {
            throw IllegalArgumentException("Remote protocol cannot be adaptive")
        }
    }

    override fun toString(): String {
        // Output has three space-separated fields, address first, then port, then the protocol's
        // value.
        return "${address} ${port} ${protocol.value}"
    }
}
