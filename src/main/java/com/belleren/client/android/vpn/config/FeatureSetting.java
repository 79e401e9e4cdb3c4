/*
 * Three-way feature setting whose getValue text is yes, no or default.
 */
package com.belleren.client.android.vpn.config;

public enum FeatureSetting {
    Enabled("yes"),
    Disabled("no"),
    Default("default");

    private final String value;

    FeatureSetting(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
