package com.belleren.client.android.activities

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.belleren.client.android.vpn.OpenVPNService

/**
 * The VPN service cannot be started without explicitly calling android.net.VpnService.prepare() (and having
 * a result of RESULT_OK) at least once.
 * This Activity does just that.
 */
class VPNLauncher : Activity() {
	
	/**
	 * The transition is overridden after finish() so that no exit animation plays.
	 */
	private fun finishWithResult(result: Int) {
		setResult(result)
		finish()
		
		// make sure that transition animations are disabled when transitioning to the main app
		overridePendingTransition(0, 0)
	}
	
	private fun startVpnService() {
		val intent = Intent(this, OpenVPNService::class.java)
		// OpenVPNService receives this action string, so the two must match.
		intent.action = "uh-net.vpnservice.intent.LAUNCH"
		
		// From Android O, a service started from here must be started as a foreground service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent)
		} else {
			startService(intent)
		}
		
		finishWithResult(RESULT_OK)
	}
	
	/**
	 * Only a matching request code is handled. Any other result code leaves this activity open.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == VPN_PERMISSION_REQUEST_CODE) {
			
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "User has given VPN permissions")
				startVpnService()
			} else if (resultCode == RESULT_CANCELED) {
				Log.d(TAG, "User did not give VPN permissions")
				finishWithResult(RESULT_CANCELED)
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data)
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// prepare() returns null when permission is already granted, and otherwise an intent that
		// asks the user.
		val intent = VpnService.prepare(this)
		if (intent != null) {
			startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
		} else {
			Log.d(TAG, "User has previously given VPN permissions")
			startVpnService()
		}
	}
	
	companion object {
		private const val TAG = "VPNLauncher"
		
		/**
		 * This value is only checked in onActivityResult.
		 */
		private const val VPN_PERMISSION_REQUEST_CODE = 42
	}
}
