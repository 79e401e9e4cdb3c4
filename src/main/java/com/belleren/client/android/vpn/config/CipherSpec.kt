/*
 * Describes a cipher as algorithm, optional key size and block mode, and rejects at construction
 * any combination its Cipher does not allow. Its string form is the name written after the cipher
 * directive in OpenVpnConfig, and equality and hash cover all three fields.
 */
package com.belleren.client.android.vpn.config

class CipherSpec(
    private val cipher: Cipher,
    private val keySize: KeySize?,
    private val mode: BlockMode
) {
    /**
     * Throws IllegalArgumentException, so no invalid spec exists: CAMELLIA with GCM or SEED with
     * B128 both fail here.
     */
    init {
        if (!cipher.supportsKeySize(keySize)) {
            throw IllegalArgumentException("${cipher.getLabel()} does not support ${keySize?.getBits()}bits operation")
        }

        if (!cipher.supportsMode(mode)) {
            throw IllegalArgumentException("${cipher.getLabel()} does not support ${mode.getLabel()} cipher block mode")
        }
    }

    override fun toString(): String {
        return when {
            // Examples: AES, B256, GCM gives "AES-256-GCM"; SEED, no key size, CBC gives
            // "SEED-CBC".
            keySize == null -> "${cipher.getLabel()}-${mode.getLabel()}"
            else -> "${cipher.getLabel()}-${keySize.getBits()}-${mode.getLabel()}"
        }
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is CipherSpec -> {
                cipher == other.cipher &&
                        keySize == other.keySize &&
                        mode == other.mode
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = cipher.hashCode()
        // A null key size hashes as 0, matching equals, which treats two null sizes as equal.
        result = 31 * result + (keySize?.hashCode() ?: 0)
        result = 31 * result + mode.hashCode()
        return result
    }

    /**
     * Each constant sets its own rules: AES needs a key size and takes every mode, CAMELLIA needs
     * a key size and takes every mode but GCM, SEED takes no key size and only CBC, CFB or OFB.
     */
    enum class Cipher(private val label: String) {
        AES("AES") {
            override fun supportsKeySize(keySize: KeySize?): Boolean {
                return keySize != null
            }

            override fun supportsMode(mode: BlockMode): Boolean {
                return true
            }
        },
        CAMELLIA("CAMELLIA") {
            override fun supportsKeySize(keySize: KeySize?): Boolean {
                return keySize != null
            }

            override fun supportsMode(mode: BlockMode): Boolean {
                return mode != BlockMode.GCM
            }
        },
        SEED("SEED") {
            override fun supportsKeySize(keySize: KeySize?): Boolean {
                return keySize == null
            }

            override fun supportsMode(mode: BlockMode): Boolean {
                return mode in setOf(BlockMode.CBC, BlockMode.CFB, BlockMode.OFB)
            }
        };

        fun getLabel(): String = label
        abstract fun supportsKeySize(keySize: KeySize?): Boolean
        abstract fun supportsMode(mode: BlockMode): Boolean
    }

    enum class KeySize(private val bits: Int) {
        B128(128),
        B192(192),
        B256(256);

        fun getBits(): Int = bits
    }

    enum class BlockMode(private val label: String) {
        CBC("CBC"),
        CFB("CFB"),
        CFB1("CFB1"),
        CFB8("CFB8"),
        GCM("GCM"),
        OFB("OFB");

        fun getLabel(): String = label
    }
}
