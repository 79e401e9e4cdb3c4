/* Stand-in for the OpenVPN 3 core's Java API (net.openvpn.ovpn3), which no registry serves. No protocol:
 * see ClientAPI_OpenVPNClient for what it does. */
package net.openvpn.ovpn3;

/** The user name and password that the client gives the core. */
public class ClientAPI_ProvideCreds {
    private String username = "";
    private String password = "";
    private boolean cachePassword;
    private boolean replacePasswordWithSessionID;

    public String getUsername() { return username; }
    public void setUsername(String value) { username = value; }
    public String getPassword() { return password; }
    public void setPassword(String value) { password = value; }
    public boolean getCachePassword() { return cachePassword; }
    public void setCachePassword(boolean value) { cachePassword = value; }
    public boolean getReplacePasswordWithSessionID() { return replacePasswordWithSessionID; }
    public void setReplacePasswordWithSessionID(boolean value) { replacePasswordWithSessionID = value; }
}
