/*
 * Holds a GUI identifier and version and prints them joined by one space, e.g. "x" and "1.2" give
 * "x 1.2"; equality and hash use both fields.
 */
package com.belleren.client.android.vpn.config

class ClientGuiInfo(
    private val guiIdentifier: String,
    private val guiVersion: String
) {
    override fun toString(): String {
        return "$guiIdentifier $guiVersion"
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is ClientGuiInfo -> {
                guiIdentifier == other.guiIdentifier && guiVersion == other.guiVersion
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = guiIdentifier.hashCode()
        result = 31 * result + guiVersion.hashCode()
        return result
    }
}
