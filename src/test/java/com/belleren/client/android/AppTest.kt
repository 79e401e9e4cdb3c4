package com.belleren.client.android

import android.widget.TextView
import app.profile.EncryptedPreferences
import app.profile.ProfileManager
import com.belleren.client.android.activities.Main
import com.belleren.client.android.objects.Profile
import host.AndroidHost
import host.ApiServer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app on the host with the API server stand-in, as the start does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: AndroidHost

    val prefs get() = EncryptedPreferences.openPreferences(host.app)
    val main get() = host.activity as Main
    val profileManager get() = ProfileManager.getOrCreateInstance(host.app)

    @Before
    fun startHost() {
        ApiServer.start()
        host = AndroidHost()
    }

    /** Launches with the first-run compliance already accepted and the given tokens stored as profiles. */
    fun launch(vararg tokens: String) {
        prefs.edit().putInt("com.belleren.client.SharedPreferences.compliance_level", 1).commit()
        tokens.forEach { profileManager.saveProfile(Profile(it)) }
        host.launch()
    }

    fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /** Opens the sheet with [button] and waits for the sync that opening it starts. */
    fun openSheet(button: String) {
        var synced = false
        val listener = object : ProfileManager.Listener {
            override fun onProfilesChanged(profiles: Collection<Profile>) {
                synced = true
            }
        }
        profileManager.addListener(listener)
        host.tap(button)
        host.settleUntil { synced }
    }

    fun addProfile(code: String) {
        host.tap("button_manage_profiles")
        host.type("edit_text_otp_entry_editor", code)
        host.tap("button_add_profile")
    }
}
