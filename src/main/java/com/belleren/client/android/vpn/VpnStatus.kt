/*
 * Maps each connection state to a fixed integer code and back; fromCode returns UNKNOWN for any
 * code not listed.
 */
package com.belleren.client.android.vpn

enum class VpnStatus(private val code: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    WAITING_FOR_NETWORK(3),
    RECONNECTING(4),
    DISCONNECTING(5),
    UNKNOWN(6);

    fun getCode(): Int = code

    companion object {
        fun fromCode(code: Int): VpnStatus = values().find { it.getCode() == code } ?: UNKNOWN
    }
}
