/* Stand-in for the OpenVPN 3 core's Java API (net.openvpn.ovpn3), which no registry serves. No protocol:
 * it keeps the config and credentials it is given and, on connect(), drives the client's tun-builder,
 * event() and log() callbacks as the core does, then blocks until stop(). */
package net.openvpn.ovpn3;

/** The client side of the core: subclasses override the callbacks, the core calls them. */
public class ClientAPI_OpenVPNClient {
    private static final String TUN_ADDRESS = "10.8.0.2";
    private static final String TUN_GATEWAY = "10.8.0.1";

    private final Object lock = new Object();
    private ClientAPI_EvalConfig evaluated;
    private ClientAPI_ProvideCreds creds;
    private boolean stopped;
    private boolean reconnectPending;
    private int reconnectDelaySeconds;

    /** Accepts a config that names a remote ("remote host [port [proto]]"), refuses any other. */
    public ClientAPI_EvalConfig eval_config(ClientAPI_Config config) {
        // Only "remote" lines are read here, and the first one wins; every other directive is
        // ignored, whereas the real core parses and checks the whole profile.
        for (String line : config.getContent().split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 2 && words[0].equals("remote")) {
                evaluated = new ClientAPI_EvalConfig(false, "", words[1],
                        words.length > 2 ? words[2] : "1194", words.length > 3 ? words[3] : "udp");
                return evaluated;
            }
        }
        evaluated = null;
        return new ClientAPI_EvalConfig(true, "ERR_PROFILE_NO_REMOTE: the config names no remote", "", "", "");
    }

    /** Keeps the credentials; a user name or password that is empty is refused. */
    public ClientAPI_Status provide_creds(ClientAPI_ProvideCreds creds) {
        if (creds.getUsername().isEmpty() || creds.getPassword().isEmpty()) {
            return new ClientAPI_Status(true, "ERR_CREDS: user name and password are required");
        }
        this.creds = creds;
        return new ClientAPI_Status(false, "");
    }

    /** Sets up the session through the callbacks, then blocks until stop(), serving reconnects. */
    public ClientAPI_Status connect() {
        if (evaluated == null || creds == null) {
            return new ClientAPI_Status(true, "connect needs an evaluated config and credentials");
        }
        synchronized (lock) {
            if (!stopped && !startSession()) {
                return new ClientAPI_Status(true, "tun setup failed");
            }
            try {
                while (!stopped) {
                    if (reconnectPending) {
                        reconnectPending = false;
                        event("RECONNECTING", "", false, false);
                        long until = System.currentTimeMillis() + reconnectDelaySeconds * 1000L;
                        for (long left = reconnectDelaySeconds * 1000L; !stopped && left > 0; left = until - System.currentTimeMillis()) {
                            lock.wait(left);
                        }
                        if (stopped) break;
                        tun_builder_teardown(false);
                        if (!startSession()) {
                            return new ClientAPI_Status(true, "tun setup failed");
                        }
                    } else {
                        lock.wait();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            tun_builder_teardown(true);
            event("DISCONNECTED", "", false, false);
            return new ClientAPI_Status(false, "");
        }
    }

    /**
     * No socket is opened and socket_protect is never called in this stub, unlike the real core,
     * which asks the client to protect its transport socket before it connects.
     */
    private boolean startSession() {
        String host = evaluated.getRemoteHost();
        log(new ClientAPI_LogInfo("Contacting " + host + ":" + evaluated.getRemotePort() + " via " + evaluated.getRemoteProto()));
        event("RESOLVE", host, false, false);
        event("WAIT", "", false, false);
        event("CONNECTING", "", false, false);
        log(new ClientAPI_LogInfo("Session user " + creds.getUsername()));
        event("GET_CONFIG", "", false, false);
        // The address, gateway, DNS server and MTU of 1500 are fixed in this stub; the real core
        // takes them from the options that the server pushes.
        event("ASSIGN_IP", TUN_ADDRESS, false, false);
        boolean built = tun_builder_new()
                && tun_builder_set_layer(3)
                && tun_builder_set_remote_address(host, false)
                && tun_builder_add_address(TUN_ADDRESS, 24, TUN_GATEWAY, false, false)
                && tun_builder_reroute_gw(true, false, 0)
                && tun_builder_add_dns_server(TUN_GATEWAY, false)
                && tun_builder_set_mtu(1500)
                && tun_builder_set_session_name(host)
                && tun_builder_establish() >= 0;
        if (!built) {
            event("TUN_SETUP_FAILED", "tun builder refused the session", true, true);
            return false;
        }
        event("CONNECTED", host, false, false);
        return true;
    }

    private void event(String name, String info, boolean error, boolean fatal) {
        event(new ClientAPI_Event(name, info, error, fatal));
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
    }

    public void pause(String reason) {
        event("PAUSE", reason, false, false);
    }

    public void resume() {
        event("RESUME", "", false, false);
    }

    public void reconnect(int seconds) {
        synchronized (lock) {
            reconnectPending = true;
            reconnectDelaySeconds = seconds;
            lock.notifyAll();
        }
    }

    // Callbacks: the core calls these; the client overrides them.
    public void event(ClientAPI_Event event) { }
    public void log(ClientAPI_LogInfo info) { }
    public boolean socket_protect(int socket, String remote, boolean ipv6) { return false; }
    public boolean tun_builder_new() { return false; }
    public boolean tun_builder_set_layer(int layer) { return false; }
    public boolean tun_builder_set_remote_address(String address, boolean ipv6) { return false; }
    public boolean tun_builder_add_address(String address, int prefixLength, String gateway, boolean ipv6, boolean net30) { return false; }
    public boolean tun_builder_set_route_metric_default(int metric) { return false; }
    public boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags) { return false; }
    public boolean tun_builder_add_route(String address, int prefixLength, int metric, boolean ipv6) { return false; }
    public boolean tun_builder_exclude_route(String address, int prefixLength, int metric, boolean ipv6) { return false; }
    public boolean tun_builder_add_dns_server(String address, boolean ipv6) { return false; }
    public boolean tun_builder_add_search_domain(String domain) { return false; }
    public boolean tun_builder_set_mtu(int mtu) { return false; }
    public boolean tun_builder_set_session_name(String name) { return false; }
    public boolean tun_builder_add_proxy_bypass(String bypassHost) { return false; }
    public boolean tun_builder_set_proxy_auto_config_url(String url) { return false; }
    public boolean tun_builder_set_proxy_http(String host, int port) { return false; }
    public boolean tun_builder_set_proxy_https(String host, int port) { return false; }
    public boolean tun_builder_set_block_ipv6(boolean block) { return false; }
    public int tun_builder_establish() { return -1; }
    public boolean tun_builder_persist() { return false; }
    public ClientAPI_StringVec tun_builder_get_local_networks(boolean ipv6) { return new ClientAPI_StringVec(); }
    public void tun_builder_establish_lite() { }
    public void tun_builder_teardown(boolean disconnect) { }
}
