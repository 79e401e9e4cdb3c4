/* Stand-in for the OpenVPN 3 core's Java API (net.openvpn.ovpn3), which no registry serves. No protocol:
 * see ClientAPI_OpenVPNClient for what it does. */
package net.openvpn.ovpn3;

/** One log line from the core. */
public class ClientAPI_LogInfo {
    private final String text;

    public ClientAPI_LogInfo(String text) { this.text = text; }

    public String getText() { return text; }
}
