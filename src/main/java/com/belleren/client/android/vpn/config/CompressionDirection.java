/*
 * Maps each compression direction choice to yes, asym or no, with DownlinkOnly giving asym.
 */
package com.belleren.client.android.vpn.config;

public enum CompressionDirection {
    Enabled("yes"),
    DownlinkOnly("asym"),
    Disabled("no");

    private final String value;

    CompressionDirection(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
