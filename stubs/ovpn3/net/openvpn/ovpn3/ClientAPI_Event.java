/* Stand-in for the OpenVPN 3 core's Java API (net.openvpn.ovpn3), which no registry serves. No protocol:
 * see ClientAPI_OpenVPNClient for what it does. */
package net.openvpn.ovpn3;

/** An event that the core reports to the client through event(). */
public class ClientAPI_Event {
    private final String name;
    private final String info;
    private final boolean error;
    private final boolean fatal;

    public ClientAPI_Event(String name, String info, boolean error, boolean fatal) {
        this.name = name;
        this.info = info;
        this.error = error;
        this.fatal = fatal;
    }

    public String getName() { return name; }
    public String getInfo() { return info; }
    public boolean getError() { return error; }
    public boolean getFatal() { return fatal; }
}
