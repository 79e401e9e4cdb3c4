/*
 * Refreshes version data via VersionHelper, starts Main in a fresh task and closes itself with no
 * transition animation. The companion launch builds the intent flags for that start and can start
 * any activity class.
 */
package com.belleren.client.android.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.profile.VersionHelper

class AppLauncher : AppCompatActivity() {
		
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		VersionHelper.updateVersions(this)
		launch(this, Main::class.java, true)
		
		// Make sure that transition animations are disabled when transitioning to the main app
		overridePendingTransition(0, 0)
		finish()
	}
	
	companion object {
		/**
		 * Flags accumulate: NEW_TASK is always set, which lets a non-activity Context start the
		 * activity. exitFirst adds CLEAR_TASK, isResume adds NO_HISTORY, and transition = false
		 * adds NO_ANIMATION. For example, launch(ctx, Main::class.java, true) gives NEW_TASK or
		 * CLEAR_TASK.
		 */
		fun launch(context: Context, cls: Class<*>, exitFirst: Boolean = false, isResume: Boolean = false, transition: Boolean = true) {
			val intent = Intent(context, cls)
			intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
			if (exitFirst) {
				intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TASK
			}
			if (isResume) {
				intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NO_HISTORY
			}
			if (!transition) {
				intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NO_ANIMATION
			}
			context.startActivity(intent)
		}
	}
}
