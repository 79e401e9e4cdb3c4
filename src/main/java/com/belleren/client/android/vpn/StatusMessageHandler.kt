package com.belleren.client.android.vpn

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

/**
 * Handles messages received from an [OpenVPNService].
 *
 * These will include things such as the VPN connection status.
 */
abstract class StatusMessageHandler : Handler(Looper.getMainLooper())
{
    /**
     * Runs on the main looper, so onStatusChanged is always called on the main thread. Only what
     * == 1 is handled, with the status code in arg1. Other codes are just logged.
     */
    override fun handleMessage(msg: Message)
    {
        when (msg.what)
        {
            // Status update
            1 ->
            {
                onStatusChanged(VpnStatus.fromCode(msg.arg1))
            }
            
            else -> Log.e(TAG, "Unknown message what received (${msg.what}).")
        }
    }
    
    /**
     * Called on status updates, i.e received a status message from the service.
     *
     * @param status The received status.
     */
    abstract fun onStatusChanged(status: VpnStatus)
    
    companion object
    {
        private const val TAG = "OpenVPNServiceHandler"
    }
}
