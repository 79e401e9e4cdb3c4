/*
 * Names a minimum TLS version option, and getValue returns its text, such as tls_1_2 for Min12.
 */
package com.belleren.client.android.vpn.config;

public enum TlsMinVersion {

    Disabled("disabled"),
    Default("default"),
    Min10("tls_1_0"),
    Min11("tls_1_1"),
    Min12("tls_1_2"),
    Min13("tls_1_3");

    private final String value;

    TlsMinVersion(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

}
