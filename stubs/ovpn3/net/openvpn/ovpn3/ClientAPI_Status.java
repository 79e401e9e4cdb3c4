/* Stand-in for the OpenVPN 3 core's Java API (net.openvpn.ovpn3), which no registry serves. No protocol:
 * see ClientAPI_OpenVPNClient for what it does. */
package net.openvpn.ovpn3;

/** The outcome of provide_creds() and connect(). */
public class ClientAPI_Status {
    private final boolean error;
    private final String message;

    public ClientAPI_Status(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean getError() { return error; }
    public String getMessage() { return message; }
}
