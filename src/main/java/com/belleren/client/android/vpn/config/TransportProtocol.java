/*
 * Maps the UDP, TCP and Adaptive transport choices to the lowercase text udp, tcp and adaptive.
 */
package com.belleren.client.android.vpn.config;

public enum TransportProtocol {

    UDP("udp"),
    TCP("tcp"),
    Adaptive("adaptive");

    private final String value;

    TransportProtocol(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

}
