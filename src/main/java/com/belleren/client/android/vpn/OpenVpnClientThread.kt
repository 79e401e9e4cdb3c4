/*
 * Connects the openvpn3 native client to the app's VPN service. run() hands the core the config
 * and credentials and then starts the connection, after which the core calls back into the
 * overrides in this class. Event callbacks become VpnState updates on the service, and log
 * callbacks go to Logcat with repeated lines thinned out. The tun_builder callbacks pass address,
 * route, DNS, MTU and session settings to the service's builder methods before asking it to
 * establish the interface. An instance can start only one connection.
 */
package com.belleren.client.android.vpn

import android.util.Log
import com.belleren.client.android.vpn.config.OpenVpnConfig
import com.belleren.client.android.vpn.config.OpenVpnCredentials
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import net.openvpn.ovpn3.ClientAPI_Event
import net.openvpn.ovpn3.ClientAPI_LogInfo
import net.openvpn.ovpn3.ClientAPI_OpenVPNClient
import net.openvpn.ovpn3.ClientAPI_Status
import net.openvpn.ovpn3.ClientAPI_StringVec

/**
 * A subclass for the openvpn3 core ClientAPI.
 * Takes care of invoking certain VpnService methods when needed.
 *
 * @property service The VPN service that handles modifying system VPN settings.
 * @property config The config used to setup the VPN connection.
 * @property creds The credentials used to setup the VPN connection.
 */
class OpenVpnClientThread(private val service: OpenVPNService,
                          private val config: OpenVpnConfig,
                          private val creds: OpenVpnCredentials) :
    ClientAPI_OpenVPNClient(),
    Runnable
{
    companion object
    {
        private const val TAG = "OpenVpnThread"
        
        // Runs when the class is first loaded, so the native library is loaded before any
        // inherited native method is called.
        init
        {
            System.loadLibrary("ovpn3")
        }
    }
    
    // These two fields hold the previous log text and how many times in a row it has arrived. Only
    // log() reads or writes them.
    private var lastLogText = ""
    private var repeatCount = 0.0f
    // Set by the first connect() and not reset anywhere in this class.
    private var connectInProgress = false
    
    override fun connect(): ClientAPI_Status
    {
        // Because the flag stays set, a second connect() on the same instance throws instead of
        // reaching the core.
        if (connectInProgress) throw Exception()
        connectInProgress = true
        return super.connect()
    }
    
    // Only the event name drives the state change, and it must match a VpnState constant exactly,
    // including case. The error and fatal flags are only logged here.
    override fun event(event: ClientAPI_Event?)
    {
        if (event != null)
        {
            Log.d(
                    TAG,
                    "Event: ${event.name}, error: ${event.error}, fatal: ${event.fatal}"
                 )
            // Change state in VpnService but catch
            // any errors if the core sends an unknown enum constant (i.e event).
            try
            {
                service.updateState(VpnState.valueOf(event.name))
            }
            catch (e: IllegalArgumentException)
            {
                Log.e(TAG, "Unknown event from openvpn3 core: ${event.name}")
            }
        }
        else
        {
            Log.w(TAG, "Null event received from openvpn3 core")
        }
    }
    
    override fun log(loginfo: ClientAPI_LogInfo?)
    {
        if (loginfo != null)
        {
            // A text differing from the last one is logged at debug level and resets the count to
            // 1. A repeat is counted and only summarised.
            if (lastLogText == loginfo.text)
            {
                repeatCount++
                val delta: Float = floor(log2(repeatCount))
                // The floor and ceiling of log2 are equal only when the count is a power of two,
                // and the count must also be above 2, so summaries appear at 4, 8, 16 and so on.
                // For example, the fifth identical message gives log2(5) ≈ 2.32, floor 2 and ceil
                // 3, so it stays silent. The eighth gives log2(8) = 3, which logs "repeated 8.0
                // times".
                if (delta == ceil(log2(repeatCount)) && repeatCount > 2F)
                {
                    Log.v(TAG, "Logs Omitted! (Last log message repeated $repeatCount times)")
                }
            }
            else
            {
                Log.d(TAG, "Log: ${loginfo.text}")
                lastLogText = loginfo.text
                repeatCount = 1.0f
            }
        }
    }
    
    // The steps must run in this order: evaluate the config, then provide credentials, then
    // connect. A failed step logs the core's message and ends run() without trying the later
    // steps.
    override fun run()
    {
        val eval = eval_config(config.toClientConfig())
        if (eval.error)
        {
            Log.e(TAG, "EvalConfig Error!\n" + eval.message)
            return
        }
        
        val credsStatus = provide_creds(creds.toCredentials())
        if (credsStatus.error)
        {
            Log.e(TAG, "Credentials Error!\n" + credsStatus.message)
            return
        }
        
        val connectStatus = connect()
        if (connectStatus.error)
        {
            Log.e(TAG, "Connect Status Error!")
            Log.e(TAG, connectStatus.message)
        }
    }
    
    // Passes the core's socket descriptor to the service's protect(). The remote and ipv6
    // arguments are not used.
    override fun socket_protect(socket: Int,
                                remote: String,
                                ipv6: Boolean): Boolean = this.service.protect(socket)
    
    // Returns false for a null address without calling the service. Gateway, ipv6 and net30 are
    // ignored, so only the address and prefix length reach the service.
    override fun tun_builder_add_address(address: String?,
                                         prefix_length: Int,
                                         gateway: String?,
                                         ipv6: Boolean,
                                         net30: Boolean): Boolean
    {
        return address?.let { this.service.builderAddAddress(address, prefix_length) } ?: false
    }
    
    // Like the route, search-domain and session-name callbacks, this returns false for a null
    // argument and otherwise returns the service's result.
    override fun tun_builder_add_dns_server(addr: String?, ipv6: Boolean): Boolean =
        addr?.let { this.service.builderAddDnsServer(it) } ?: false
    
    override fun tun_builder_add_route(address: String?,
                                       prefix_length: Int,
                                       metric: Int,
                                       ipv6: Boolean): Boolean =
        address?.let { this.service.builderAddRoute(it, prefix_length) } ?: false
    
    override fun tun_builder_add_search_domain(domain: String?): Boolean =
        domain?.let { this.service.builderAddSearchDomain(it) } ?: false

    // Returns whatever descriptor builderEstablish() gives back, for the core to use as the tunnel
    // interface.
    override fun tun_builder_establish(): Int = this.service.builderEstablish()

    // Defers to the base-class behaviour. The exclude-route, proxy and default-metric callbacks
    // below do the same.
    override fun tun_builder_add_proxy_bypass(bypassHost: String?): Boolean =
        super.tun_builder_add_proxy_bypass(bypassHost)

    override fun tun_builder_exclude_route(address: String?,
                                           prefix_length: Int,
                                           metric: Int,
                                           ipv6: Boolean): Boolean =
        super.tun_builder_exclude_route(address, prefix_length, metric, ipv6)
    
    // Does nothing here.
    override fun tun_builder_establish_lite()
    {
    }
    
    // The five IPv4 ranges are always returned. The six IPv6 ranges are added only when ipv6 is
    // true, so the list has 5 or 11 entries.
    override fun tun_builder_get_local_networks(ipv6: Boolean): ClientAPI_StringVec
    {
        val result = ClientAPI_StringVec()
        result.add("127.0.0.0/8")
        result.add("169.254.0.0/16")
        result.add("10.0.0.0/8")
        result.add("172.16.0.0/12")
        result.add("192.168.0.0/16")
        if (ipv6)
        {
            result.add("::1/128")
            result.add("fe80::/10")
            result.add("fc00::/7")
            result.add("::ffff:0:0/96") // IPv4-mapped
            result.add("2001:db8::/32")  // documentation
            result.add("2001:10::/28") // ORCHID
        }
        
        return result
    }
    
    override fun tun_builder_new(): Boolean
    {
        // The result of builderInit() is not checked, so the core is always told the builder was
        // created.
        this.service.builderInit()
        return true
    }

    // Always reports that the tunnel is not kept across reconnects.
    override fun tun_builder_persist(): Boolean = false

    // Default routes are added as prefix-length-0 routes. When ipv4 is false, ret stays true, so
    // with ipv6 true the "::"/0 route is still added.
    override fun tun_builder_reroute_gw(ipv4: Boolean, ipv6: Boolean, flags: Long): Boolean
    {
        var ret = true
        if (ipv4 && !this.service.builderAddRoute("0.0.0.0", 0))
        {
            ret = false
        }
        
        // The IPv6 default route is only added if the IPv4 one succeeded
        if (ipv6 && ret && !this.service.builderAddRoute("::", 0))
        {
            ret = false
        }
        
        return ret
    }

    // Echoes the request back to the core without passing it to the service.
    override fun tun_builder_set_block_ipv6(block: Boolean): Boolean = block

    // Accepts only layer 3; any other layer reports failure.
    override fun tun_builder_set_layer(layer: Int): Boolean = layer == 3
    
    override fun tun_builder_set_mtu(mtu: Int): Boolean = this.service.builderSetMtu(mtu)

    override fun tun_builder_set_proxy_auto_config_url(url: String?): Boolean =
        super.tun_builder_set_proxy_auto_config_url(url)

    override fun tun_builder_set_proxy_http(host: String?, port: Int): Boolean =
        super.tun_builder_set_proxy_http(host, port)

    override fun tun_builder_set_proxy_https(host: String?, port: Int): Boolean =
        super.tun_builder_set_proxy_https(host, port)

    // Accepted without passing the address to the service.
    override fun tun_builder_set_remote_address(address: String?, ipv6: Boolean): Boolean = true

    override fun tun_builder_set_route_metric_default(metric: Int): Boolean =
        super.tun_builder_set_route_metric_default(metric)

    override fun tun_builder_set_session_name(name: String?): Boolean =
        name?.let { this.service.builderSetSession(name) } ?: false
    
    // Teardown does nothing here.
    override fun tun_builder_teardown(disconnect: Boolean)
    {
    }
}
