/*
 * Shows the selected VPN profile's group, person, device and server, runs a connect/disconnect
 * button, and recolours the screen to the selected group's colours. Changes come in through the
 * profile manager's listener callbacks and the VPN manager's status listener. Both feed
 * handleSelectionChange and handleVpnStatusChange, which post UI work to the main thread and end
 * in setConnectButtonState, where the button is animated and connectState recorded. Assigning
 * whitelabelColours animates every themed view to the new palette. onCreate must set every
 * lateinit view and sheet before the first render, and the VPN manager is bound only between
 * onStart and onStop.
 */
package com.belleren.client.android.activities

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import app.profile.ComplianceHelper
import app.profile.ProfileManager
import app.profile.VPNManager
import app.profiles.manage.ManageProfiles
import app.profiles.manage.SelectServer
import com.squareup.picasso.Picasso
import com.belleren.client.android.R
import com.belleren.client.android.api.UHStatus
import com.belleren.client.android.objects.Group.GroupColours
import com.belleren.client.android.objects.Profile
import com.belleren.client.android.ui.ErrorDialogFragment
import com.belleren.client.android.ui.RoundedButton
import com.belleren.client.android.ui.setDrawableBackgroundColor
import com.belleren.client.android.vpn.VpnStatus
import kotlin.math.max
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The main activity, this activity manages the connection to the VPN service and presents the profile selection UI
 * elements.
 */
class Main : AppCompatActivity(), ProfileManager.Listener {

    /**
     * An enum that represents possible states of the connect button to the application.
     * @param enabled Whether the button is enabled.
     * @param highlighted Whether the background color of the button should match the color of the background.
     */
    enum class ConnectButtonState(val enabled : Boolean, val highlighted : Boolean) {
        /**
         * Highlighted states draw the button over a transparent background with backgroundText
         * text; un-highlighted states fill it with accent and use accentText.
         */
        WILL_CONNECT(true, true),
        WILL_DISCONNECT(true, false),
        /**
         * DISABLED and UNKNOWN look alike: both are faded to 0.3 alpha, show the connect label and
         * cannot be clicked.
         */
        DISABLED(false, true),
        UNKNOWN(false, true)
    }

    /**
     * setConnectButtonState ignores a request equal to this value, so a DISABLED request at
     * startup leaves the button as the layout defines it.
     */
    private var connectState = ConnectButtonState.DISABLED

    private lateinit var rootView : CoordinatorLayout

    private lateinit var logoImageView : ImageView

    private lateinit var vpnStatusTextView : TextView
    private lateinit var connectButton : Button
    private lateinit var groupServerTextView : TextView
    private lateinit var personTextView : TextView
    private lateinit var deviceTextView : TextView
    private lateinit var selectServerButton : RoundedButton
    private lateinit var manageProfilesButton : RoundedButton

    /**
     * Bottom sheets that are created or recovered by tag in onCreate; onBackPressed collapses
     * them.
     */
    private lateinit var manageProfilesFragment : ManageProfiles
    private lateinit var selectServerFragment : SelectServer

    // Manages and provides access to stored profiles.
    private lateinit var profileManager : ProfileManager

    // Manages starting the VPN service, binding to the service and receiving updates from the service.
    private lateinit var vpnManager : VPNManager

    /**
     * Re-renders the current selection with animation but leaves the VPN alone, unlike
     * onSelectionChanged.
     */
    override fun onProfilesChanged(profiles: Collection<Profile>) {
        handleSelectionChange(profileManager.selectedProfile, true)
    }

    /**
     * The profile, even when null, goes to the VPN manager before the screen is redrawn.
     */
    override fun onSelectionChanged(profile: Profile?) {
        vpnManager.startProfile(profile)
        handleSelectionChange(profile, true)
    }

    /**
     * Handles updates of the whitelabelled group colours, this delegate allows whitelabel colour transitions to be
     * abstracted away in a way that need not be considered when assigning values to [whitelabelColours].
     */
    private class WhitelabelColoursDelegate {
        /**
         * The palette most recently applied, starting from the default GroupColours.
         */
        var colours : GroupColours = GroupColours()

        operator fun getValue(thisRef: Main, property: KProperty<*>): GroupColours = colours

        /**
         * An equal palette returns at once; otherwise four 350 ms animations run from the old to
         * the new background, backgroundText, accent and accentText colours on the main thread.
         * colours is updated inside the coroutine, so a read before it runs still returns the old
         * palette.
         */
        operator fun setValue(thisRef: Main, property: KProperty<*>, value: GroupColours) {
            if (value == colours)
                return

            MainScope().launch {
                val backgroundAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colours.background, value.background)
                val backgroundTextAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colours.backgroundText, value.backgroundText)
                val accentAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colours.accent, value.accent)
                val accentTextAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colours.accentText, value.accentText)

                backgroundAnimation.duration = 350
                backgroundTextAnimation.duration = 350
                accentAnimation.duration = 350
                accentTextAnimation.duration = 350

                backgroundAnimation.addUpdateListener {
                    thisRef.rootView.setBackgroundColor(it.animatedValue as Int)
                }

                // The connect button's text follows backgroundText only while its state is
                // highlighted; otherwise the accentText animation colours it, matching the choice
                // made in setConnectButtonState.
                backgroundTextAnimation.addUpdateListener {
                    thisRef.vpnStatusTextView.setTextColor(it.animatedValue as Int)
                    thisRef.groupServerTextView.setTextColor(it.animatedValue as Int)
                    thisRef.personTextView.setTextColor(it.animatedValue as Int)
                    thisRef.deviceTextView.setTextColor(it.animatedValue as Int)
                    // connectState is read on every frame, so a state change during the animation
                    // switches which palette colour the button text takes.
                    if (thisRef.connectState.highlighted)
                        thisRef.connectButton.setTextColor(it.animatedValue as Int)
                }
                accentAnimation.addUpdateListener {
                    thisRef.connectButton.background.setTint(it.animatedValue as Int)
                    thisRef.selectServerButton.setBackgroundColor(it.animatedValue as Int)
                    thisRef.manageProfilesButton.setBackgroundColor(it.animatedValue as Int)
                }
                accentTextAnimation.addUpdateListener {
                    thisRef.selectServerButton.setContentColor(it.animatedValue as Int)
                    thisRef.manageProfilesButton.setContentColor(it.animatedValue as Int)
                    if (!thisRef.connectState.highlighted)
                        thisRef.connectButton.setTextColor(it.animatedValue as Int)
                }
                backgroundAnimation.start()
                backgroundTextAnimation.start()
                accentAnimation.start()
                accentTextAnimation.start()
                colours = value
            }
        }
    }
    /**
     * Every assignment goes through WhitelabelColoursDelegate.setValue, so callers set a palette
     * and the transition happens on its own.
     */
    private var whitelabelColours : GroupColours by WhitelabelColoursDelegate()

    /**
     * Has three outcomes. With no usable profile, it resets to the default palette and fallback
     * logo, disables the button and hides the person and device lines. If the group, person or
     * device is missing, it shows a bug-report dialog and keeps the screen as it was. Otherwise it
     * shows the profile and takes the button state from the server and VPN status.
     */
    private fun handleSelectionChange(profile: Profile?, animate: Boolean) {
        MainScope().launch {
            if (profile == null || !profile.isUsable()) {
                whitelabelColours = GroupColours()
                applyLogo(null, GroupColours().backgroundText)

                setConnectButtonState(ConnectButtonState.DISABLED, animate)
                vpnStatusTextView.text = getString(R.string.main_status_generic_welcome)
                groupServerTextView.text = getString(R.string.main_no_profiles_prompt)
                personTextView.visibility = View.GONE
                deviceTextView.visibility = View.GONE

                return@launch
            }

            val group = profile.group
            val person = profile.person
            val device = profile.device
            // A usable profile with any of these missing counts as an error, so nothing below runs
            // for it.
            if (group == null || person == null || device == null) {
                val errorDialog = ErrorDialogFragment.createBugReportDialog(
                    ErrorDialogFragment.AutoBugReport("Profile state error")
                )
                errorDialog.setTitle("Unexpected Error Selecting Profiles")
                errorDialog.show(supportFragmentManager, "select-error")
                return@launch
            }
            whitelabelColours = group.colours
            applyLogo(group.imageURL, group.colours.backgroundText)

            personTextView.visibility = View.VISIBLE
            deviceTextView.visibility = View.VISIBLE
            groupServerTextView.text = group.name
            personTextView.text = person.name
            deviceTextView.text = device.name
            val server = profile.selectedServer
            if (server != null) {
                // The string resource gets the group name already in the view and the server name
                // as its two arguments.
                groupServerTextView.text = getString(
                    R.string.placeholder_with_secondary_bracketed,
                    groupServerTextView.text,
                    server.name
                )
                // Only a profile with a server lets the button depend on the live VPN status.
                handleVpnStatusChange(vpnManager.vpnStatus, animate)
            } else {
                // Without a server, the device line shows the prompt to choose one and the person
                // line is hidden.
                personTextView.visibility = View.GONE
                deviceTextView.text = getString(R.string.main_no_servers_prompt)
                setConnectButtonState(ConnectButtonState.DISABLED, animate)
            }
        }
    }

    /**
     * Maps a VPN status to the status text and button state. Every in-progress or connected status
     * gives WILL_DISCONNECT, so the user can stop a connection that is still being made. Statuses
     * without a branch change nothing.
     */
    private fun handleVpnStatusChange(status: VpnStatus, animate: Boolean) {
        MainScope().launch {
            when (status) {
                VpnStatus.DISCONNECTED -> {
                    val selectedProfile = profileManager.selectedProfile
                    // A disconnected VPN allows connecting only when the selected profile has a
                    // server.
                    if (selectedProfile?.selectedServer != null) {
                        vpnStatusTextView.text = getString(R.string.main_status_disconnected)
                        setConnectButtonState(ConnectButtonState.WILL_CONNECT, animate)
                    } else {
                        vpnStatusTextView.text = getString(R.string.main_status_generic_welcome)
                        setConnectButtonState(ConnectButtonState.DISABLED, animate)
                    }
                }
                VpnStatus.CONNECTING -> {
                    vpnStatusTextView.text = getString(R.string.main_status_connecting)
                    setConnectButtonState(ConnectButtonState.WILL_DISCONNECT, animate)
                }
                VpnStatus.CONNECTED -> {
                    vpnStatusTextView.text = getString(R.string.main_status_connected)
                    setConnectButtonState(ConnectButtonState.WILL_DISCONNECT, animate)
                }
                VpnStatus.WAITING_FOR_NETWORK -> {
                    vpnStatusTextView.text = getString(R.string.main_status_waiting_for_network)
                    setConnectButtonState(ConnectButtonState.WILL_DISCONNECT, animate)
                }
                VpnStatus.RECONNECTING -> {
                    vpnStatusTextView.text = getString(R.string.main_status_reconnecting)
                    setConnectButtonState(ConnectButtonState.WILL_DISCONNECT, animate)
                }
                VpnStatus.UNKNOWN -> {
                    vpnStatusTextView.text = getString(R.string.main_status_unknown)
                    setConnectButtonState(ConnectButtonState.UNKNOWN, animate)
                }
                else -> {}
            }
        }
    }

    /**
     * Animates the button from connectState to newState in one pass. For example, WILL_CONNECT to
     * WILL_DISCONNECT fades the background from transparent to accent and the text from
     * backgroundText to accentText while alpha stays at 1. DISABLED to WILL_CONNECT keeps the
     * background transparent and raises alpha from 0.3 to 1.
     */
    private fun setConnectButtonState(newState: ConnectButtonState, animate: Boolean) {
        if (newState == connectState)
            return

        MainScope().launch {
            val transparent = ContextCompat.getColor(this@Main, R.color.transparent)
            val backgroundColorAnimation = ValueAnimator.ofObject(
                ArgbEvaluator(),
                if (connectState.highlighted) transparent else whitelabelColours.accent,
                if (!newState.highlighted) whitelabelColours.accent else transparent
            )

            val contentColorAnimation = ValueAnimator.ofObject(
                ArgbEvaluator(),
                if (connectState.highlighted) whitelabelColours.backgroundText else whitelabelColours.accentText,
                if (newState.highlighted) whitelabelColours.backgroundText else whitelabelColours.accentText
            )

            val alphaAnim = ValueAnimator.ofFloat(
                if (connectState.enabled) 1F else 0.3F,
                if (!newState.enabled) 0.3F else 1F
            )

            // With animate false the duration is 0, so each animator jumps straight to its end
            // value, as needed for the first render in onCreate.
            backgroundColorAnimation.duration = if (animate) 350 else 0
            contentColorAnimation.duration = if (animate) 350 else 0
            alphaAnim.duration = if (animate) 350 else 0

            backgroundColorAnimation.addUpdateListener {
                connectButton.setDrawableBackgroundColor(it.animatedValue as Int)
            }
            contentColorAnimation.addUpdateListener {
                connectButton.setTextColor(it.animatedValue as Int)
            }
            alphaAnim.addUpdateListener {
                connectButton.alpha = it.animatedValue as Float
            }

            backgroundColorAnimation.start()
            contentColorAnimation.start()
            alphaAnim.start()

            // Only WILL_DISCONNECT shows the disconnect label; all other states show the connect
            // label.
            when (newState) {
                ConnectButtonState.WILL_CONNECT -> connectButton.text = getString(R.string.main_connect_button_connect)
                ConnectButtonState.WILL_DISCONNECT -> connectButton.text = getString(R.string.main_connect_button_disconnect)
                ConnectButtonState.DISABLED -> connectButton.text = getString(R.string.main_connect_button_connect)
                ConnectButtonState.UNKNOWN -> connectButton.text = getString(R.string.main_connect_button_connect)
            }
            connectButton.isEnabled = newState.enabled

            // Recorded last, after the animators have read the old state for their start values.
            connectState = newState
        }
    }

    /**
     * Loads and applies the provided [url] to the logo view.
     * @param url The URL to load and apply to the logo view, if the URL fails to load or is null then the fallback icon
     * will be used.
     * @param tint The colour to apply to the icon.
     */
    private fun applyLogo(url : String?, tint : Int) {
        // A fresh fallback drawable is loaded on each call; if the resource cannot be loaded, this
        // throws.
        val logoDrawable =
            ContextCompat.getDrawable(this, R.drawable.ic_logo_belleren)
                ?: throw IllegalStateException("Failed to load fallback logo")
        if (url == null) {
            logoDrawable.setTint(tint)
            logoImageView.setImageDrawable(logoDrawable)
        } else {
            // The tinted fallback shows while the image loads and if loading fails; the image from
            // the URL itself is not tinted.
            logoDrawable.setTint(tint)
            // fit and centerInside scale the image into the view's bounds, and noFade stops the
            // cross-fade from the placeholder.
            Picasso.get()
                .load(url)
                .priority(Picasso.Priority.HIGH)
                .placeholder(logoDrawable)
                .error(logoDrawable)
                .fit()
                .centerInside()
                .noFade()
                .into(logoImageView)
        }
    }

    /**
     * A back press collapses one sheet, checking server selection before profile management; the
     * activity closes only when both are collapsed.
     */
    override fun onBackPressed() {
        if (selectServerFragment.isExpanded()) {
            selectServerFragment.collapse()
            return
        }
        if (manageProfilesFragment.isExpanded()) {
            manageProfilesFragment.collapse()
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("Main", "+onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Called here without a callback; onResume checks whether it has finished before syncing
        // profiles.
        UHStatus.syncAPIStatusCodeModel()

        // Obtained with the application context and shared beyond this activity, which is why
        // onDestroy removes the listener.
        profileManager = ProfileManager.getOrCreateInstance(applicationContext)
        profileManager.addListener(this)

        vpnManager = VPNManager(this)

        // On a fresh start both sheets are added under the tags the restore branch uses to find
        // them again.
        if (savedInstanceState == null) {
            val fragTransaction = supportFragmentManager.beginTransaction()
            selectServerFragment = SelectServer()
            manageProfilesFragment = ManageProfiles()
            fragTransaction.add(R.id.layout_main_coordinator, selectServerFragment, "select-server")
            fragTransaction.add(R.id.layout_main_coordinator, manageProfilesFragment, "manage-profiles")
            fragTransaction.commit()
        } else {
            // The system restored both sheets with the activity, so they are not added again.
            selectServerFragment = supportFragmentManager.findFragmentByTag("select-server") as SelectServer
            manageProfilesFragment = supportFragmentManager.findFragmentByTag("manage-profiles") as ManageProfiles
        }

        rootView = findViewById(R.id.layout_main_coordinator)
        logoImageView = findViewById(R.id.image_view_logo)
        vpnStatusTextView = findViewById(R.id.text_view_vpn_status)
        connectButton = findViewById(R.id.button_connect)
        groupServerTextView = findViewById(R.id.text_view_group_server)
        personTextView = findViewById(R.id.text_view_person)
        deviceTextView = findViewById(R.id.text_view_device)
        selectServerButton = findViewById(R.id.button_select_server)
        manageProfilesButton = findViewById(R.id.button_manage_profiles)

        // Size the connect button to fit the longer of its two labels.
        val paint = Paint()
        val connectText = getString(R.string.main_connect_button_connect)
        val disconnectText = getString(R.string.main_connect_button_disconnect)
        paint.typeface = Typeface.SANS_SERIF
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            25f,
            resources.displayMetrics
        )
        val textWidth = max(paint.measureText(connectText), paint.measureText(disconnectText))
        val minWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            52f,
            resources.displayMetrics
        )
        connectButton.layoutParams.width = textWidth.toInt() + minWidth.toInt()

        // The click only toggles the service; the button's look changes later, when the status
        // listener reports the new status.
        connectButton.setOnClickListener {
            vpnManager.toggleVPNService()
        }
        selectServerButton.setOnClickListener {
            selectServerFragment.expand()
        }
        manageProfilesButton.setOnClickListener {
            manageProfilesFragment.expand()
        }

        // The first render runs without animation, and before the status listener is set, so only
        // later updates animate.
        handleSelectionChange(profileManager.selectedProfile, false)
        handleVpnStatusChange(vpnManager.vpnStatus, false)

        vpnManager.statusListener = {
            handleVpnStatusChange(it, true)
        }

        Log.d("Main", "-onCreate")
    }

    /**
     * Shows the compliance dialog if it is not already shown, then syncs all profiles. If the API
     * status model has not synced yet, the profile sync runs as its callback; otherwise it runs on
     * the IO dispatcher. Any profile change reaches the screen through onProfilesChanged, which
     * moves UI work back to the main thread.
     */
    override fun onResume() {
        Log.d("Main", "~onResume()")
        if (!ComplianceHelper.isShown(supportFragmentManager))
            ComplianceHelper.show(this, supportFragmentManager)

        if (!UHStatus.apiStatusSynced) {
            UHStatus.syncAPIStatusCodeModel(profileManager::syncAllProfiles)
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                profileManager.syncAllProfiles()
            }
        }
        super.onResume()
    }

    override fun onDestroy() {
        // The profile manager outlives this activity, so it must stop notifying it.
        profileManager.removeListener(this)
        super.onDestroy()
    }

    override fun onStart() {
        Log.d("Main", "~onStart()")
        // Binding in onStart and unbinding in onStop limits status updates to when the activity is
        // visible.
        vpnManager.bind()
        super.onStart()
    }

    override fun onStop() {
        Log.d("Main", "~onStop()")
        vpnManager.unbind()
        super.onStop()
    }
}
