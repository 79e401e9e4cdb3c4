/*
 * Covers the sheet for managing profiles: adding a profile by code and the error dialogs for
 * failed codes, the grouped list, selection, deleting with undo, and the sync's handling of
 * revoked, unsynced and unknown profiles. Tests act through the AppTest host and read the list
 * with listTexts, which flattens the visible rows. A group header contributes one text, and each
 * profile contributes a person text and a device text. Many checks wait with settleUntil, because
 * adding, syncing and refreshing all finish asynchronously against the API server.
 */
package com.belleren.client.android

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belleren.client.android.objects.Device
import com.belleren.client.android.objects.Group
import com.belleren.client.android.objects.Person
import com.belleren.client.android.objects.Profile
import com.google.android.material.textfield.TextInputLayout
import host.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfilesTest : AppTest() {
    private fun listTexts(): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.recycler_view_manage_profiles)
        // Child order in a RecyclerView needn't match screen order, so rows are sorted by their
        // top edge. For example, one group holding one profile flattens to three texts: header,
        // person and device.
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }.flatMap { row ->
            if (row is TextView) listOf(row.text.toString())
            else listOf(R.id.text_view_person, R.id.text_view_device).map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    /**
     * Dialog buttons are tapped by their view name: "button1" is the positive button and "button2"
     * the negative one.
     */
    private fun dialogAnswer(button: String) = host.tap(button)

    @Test
    fun addByCodeRejectsBadCharactersAndUnknownCodesThenStoresAndSelectsTheProfile() {
        launch()
        // The '*' makes the code fail the local check, so an error appears on the field and no
        // request is made, which is why no dialog follows.
        addProfile("bad*code")
        assertEquals("Invalid profile code", main.findViewById<TextInputLayout>(R.id.edit_text_otp_entry_layout).error)
        assertTrue(host.dialogs().isEmpty())

        // This code passes the local check but is unknown to the server, so the failure comes back
        // as a dialog.
        host.type("edit_text_otp_entry_editor", "NOPE-0000")
        host.tap("button_add_profile")
        host.settleUntil { host.dialogs().isNotEmpty() }
        assertTrue(host.texts().contains("Profile Code Not Found or Expired"))
        dialogAnswer("button2")

        // A code with a space and lower-case letters still passes the local check and is accepted
        // by the server.
        host.type("edit_text_otp_entry_editor", "Alice-Phone 1")
        host.tap("button_add_profile")
        host.settleUntil { text(R.id.text_view_group_server) == "Acme Tunnel (Sydney)" }
        assertEquals(listOf("Acme Tunnel", "Alice Smith", "Alice's Phone"), listTexts())
        // After a successful add, the form for entering a code is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_add_profiles).visibility)
        assertEquals("Alice Smith", text(R.id.text_view_person))
    }

    @Test
    fun unreachableServerShowsTheContactDialog() {
        launch()
        // While this block runs, the API server can't be reached, so the add request fails and the
        // dialog appears inside it.
        ApiServer.offline {
            addProfile("ALICE-TABLET-1")
            host.settleUntil { host.dialogs().isNotEmpty() }
        }
        assertTrue(host.texts().contains("Unable to Contact Acme Tunnel API"))
    }

    @Test
    fun leavingWhileACodeIsConsumedDoesNotCrashOnItsError() {
        launch()
        host.tap("button_manage_profiles")
        // The code is sent and the screen is closed before the reply arrives, so the error is
        // handled after the activity is gone.
        host.type("edit_text_otp_entry_editor", "NOPE-0002")
        // An exception that no thread handles ends the app's process on a device.
        val crashes = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions from any thread are collected instead of being rethrown. The previous handler
        // is restored in finally, so other tests keep the usual behaviour.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            main.findViewById<View>(R.id.button_add_profile).performClick()
            host.close()
            host.settle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun listIsGroupedAndSortedWithStatusTexts() {
        // Tokens are saved out of order, and the list must still be grouped by group name. Eight
        // texts come from two group headers plus three profiles with two texts each.
        launch("tok-carol", "tok-bob-laptop", "tok-alice-tablet")
        host.tap("button_manage_profiles")
        host.settleUntil { listTexts().size == 8 }
        val texts = listTexts()
        assertEquals(listOf("Acme Tunnel", "Alice Smith"), texts.take(2))
        assertTrue(texts[2], texts[2].startsWith("Alice's Tablet (expires"))
        assertEquals("Bob Jones", texts[3])
        assertTrue(texts[4].startsWith("Bob's Laptop (expires"))
        assertEquals(listOf("Beta Labs", "Carol White", "Carol's PC"), texts.subList(5, 8))
    }

    @Test
    fun tappingAUsableProfileSelectsItOnceTheSheetCloses() {
        launch("tok-alice-tablet", "tok-bob-laptop")
        host.settleUntil { text(R.id.text_view_person) == "Alice Smith" }
        openSheet("button_manage_profiles")
        // Row 0 is the group header, so row 2 is the second profile. The selection only changes
        // once the sheet closes.
        host.tapRow("recycler_view_manage_profiles", 2)
        assertEquals("Alice Smith", text(R.id.text_view_person))
        host.navigate("toolbar_manage_profiles")
        assertEquals("Bob Jones", text(R.id.text_view_person))
    }

    @Test
    fun swipingAProfileLeftDeletesItAndUndoRestoresIt() {
        launch("tok-bob-laptop")
        host.tap("button_manage_profiles")
        host.settleUntil { listTexts().size == 3 }
        // Row 1 is the only profile under its header; swiping it deletes it from ProfileManager at
        // once, and the snackbar's undo puts it back.
        host.swipeLeft("recycler_view_manage_profiles", 1)
        assertTrue(profileManager.profiles.isEmpty())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.text_view_no_profiles).visibility)
        host.tap("snackbar_action")
        assertEquals("tok-bob-laptop", profileManager.profiles.single().token)
        host.settleUntil { listTexts().size == 3 }
    }

    @Test
    fun syncMarksARevokedDeviceProblematicRemovesItIfNeverSyncedAndKeepsOtherErrorsSilent() {
        // A profile that was synced earlier is stored before launch. The two new tokens are still
        // unsynced, and the sync must mark the stored one revoked, drop the never-synced revoked
        // one, and keep the unknown one.
        val synced = Profile("tok-bob-old", group = Group("g-acme", "Acme Tunnel", "", Group.GroupColours(), emptyList()),
            person = Person("p-bob", "Bob Jones"), device = Device("d-bob-old", "Bob's Old Phone", "old-pw", 0, null))
        prefs.edit().putInt("com.belleren.client.SharedPreferences.compliance_level", 1).commit()
        profileManager.saveProfile(synced)
        launch("tok-bob-old-unsynced", "tok-unknown")
        host.settleUntil { profileManager.profiles.size == 2 && profileManager.profiles.first().revoked }
        assertEquals(listOf("tok-bob-old", "tok-unknown"), profileManager.profiles.map { it.token })
        // No dialog appears, so these sync errors were handled silently.
        assertTrue(host.dialogs().isEmpty())

        host.tap("button_manage_profiles")
        host.settleUntil { listTexts().contains("Bob's Old Phone (revoked)") }
        assertTrue(listTexts().containsAll(listOf("Unknown Group", "Profile not synced yet")))
        // Tapping the revoked profile and closing the sheet leaves nothing selected.
        host.tapRow("recycler_view_manage_profiles", 1)
        host.navigate("toolbar_manage_profiles")
        assertNull(profileManager.selectedProfile)
        // The silent alert keeps the server's 401 reply in a private message field, which is read
        // here by reflection.
        assertTrue(profileManager.silentAlert!!.let { it.javaClass.getDeclaredField("message").apply { isAccessible = true }.get(it) }
            .toString().contains("status 401"))
    }

    @Test
    fun pullToRefreshFetchesEveryProfileAgain() {
        launch("tok-bob-laptop")
        host.settleUntil { profileManager.profiles.single().device != null }
        val fetched = profileManager.profiles.single().lastUpdated
        // The pause of over a second lets the refetched lastUpdated compare strictly greater than
        // the first value.
        Thread.sleep(1100)
        host.tap("button_manage_profiles")
        host.pullToRefresh("swipe_refresh_manage_profiles")
        host.settleUntil { profileManager.profiles.single().lastUpdated > fetched }
    }

    @Test
    fun reportErrorOpensTheNewIssuePageWithTheReport() {
        launch()
        addProfile("NOPE-0001")
        host.settleUntil { host.dialogs().isNotEmpty() }
        // Answering the error dialog with the positive button opens the new-issue page.
        // host.browsed records the URI, and its "body" parameter carries the report.
        dialogAnswer("button1")
        val page = host.browsed.single()
        assertEquals("/example-org/example-repo/issues/new", page.path)
        assertTrue(page.getQueryParameter("body")!!.contains("Auto bug report"))
    }
}
