/*
 * Checks what the Main screen shows for the selected profile, and how its controls react. The
 * screen is driven through the AppTest host, with the API server answering each sync. Most tests
 * first wait with settleUntil for the asynchronous sync to fill the views. Some reach private
 * fields by reflection to inject VPN status messages, or to inspect the listeners that
 * ProfileManager keeps. Expected texts are compared exactly, so any change to the UI strings must
 * be reflected here.
 */
package com.belleren.client.android

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Message
import android.os.Messenger
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.profile.ProfileManager
import com.belleren.client.android.api.UHStatus
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenTest : AppTest() {
    /**
     * True only for View.VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private fun visible(id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun aSelectedProfileShowsItsGroupColoursLogoAndNames() {
        launch("tok-bob-laptop")
        // The server line reads as group name followed by the selected server's name in brackets,
        // and it appears only after the sync has returned.
        host.settleUntil { text(R.id.text_view_group_server) == "Acme Tunnel (Sydney)" }
        assertEquals("Bob Jones", text(R.id.text_view_person))
        assertEquals("Bob's Laptop", text(R.id.text_view_device))
        assertTrue(visible(R.id.text_view_person) && visible(R.id.text_view_device))
        assertTrue(main.findViewById<Button>(R.id.button_connect).isEnabled)
        // The coordinator's background is polled until it is a ColorDrawable of the group's
        // colour, because the colour is applied after the sync.
        host.settleUntil { (main.findViewById<View>(R.id.layout_main_coordinator).background as ColorDrawable).color == Color.parseColor("#17324D") }
        // The logo counts as loaded once Picasso has placed its own drawable in the view.
        host.settleUntil { main.findViewById<ImageView>(R.id.image_view_logo).drawable.javaClass.simpleName == "PicassoDrawable" }
    }

    @Test
    fun withoutAUsableProfileThePromptsShowAndConnectIsDisabled() {
        launch("tok-carol")
        // Waiting until the group is set shows that the prompt stays after the sync has finished,
        // not only before it.
        host.settleUntil { profileManager.profiles.single().group != null }
        assertEquals("Welcome", text(R.id.text_view_vpn_status))
        assertEquals("Add a profile to get started", text(R.id.text_view_group_server))
        assertFalse(visible(R.id.text_view_person) || visible(R.id.text_view_device))
        assertFalse(main.findViewById<Button>(R.id.button_connect).isEnabled)
    }

    @Test
    fun theConnectButtonFollowsTheVpnStatus() {
        launch("tok-bob-laptop")
        host.settleUntil { text(R.id.text_view_group_server) == "Acme Tunnel (Sydney)" }
        // Reflection reaches the private reply Messenger, so status messages can be sent straight
        // to the screen's handler.
        val vpnManager = main.javaClass.getDeclaredField("vpnManager").apply { isAccessible = true }.get(main)
        val reply = vpnManager.javaClass.getDeclaredField("replyMessenger").apply { isAccessible = true }.get(vpnManager) as Messenger
        // Each entry maps a status code to "status text, button text, enabled". Code 99 is not a
        // VpnStatus code, so fromCode gives UNKNOWN and Connect is disabled. The map keeps
        // insertion order, so code 0 comes last and checks that the button is enabled again after
        // that.
        val expected = mapOf(1 to "Connecting… Disconnect true", 2 to "Connected Disconnect true", 3 to "Waiting for network… Disconnect true",
            4 to "Reconnecting… Disconnect true", 99 to "Status unknown Connect false", 0 to "Disconnected Connect true")
        for ((code, shown) in expected) {
            // The test sends what = 1 as a status update, with the status code in arg1.
            reply.send(Message.obtain().apply { what = 1; arg1 = code })
            // A fixed settle gives the handler time to apply each message before the next one
            // overwrites it.
            host.settle(500)
            val button = main.findViewById<Button>(R.id.button_connect)
            assertEquals(shown, "${text(R.id.text_view_vpn_status)} ${button.text} ${button.isEnabled}")
        }
    }

    @Test
    fun backCollapsesAnOpenSheetBeforeLeaving() {
        launch()
        host.tap("button_manage_profiles")
        assertTrue(host.screen().contains("(sheet expanded)"))
        host.back()
        assertFalse(host.screen().contains("(sheet expanded)"))
        val shown = main
        assertFalse(shown.isFinishing)
        // The first back only collapsed the sheet; this second one finishes the activity.
        host.back()
        assertTrue(shown.isFinishing)
        assertTrue(host.screen().startsWith("[no screen of the app is shown]"))
    }

    @Test
    fun turningTheDeviceKeepsOneOfEachSheetAndTheProfileManagerLetsGoOfTheOldScreen() {
        launch("tok-bob-laptop")
        host.settleUntil { text(R.id.text_view_group_server) == "Acme Tunnel (Sydney)" }
        // After rotation there are exactly two sheet fragments, so the recreated activity must not
        // stack new fragments on top of the restored ones.
        host.rotate()
        val sheets = main.supportFragmentManager.fragments
        assertEquals(2, sheets.size)
        host.tap("button_manage_profiles")
        host.navigate("toolbar_manage_profiles")
        assertFalse(host.screen().contains("(sheet expanded)"))
        val lists = listOf(R.id.recycler_view_manage_profiles, R.id.recycler_view_select_server).map { main.findViewById<RecyclerView>(it).adapter }
        val shown = listOf(main) + sheets + lists
        // The listeners are held through WeakReference. Comparing the referents with the new
        // screen, its sheets and its list adapters shows that the old screen's objects were
        // removed from the set, not merely left for collection.
        val listeners = ProfileManager::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(profileManager) as Set<*>
        val held = listeners.mapNotNull { (it as WeakReference<*>).get() }
        assertEquals(shown.size, held.size)
        assertEquals(shown.toSet(), held.toSet())
    }

    @Test
    fun selectServerListsTheServersAndSelectsOneWhenTheSheetIsDragged() {
        launch("tok-bob-laptop")
        host.settleUntil { text(R.id.text_view_group_server) == "Acme Tunnel (Sydney)" }
        // openSheet returns only after the sync started by opening the sheet has notified
        // ProfileManager's listeners.
        openSheet("button_select_server")
        assertTrue(host.texts().containsAll(listOf("Sydney", "Melbourne", "Broken")))
        assertFalse(visible(R.id.text_view_no_servers))
        // Tapping the second row doesn't switch the server at once; the choice is applied when the
        // sheet is dragged away, as the next lines check.
        host.tapRow("recycler_view_select_server", 1)
        assertEquals("Acme Tunnel (Sydney)", text(R.id.text_view_group_server))
        host.drag("recycler_view_select_server")
        assertEquals("Acme Tunnel (Melbourne)", text(R.id.text_view_group_server))
        assertEquals("s-mel", profileManager.selectedProfile!!.selectedServer!!.id)
    }

    @Test
    fun selectServerShowsTheEmptyTextWithoutServers() {
        launch("tok-carol")
        // With no synced servers, the empty text is visible as soon as the sheet opens, without
        // waiting for a sync.
        host.tap("button_select_server")
        assertTrue(visible(R.id.text_view_no_servers))
    }

    @Test
    fun statusCodesAreFetchedAtStartAndTheSyncRunsAfter() {
        launch("tok-bob-laptop")
        host.settleUntil { profileManager.profiles.single().device != null }
        // The status codes must already have been fetched by the time the first sync filled the
        // device. The message for 1401 shows that they came from the server.
        assertTrue(UHStatus.apiStatusSynced)
        assertEquals("Device has been revoked", UHStatus.messageFor(1401))
    }
}
