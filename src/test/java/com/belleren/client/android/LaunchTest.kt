/*
 * Drives app start-up through the shared AppTest host: upgrading the stored profile data, the
 * first-run compliance dialog, and what reaches the Main screen. Each test either seeds the
 * encrypted preferences and then calls launch(), which pre-accepts compliance, or calls
 * host.launch() directly to see the dialog. The stored data is then read back under the same
 * preference keys that the app uses. The version record under versionsKey shows which migrations
 * have completed.
 */
package com.belleren.client.android

import android.app.AlertDialog
import android.app.Instrumentation
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.belleren.client.android.activities.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LaunchTest : AppTest() {
    /**
     * It holds a JSON map from component name to the version its stored data was last migrated to.
     */
    private val versionsKey = "com.belleren.client.VersionHelper.storedVersions"
    private val configsKey = "com.belleren.client.SharedPreferences.configs"
    private val selectionKey = "com.belleren.client.SharedPreferences.selection"

    @Test
    fun launchRunsMigrationsAndOpensMainWithNoProfilesPrompt() {
        // With no tokens this starts from an empty store, so every migration runs on nothing and
        // must still record its version.
        launch()
        assertTrue(host.activity is Main)
        assertEquals("Add a profile to get started", text(R.id.text_view_group_server))
        assertEquals("Welcome", text(R.id.text_view_vpn_status))
        assertFalse(main.findViewById<View>(R.id.button_connect).isEnabled)
        // Both components are recorded, which means both migrations finished.
        assertEquals("""{"ProfileManager":"2.0.5","ProfileStorage":"2.0.5"}""", prefs.getString(versionsKey, null))
    }

    @Test
    fun firstRunComplianceIsStoredOnAcceptAndNotShownAgain() {
        // Calling host.launch() directly skips the compliance preference that launch() would set,
        // so the dialog has to appear.
        host.launch()
        assertTrue(host.texts().contains("Before You Connect"))
        host.rotate()
        // single() fails if rotating left the dialog duplicated or lost it.
        val dialog = host.dialogs().single()
        assertTrue(host.texts().contains("Before You Connect"))
        assertTrue(host.texts().any { it.contains("Press Accept to continue.") })
        assertFalse(shadowOf(dialog).isCancelable)
        // android.R.id.button1 is the positive button of an AlertDialog, which here is Accept.
        dialog.window!!.decorView.findViewById<View>(android.R.id.button1).performClick()
        host.settle()
        assertEquals(1, prefs.getInt("com.belleren.client.SharedPreferences.compliance_level", 0))
        host.close()
        // The second launch reads the stored level and must open no dialog at all.
        host.launch()
        assertTrue(host.dialogs().isEmpty())
    }

    @Test
    fun afterTheProcessDiedTheRestoredScreenShowsTheFirstRunDialogWhole() {
        host.launch()
        val saved = Bundle()
        // The state is saved as the system would save it before ending the process, and Main is
        // then rebuilt from that Bundle, so the dialog has to be restored from saved state.
        Instrumentation().callActivityOnSaveInstanceState(main, saved)
        host.close()
        Robolectric.buildActivity(Main::class.java).setup(saved)
        host.settle()
        assertTrue(host.texts().contains("Before You Connect"))
        host.dialogs().single().window!!.decorView.findViewById<View>(android.R.id.button1).performClick()
        host.settle()
        assertEquals(1, prefs.getInt("com.belleren.client.SharedPreferences.compliance_level", 0))
    }

    @Test
    fun legacyProfilesKeepOnlyTokensAndLegacySelectionIsConverted() {
        // Legacy data is keyed by token, with other fields beside each token, and the selection
        // refers to a profile through its group, person and device ids.
        prefs.edit().putString(configsKey, """{"tok-alice-tablet":{"org":"o1"},"tok-bob-laptop":{"org":"o2"}}""")
            .putString(selectionKey, """{"profile":{"org":"g-acme","identity":"p-bob","profile":"d-bob-laptop"}}""")
            .commit()
        launch()
        // The selected person's name appearing shows that the legacy selection was matched to a
        // profile once the sync filled it in.
        host.settleUntil { text(R.id.text_view_person) == "Bob Jones" }
        assertEquals(listOf("tok-alice-tablet", "tok-bob-laptop"), profileManager.profiles.map { it.token })
    }

    @Test
    fun unreadableLegacySelectionIsDropped() {
        // A selection that isn't JSON must not stop the launch; the app starts as if nothing were
        // selected.
        prefs.edit().putString(selectionKey, "garbage").commit()
        launch()
        assertTrue(host.activity is Main)
        assertEquals("Add a profile to get started", text(R.id.text_view_group_server))
    }

    @Test
    fun storesFromVersion202OnAreLeftAsTheyAre() {
        // This store is already recorded at 2.0.2 and its configs are in the newer shape, so its
        // "revoked" flag must survive the launch untouched.
        prefs.edit().putString(versionsKey, """{"ProfileManager":"2.0.2","ProfileStorage":"2.0.2"}""")
            .putString(configsKey, """{"tok-bob-laptop":{"token":"tok-bob-laptop","revoked":true}}""").commit()
        launch()
        host.settleUntil { profileManager.profiles.single().device != null }
        assertTrue(profileManager.profiles.single().revoked)
        // A revoked profile is not selected, even though it is the only profile present.
        assertNull(profileManager.selectedProfile)
    }

    @Test
    fun failingMigrationShowsTheFailureDialogAndRecordsNoVersion() {
        // A JSON array where a map of configs is expected makes the profile migration fail.
        prefs.edit().putString(configsKey, "[1, 2]").commit()
        // The store stays unreadable, so Main can't open it after AppLauncher; only the migration is checked.
        runCatching { host.launch() }
        val dialog = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog)
        assertEquals("Unexpected  Error Updating UH VPN", dialog.title)
        assertTrue(dialog.view.let { it as TextView }.text.contains("Could not migrate profile(s) to new format"))
        // Only ProfileManager appears in the record, so the failed ProfileStorage step is recorded
        // at no version and can run again.
        assertEquals("""{"ProfileManager":"2.0.5"}""", prefs.getString(versionsKey, null))
    }
}
