/* Stand-in for the OpenVPN 3 core's Java API (net.openvpn.ovpn3), which no registry serves. No protocol:
 * see ClientAPI_OpenVPNClient for what it does. */
package net.openvpn.ovpn3;

/** The configuration text and the override settings that the client gives the core. */
public class ClientAPI_Config {
    /**
     * Values live in these plain Java fields in this stub, whereas the real class is a SWIG
     * wrapper that keeps them in a native struct, so no native library has to be loaded here.
     */
    private String content = "";
    private boolean disableClientCert;
    private String guiVersion = "";
    private String serverOverride = "";
    private String portOverride = "";
    private String protoOverride = "";
    private String ipv6 = "";
    private boolean tunPersist;
    private boolean googleDnsFallback;
    private boolean synchronousDnsLookup;
    private String compressionMode = "";
    private String tlsVersionMinOverride = "";

    public String getContent() { return content; }
    public void setContent(String value) { content = value; }
    public boolean getDisableClientCert() { return disableClientCert; }
    public void setDisableClientCert(boolean value) { disableClientCert = value; }
    public String getGuiVersion() { return guiVersion; }
    public void setGuiVersion(String value) { guiVersion = value; }
    public String getServerOverride() { return serverOverride; }
    public void setServerOverride(String value) { serverOverride = value; }
    public String getPortOverride() { return portOverride; }
    public void setPortOverride(String value) { portOverride = value; }
    public String getProtoOverride() { return protoOverride; }
    public void setProtoOverride(String value) { protoOverride = value; }
    public String getIpv6() { return ipv6; }
    public void setIpv6(String value) { ipv6 = value; }
    public boolean getTunPersist() { return tunPersist; }
    public void setTunPersist(boolean value) { tunPersist = value; }
    public boolean getGoogleDnsFallback() { return googleDnsFallback; }
    public void setGoogleDnsFallback(boolean value) { googleDnsFallback = value; }
    public boolean getSynchronousDnsLookup() { return synchronousDnsLookup; }
    public void setSynchronousDnsLookup(boolean value) { synchronousDnsLookup = value; }
    public String getCompressionMode() { return compressionMode; }
    public void setCompressionMode(String value) { compressionMode = value; }
    public String getTlsVersionMinOverride() { return tlsVersionMinOverride; }
    public void setTlsVersionMinOverride(String value) { tlsVersionMinOverride = value; }
}
