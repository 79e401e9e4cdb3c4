/*
 * Maps each compression algorithm choice to the text that getValue returns, for example LZ4v2 to
 * lz4-v2.
 */
package com.belleren.client.android.vpn.config;

public enum CompressionAlgorithm {
    Any(""),
    LZO("lzo"),
    LZ4("lz4"),
    LZ4v2("lz4-v2");

    private final String value;

    CompressionAlgorithm(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
