/*
 * Turns typed settings into an OpenVPN 3 client configuration. toClientConfig writes a fixed block
 * of client directives, then one line per remote and per present optional setting, and puts the
 * joined text into a ClientAPI_Config taken from the overrides or made fresh. Equality, hash and
 * toString cover all nine fields.
 */
package com.belleren.client.android.vpn.config

import net.openvpn.ovpn3.ClientAPI_Config

class OpenVpnConfig(
    private val remotes: List<RemoteEndpoint>,
    private val compression: CompressionAlgorithm?,
    private val cipher: CipherSpec?,
    private val auth: String?,
    private val remoteCertType: ConnectionMode?,
    private val certAuthority: String?,
    private val tlsCryptKey: String?,
    private val uhXorKey: String?,
    private val overrides: OpenVPNOverrides?,
) {
    fun toClientConfig(): ClientAPI_Config {
        val lines = mutableListOf<String>()

        // These six directives are written for every config, whatever the optional fields hold.
        lines.add("client")
        lines.add("dev tun")
        lines.add("auth-user-pass")
        lines.add("reneg-sec 3600")
        lines.add("hand-window 60")
        lines.add("tran-window 900")

        // Each remote becomes its own line in list order, using the endpoint's string form.
        remotes.forEach { lines.add("remote $it") }

        compression?.let { lines.add("compress ${it.getValue()}") }
        cipher?.let { lines.add("cipher $it") }
        auth?.let { lines.add("auth $it") }
        remoteCertType?.let { lines.add("remote-cert-tls ${it.getValue()}") }
        // Inline blocks keep their own line breaks inside one list entry, so the opening and
        // closing tags stay on separate lines.
        certAuthority?.let { lines.add("<ca>\n${it}\n</ca>") }
        tlsCryptKey?.let { lines.add("<tls-crypt>\n${it}\n</tls-crypt>") }
        uhXorKey?.let { lines.add("uh-xor $it") }

        // The overrides' config is the base when present; both paths end with client certificates
        // disabled, since the apply below sets it again.
        val config = overrides?.toClientConfig() ?: ClientAPI_Config().apply {
            disableClientCert = true
        }

        return config.apply {
            disableClientCert = true
            // Empty entries are dropped and the header comment comes first; with one remote and a
            // cipher, content is the header, six fixed lines, the remote and the cipher line.
            content = lines
                .asSequence()
                .filter { it.isNotEmpty() }
                .joinToString(separator = "\n", prefix = "# UH VPN Config for OpenVPN 3\n")
        }
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is OpenVpnConfig -> {
                remotes == other.remotes &&
                        compression == other.compression &&
                        cipher == other.cipher &&
                        auth == other.auth &&
                        remoteCertType == other.remoteCertType &&
                        certAuthority == other.certAuthority &&
                        tlsCryptKey == other.tlsCryptKey &&
                        uhXorKey == other.uhXorKey &&
                        overrides == other.overrides
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = remotes.hashCode()
        result = 31 * result + (compression?.hashCode() ?: 0)
        result = 31 * result + (cipher?.hashCode() ?: 0)
        result = 31 * result + (auth?.hashCode() ?: 0)
        result = 31 * result + (remoteCertType?.hashCode() ?: 0)
        result = 31 * result + (certAuthority?.hashCode() ?: 0)
        result = 31 * result + (tlsCryptKey?.hashCode() ?: 0)
        result = 31 * result + (uhXorKey?.hashCode() ?: 0)
        result = 31 * result + (overrides?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OpenVPNConfig(remotes=$remotes, compressionAlg=$compression, cipher=$cipher, " +
                "auth=$auth, remoteTlsCert=$remoteCertType, certAuth=$certAuthority, " +
                "tlsCryptKey=$tlsCryptKey, uhXOR=$uhXorKey, overrides=$overrides)"
    }
}
