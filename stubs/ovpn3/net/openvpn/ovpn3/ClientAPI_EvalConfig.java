/* Stand-in for the OpenVPN 3 core's Java API (net.openvpn.ovpn3), which no registry serves. No protocol:
 * see ClientAPI_OpenVPNClient for what it does. */
package net.openvpn.ovpn3;

/** The outcome of eval_config(): an error, or the first remote the config names. */
public class ClientAPI_EvalConfig extends ClientAPI_Status {
    private final String remoteHost;
    private final String remotePort;
    private final String remoteProto;

    public ClientAPI_EvalConfig(boolean error, String message, String remoteHost, String remotePort, String remoteProto) {
        super(error, message);
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.remoteProto = remoteProto;
    }

    public String getRemoteHost() { return remoteHost; }
    public String getRemotePort() { return remotePort; }
    public String getRemoteProto() { return remoteProto; }
}
