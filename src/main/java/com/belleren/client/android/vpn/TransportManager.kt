/*
 * Tracks which internet-capable networks are up on ethernet, Wi-Fi and cellular, keeps the
 * highest-ranked transport that still has one, and tells a subclass when the VPN should start,
 * move to another network or stop. Android's network callback drives everything: onAvailable and
 * onLost update the per-transport sets through evaluateNetwork and removeNetworkAndReselect, and
 * their return values pick whether a switch is reported. The callback's idle and validationPending
 * flags decide which of the three abstract hooks fires, so availability and loss alternate.
 * startMonitoring must run before any event arrives, and stopMonitoring ends them.
 */
package com.belleren.client.android.vpn

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

abstract class TransportManager(context: Context) {

    private val connectivityManager = context.getSystemService(
        Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager
    private val callback = ConnectivityCallback()
    /**
     * Ranking follows the platform constants' values, ETHERNET (3) above WIFI (1) above CELLULAR
     * (0); -1 means no transport holds a network.
     */
    private var currentTransport: Int = -1
    /**
     * Network ids, taken from Network.hashCode, grouped by transport; the keys are fixed and only
     * the sets change.
     */
    private val transports: Map<Int, MutableSet<Int>> = mapOf(
        NetworkCapabilities.TRANSPORT_ETHERNET to mutableSetOf(),
        NetworkCapabilities.TRANSPORT_WIFI to mutableSetOf(),
        NetworkCapabilities.TRANSPORT_CELLULAR to mutableSetOf(),
    )

    abstract fun onNetworkSwitch()
    abstract fun onNetworkAvailable()
    abstract fun onNetworkLost()

    @SuppressLint("ObsoleteSdkInt")
    fun isNetworkConnected(): Boolean {
        // Before API 23 activeNetwork does not exist, so the older NetworkInfo connected flag is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo?.isConnected ?: false
        } else {
            // Connected only when a default network exists and reports the internet capability;
            // unknown capabilities give false.
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        }
    }

    fun startMonitoring() {
        // Only networks with internet on one of the three tracked transports reach the callback.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        connectivityManager.registerNetworkCallback(request, callback)
    }

    fun stopMonitoring() {
        connectivityManager.unregisterNetworkCallback(callback)
    }

    private fun evaluateNetwork(network: Network): Boolean {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        if (capabilities == null) {
            Log.w(TAG, "Network ${network.hashCode()} has unknown capabilities! Ignoring...")
            return false
        }

        // Snapshot taken before adding so the result can tell whether the set behind the chosen
        // transport changed; with no transport yet, -1 maps to an empty set.
        val prevTransport = currentTransport
        val prevDevices = transports[prevTransport]?.toSet() ?: setOf()

        // Short-circuit order files the network under only the first transport it carries:
        // ethernet, then Wi-Fi, then cellular.
        if (addTransportIfSupported(NetworkCapabilities.TRANSPORT_ETHERNET, network.hashCode(), capabilities) ||
            addTransportIfSupported(NetworkCapabilities.TRANSPORT_WIFI, network.hashCode(), capabilities) ||
            addTransportIfSupported(NetworkCapabilities.TRANSPORT_CELLULAR, network.hashCode(), capabilities)) {

            // Example: on WIFI with {A}, ethernet network B arrives, current becomes 3, {A}
            // differs from {B}, so true; a second cellular network leaves current at 1 with {A}
            // unchanged, so false.
            return (currentTransport != -1) &&
                    (currentTransport >= prevTransport) &&
                    (prevDevices != transports[currentTransport])
        }

        return false
    }

    private fun addTransportIfSupported(
        transport: Int,
        networkId: Int,
        capabilities: NetworkCapabilities
    ): Boolean {
        // A duplicate id still returns true and still raises currentTransport, so a repeated
        // onAvailable counts as a match but changes no set.
        if (capabilities.hasTransport(transport)) {
            val transportSet = transports[transport]
            if (transportSet?.add(networkId) == true) {
                Log.v(TAG, "Adding ${nameOf(transport)} device")

            } else {
                Log.v(TAG, "Ignoring previously added ${nameOf(transport)} device")
            }

            // max keeps the better transport: on WIFI (1), a cellular (0) network leaves it at 1.
            currentTransport = max(currentTransport, transport)
            return true
        }

        return false
    }

    /**
     * Transports the network carries, in ethernet, Wi-Fi, cellular order, since setOf keeps
     * insertion order; empty when capabilities are unknown.
     */
    private fun listTransports(network: Network): List<Int> {
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return listOf()
        val priority = setOf(
            NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR,
        )

        return priority.filter {
            capabilities.hasTransport(it)
        }
    }

    private fun removeNetworkAndReselect(network: Network): Boolean {
        val prevTransport = currentTransport
        val prevDevices = transports[prevTransport]?.toSet() ?: setOf()

        val removed = (removeTransport(
            NetworkCapabilities.TRANSPORT_ETHERNET,
            network.hashCode()
        ) || removeTransport(
            NetworkCapabilities.TRANSPORT_WIFI,
            network.hashCode()
        ) || removeTransport(
            NetworkCapabilities.TRANSPORT_CELLULAR,
            network.hashCode()
        ))

        // Recomputed from the sets rather than by max, because the removed network may have been
        // the last one on the current transport.
        currentTransport = if (transports[NetworkCapabilities.TRANSPORT_ETHERNET]?.isNotEmpty() == true) {
            NetworkCapabilities.TRANSPORT_ETHERNET
        } else if (transports[NetworkCapabilities.TRANSPORT_WIFI]?.isNotEmpty() == true) {
            NetworkCapabilities.TRANSPORT_WIFI
        } else if (transports[NetworkCapabilities.TRANSPORT_CELLULAR]?.isNotEmpty() == true) {
            NetworkCapabilities.TRANSPORT_CELLULAR
        } else {
            -1
        }

        // Example: on ETHERNET {E} with Wi-Fi {W}, losing E selects WIFI, 1 <= 3 and {E} differs
        // from {W}, so true; losing W instead keeps ETHERNET with {E} unchanged, so false.
        return removed &&
                (currentTransport != -1) &&
                (currentTransport <= prevTransport) &&
                (prevDevices != transports[currentTransport])
    }

    private fun removeTransport(transport: Int, networkId: Int): Boolean {
        val transportSet = transports[transport]
        if (transportSet?.remove(networkId) == true) {
            Log.v(TAG, "Removing ${nameOf(transport)} device")
            return true
        }

        return false
    }

    fun getCurrentTransport(): Int {
        return currentTransport
    }

    fun hasBackupTransport(): Boolean {
        // True when a lower-ranked transport also holds a network: Wi-Fi behind ethernet, or
        // cellular behind Wi-Fi or ethernet.
        return (currentTransport > NetworkCapabilities.TRANSPORT_WIFI && (transports[NetworkCapabilities.TRANSPORT_WIFI]?.size
            ?: 0) > 0)
                ||
                (currentTransport > NetworkCapabilities.TRANSPORT_CELLULAR && (transports[NetworkCapabilities.TRANSPORT_CELLULAR]?.size
                    ?: 0) > 0)
    }

    /**
     * idle is true until onNetworkAvailable fires and again after onNetworkLost; validationPending
     * marks that the current network failed a check and has not yet passed again.
     */
    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        private var validationPending = false
        private var idle = true

        override fun onAvailable(network: Network) {
            Log.v(TAG, "NetworkCallback: ~onAvailable ${network.hashCode()}")

            // Recorded before any probe, so the sets are current even when an early return
            // follows.
            val shouldSwitch = evaluateNetwork(network)

            // Below API 23 there is no captive-portal capability, so a blocking HTTP probe of the
            // new network is used instead; if it settles the state, nothing else fires.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && probeConnectivity(network)) {
                return
            }

            // The first network after idle reports availability instead of a switch.
            if (handleAvailable()) {
                return
            }

            if (shouldSwitch) {
                onNetworkSwitch()
            }
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            Log.v(TAG, "NetworkCallback: ~onCapabilitiesChanged ${network.hashCode()}")

            // A captive-portal flag appearing or clearing on the current network is settled by
            // handleValidation; otherwise the default network's state picks availability or loss.
            if (checkCapabilities(network, capabilities)) {
                return
            }

            if (isNetworkConnected()) {
                handleAvailable()
            } else {
                handleLost(false)
            }
        }

        override fun onLost(network: Network) {
            Log.v(TAG, "NetworkCallback: ~onLost ${network.hashCode()}")

            // With nothing left, loss fires only if availability had been reported; a remaining
            // transport with different networks fires a switch.
            val shouldSwitch = removeNetworkAndReselect(network)
            if (currentTransport == -1) {
                handleLost(false)
            } else if (shouldSwitch) {
                onNetworkSwitch()
            }
        }

        private fun probeConnectivity(network: Network): Boolean {
            val connection = network.openConnection(URL(GOOGLE_204)) as HttpURLConnection
            // Redirects are not followed, so a portal's redirect shows up as its own status code.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = TEST_PROBE_TIMEOUT
            connection.readTimeout = TEST_PROBE_TIMEOUT
            connection.useCaches = false

            val wentOffline = try {
                // Opening the stream sends the probe request
                connection.inputStream
                Log.d(TAG, "response: ${connection.responseCode}")
                // Only 204 No Content counts as online; any other code means offline.
                connection.responseCode != HttpURLConnection.HTTP_NO_CONTENT
            } catch (e: IOException) {
                // No reply in time, or an error reply, counts as offline as well.
                true
            } finally {
                connection.disconnect()
            }

            return handleValidation(network, wentOffline)
        }

        private fun checkCapabilities(network: Network, capabilities: NetworkCapabilities): Boolean {
            return handleValidation(network, capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL))
        }

        /**
         * Acts only when the network carries the current transport; true tells the caller the
         * event is handled and it must stop.
         */
        private fun handleValidation(network: Network, wentOffline: Boolean): Boolean {
            if (listTransports(network).contains(currentTransport)) {
                if (wentOffline) {
                    validationPending = true
                    // With a backup transport still up, no loss is reported and the caller goes
                    // on.
                    if (!hasBackupTransport()) {
                        return handleLost(true)
                    }
                } else if (validationPending) {
                    // Once the check passes, idle means a loss was reported, so availability
                    // fires; otherwise the recovery is reported as a switch.
                    if (idle) {
                        handleAvailable()
                    } else {
                        onNetworkSwitch()
                    }

                    validationPending = false
                    return true
                }
            }

            return false
        }

        /**
         * Fires onNetworkAvailable once per idle period; false when it was already reported.
         */
        private fun handleAvailable(): Boolean {
            if (idle) {
                onNetworkAvailable()
                idle = false
                return true
            }

            return false
        }

        private fun handleLost(wentOffline: Boolean): Boolean {
            // wentOffline forces the loss hook even while idle, so a failed check is reported
            // again.
            if (!idle || wentOffline) {
                onNetworkLost()
                idle = true
                return true
            }

            return false
        }
    }

    companion object {
        private const val TAG = "TransportManager"
        private const val GOOGLE_204 = "http://clients3.google.com/generate_204"
        private const val TEST_PROBE_TIMEOUT = 10_000

        /**
         * Readable transport name for log lines; any other value gives "UNKNOWN".
         */
        fun nameOf(transport: Int): String {
            return when (transport) {
                NetworkCapabilities.TRANSPORT_CELLULAR -> "CELLULAR"
                NetworkCapabilities.TRANSPORT_ETHERNET -> "ETHERNET"
                NetworkCapabilities.TRANSPORT_WIFI -> "WIFI"
                else -> "UNKNOWN"
            }
        }
    }
}
