/* Stand-in for the OpenVPN 3 core's Java API (net.openvpn.ovpn3), which no registry serves. No protocol:
 * see ClientAPI_OpenVPNClient for what it does. */
package net.openvpn.ovpn3;

import java.util.ArrayList;

/** A list of strings handed between the client and the core. */
public class ClientAPI_StringVec extends ArrayList<String> {
}
