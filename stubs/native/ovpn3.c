/* Stand-in for the OpenVPN 3 core's native library (libovpn3.so), which OpenVpnClientThread
 * loads with System.loadLibrary. The core's work is done by the Java stand-in in stubs/ovpn3,
 * so this library holds no code; it exists so that the load succeeds. */
