/*
 * Maps the client or server connection mode to its lowercase text through getValue.
 */
package com.belleren.client.android.vpn.config;

public enum ConnectionMode {
    Client("client"),
    Server("server");

    private final String value;

    ConnectionMode(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
