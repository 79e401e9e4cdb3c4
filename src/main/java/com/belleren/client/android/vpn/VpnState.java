/*
 * Lists VPN connection states and events, each with a fatal flag that callers read through
 * getFatal.
 */
package com.belleren.client.android.vpn;

public enum VpnState {
    DISCONNECTING(false, false),
    WAITING_FOR_NETWORK(false, false),
    /**
     * Unlike its neighbours, this constant is marked fatal.
     */
    MISSING_INSTALLED_PROFILE(true,true),
    DISCONNECTED(false, false),

    CONNECTED(false, false),
    RECONNECTING(false, false),
    AUTH_PENDING(false, false),

    RESOLVE(false, false),
    WAIT(false, false),
    WAIT_PROXY(false, false),

    CONNECTING(false, false),
    GET_CONFIG(false, false),
    ASSIGN_IP(false, false),
    ADD_ROUTES(false, false),
    ECHO(false, false),
    INFO(false, false),
    WARN(false, false),
    PAUSE(false, false),
    RESUME(false, false),
    RELAY(false, false),
    COMPRESSION_ENABLED(false, false),
    UNSUPPORTED_FEATURE(false, false),

    /**
     * These three pass true first but false for fatal, so getFatal returns false for them.
     */
    TRANSPORT_ERROR(true, false),
    TUN_ERROR(true, false),
    CLIENT_RESTART(true, false),

    /**
     * Every constant from here to the end of the list is fatal.
     */
    AUTH_FAILED(true, true),
    CERT_VERIFY_FAIL(true, true),
    TLS_VERSION_MIN(true, true),
    CLIENT_HALT(true, true),
    CLIENT_SETUP(true, true),
    TUN_HALT(true, true),
    CONNECTION_TIMEOUT(true, true),
    INACTIVE_TIMEOUT(true, true),
    DYNAMIC_CHALLENGE(true, true),
    PROXY_NEED_CREDS(true, true),
    PROXY_ERROR(true, true),
    TUN_SETUP_FAILED(true, true),
    TUN_IFACE_CREATE(true, true),
    TUN_IFACE_DISABLED(true, true),
    EPKI_ERROR(true, true),
    EPKI_INVALID_ALIAS(true, true),
    RELAY_ERROR(true, true);

    private final boolean fatal;

    // the error flag is accepted but not stored
    VpnState(boolean error, boolean fatal) {
        this.fatal = fatal;
    }

    /**
     * Returns true only for MISSING_INSTALLED_PROFILE and for AUTH_FAILED through RELAY_ERROR, so
     * RECONNECTING and TUN_ERROR, for example, both give false.
     */
    public final boolean getFatal() {
        return this.fatal;
    }
}
