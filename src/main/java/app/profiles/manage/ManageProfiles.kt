/*
 * A bottom sheet that lists the stored profiles and lets the user add one by entering a code, pull
 * to resync, and delete, restore or select a profile. onCreateView wires the views, registers with
 * the shared ProfileManager and builds a PendingProfileSync seeded with the current selection.
 * Selections are staged there and written only when the sheet is dragged, collapsed or paused. Two
 * observable flags, addProfilesIsOpen and addProfilesIsLoading, drive the entry panel's
 * visibility, the menu icon, sheet dragging and the editor state, and each reads the other to
 * decide when to clear the entry. Syncs and code consumption run on IO coroutines, and
 * ProfileManager callbacks are posted back to the main thread before they touch views.
 */
package app.profiles.manage

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belleren.client.android.R
import com.belleren.client.android.objects.PendingProfileSync
import com.belleren.client.android.objects.Profile
import com.belleren.client.android.ui.hideKeyboard
import com.belleren.client.android.ui.list.ManageProfilesAdapter
import app.profile.ProfileManager
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManageProfiles : BottomSheetFragment<ConstraintLayout>(), ProfileManager.Listener {
    private lateinit var toolbar: Toolbar
    private lateinit var addProfilesLayout: ConstraintLayout
    private lateinit var addProfilesEntryLayout: TextInputLayout
    private lateinit var addProfilesEntryEditor: TextInputEditText
    private lateinit var addProfilesProgress: ProgressBar
    private lateinit var addProfilesButton: Button
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var manageProfilesView: RecyclerView
    private lateinit var manageProfilesEmptyText: TextView

    private lateinit var profileManager: ProfileManager
    private lateinit var manageProfilesAdapter: ManageProfilesAdapter
    private lateinit var pendingSelection: PendingProfileSync

    /**
     * Starts true without running the callback, so onCreateView calls setDraggable(false) itself
     * to match the open panel. Every assignment runs the callback, even when the value is
     * unchanged. While the panel is open the sheet can't be dragged and the menu shows a done
     * icon. Closing it restores dragging and the add icon.
     */
    private var addProfilesIsOpen: Boolean by Delegates.observable(true) { _, _, open ->
        when (open) {
            true -> {
                toolbar.menu.findItem(R.id.menu_add_profile).setIcon(
                    R.drawable.ic_done_24px
                )
                addProfilesLayout.visibility = View.VISIBLE
                setDraggable(false)
            }

            else -> {
                toolbar.menu.findItem(R.id.menu_add_profile).setIcon(
                    R.drawable.ic_add_24px
                )
                addProfilesLayout.visibility = View.GONE
                setDraggable(true)

                // Clear the entry shortly after closing, unless a code is still being consumed
                MainScope().launch {
                    // The check runs after the delay, so if a consume is still loading the code is
                    // kept. In that case the loading flag's false branch clears the entry later,
                    // because the panel is closed by then.
                    delay(300)
                    if (!addProfilesIsLoading) {
                        addProfilesEntryEditor.setText(null)
                    }
                }
            }
        }
    }

    /**
     * Disables the editor and shows progress while a code is checked or consumed. When loading
     * ends and the panel is already closed, the entry is cleared here, which covers the case the
     * delayed clear skipped.
     */
    private var addProfilesIsLoading: Boolean by Delegates.observable(false) { _, _, loading ->
        when (loading) {
            true -> {
                addProfilesProgress.visibility = View.VISIBLE
                addProfilesEntryEditor.isEnabled = false
            }

            else -> {
                addProfilesProgress.visibility = View.INVISIBLE
                addProfilesEntryEditor.isEnabled = true
                if (!addProfilesIsOpen) {
                    addProfilesEntryEditor.setText(null)
                }
            }
        }
    }

    private val addProfileClickListener = MenuItem.OnMenuItemClickListener {
        hideKeyboard(this)
        // One menu item both opens the panel and, showing the done icon, closes it.
        addProfilesIsOpen = !addProfilesIsOpen
        true
    }

    private val entryTextWatcher = object : TextWatcher {
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            // Setting the text to null also fires this, which disables the button again.
            addProfilesButton.isEnabled = !text.isNullOrBlank()
            if (addProfilesEntryLayout.error != null) {
                addProfilesEntryLayout.error = null
            }
        }

        override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) { }

        override fun afterTextChanged(text: Editable?) { }
    }

    private val addProfilesButtonClickListener = View.OnClickListener {
        hideKeyboard(this)
        val code = addProfilesEntryEditor.text?.toString() ?: ""

        // Set before validation so the editor stays locked for the whole check. A failed check
        // unlocks it and shows the error under the field, and the watcher removes that error on
        // the next edit.
        addProfilesIsLoading = true
        if (!profileManager.validateCode(code)) {
            addProfilesIsLoading = false
            addProfilesEntryLayout.error = context?.getString(R.string.add_profiles_invalid) ?: "Invalid"

            return@OnClickListener
        }

        // consumeCode runs off the main thread. Its result, a fragment to show on failure or null
        // on success, is handled back on Main, where the view flags may be changed.
        with(CoroutineScope(Dispatchers.IO)) {
            launch {
                val error = profileManager.consumeCode(code)
                withContext(Dispatchers.Main) {
                    if (error != null) {
                        addProfilesIsLoading = false
                        // After the user left the screen there is no fragment manager and the error
                        // goes unseen; a stopped screen shows it when the user comes back.
                        fragmentManager?.beginTransaction()?.add(error, "code-consume-alert")
                            ?.commitAllowingStateLoss()
                    } else {
                        // Loading is cleared before closing, so the delayed clear started by the
                        // close sees it as false and empties the entry.
                        addProfilesIsLoading = false
                        addProfilesIsOpen = false
                    }
                }
            }
        }
    }

    private val swipeRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        hideKeyboard(this)
        with(CoroutineScope(Dispatchers.IO)) {
            // The spinner is driven by the manager's callbacks: onSyncStarted turns it on and
            // onProfilesChanged turns it off.
            launch { profileManager.syncAllProfiles() }
        }
    }

    private val adapterListener = object : ManageProfilesAdapter.OnProfileActionListener {
        override fun onProfileDeleted(profile: Profile) {
            profileManager.deleteProfile(profile)
        }

        override fun onProfileSelected(profile: Profile) {
            hideKeyboard(this@ManageProfiles)
            // The selection is only staged here. It reaches the manager when
            // pendingSelection.save() runs on drag, collapse or pause.
            pendingSelection.replaceProfile(profile)
        }

        override fun onProfileRestored(profile: Profile) {
            profileManager.saveProfile(profile)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.manage_profiles,
            container, false
        ) as ConstraintLayout
        setupSheet(view)
        // Matches the add panel's initial open state, since the initial value of addProfilesIsOpen
        // does not run its callback.
        setDraggable(false)
        // Commit the pending selection once the sheet is dragged or collapsed
        stateCallback = {
            if (it == BottomSheetBehavior.STATE_DRAGGING ||
                it == BottomSheetBehavior.STATE_COLLAPSED) {
                pendingSelection.save()
            }
        }

        addProfilesLayout = view.findViewById(R.id.layout_add_profiles)
        toolbar = view.findViewById(R.id.toolbar_manage_profiles)
        toolbar.setNavigationIcon(R.drawable.ic_close_24px)
        toolbar.setNavigationOnClickListener { collapse() }
        toolbar.menu.findItem(R.id.menu_add_profile)
            .setOnMenuItemClickListener(addProfileClickListener)

        addProfilesEntryLayout = view.findViewById(R.id.edit_text_otp_entry_layout)
        addProfilesEntryEditor = view.findViewById(R.id.edit_text_otp_entry_editor)
        addProfilesProgress = view.findViewById(R.id.progress_add_profiles)
        addProfilesButton = view.findViewById(R.id.button_add_profile)
        addProfilesButton.setOnClickListener(addProfilesButtonClickListener)
        addProfilesEntryEditor.addTextChangedListener(entryTextWatcher)
        addProfilesEntryEditor.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(this)
            }
        }

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_manage_profiles)
        swipeRefreshLayout.setOnRefreshListener(swipeRefreshListener)

        profileManager = ProfileManager.getInstance
        profileManager.addListener(this)
        // Seeded with the selection current at view creation, and it needs profileManager to be
        // assigned first.
        pendingSelection = PendingProfileSync(profileManager.selectedProfile, profileManager)

        manageProfilesAdapter = ManageProfilesAdapter(context ?: error("context must not be null"))
        manageProfilesView = view.findViewById(R.id.recycler_view_manage_profiles)
        manageProfilesView.layoutManager = LinearLayoutManager(context!!)
        manageProfilesView.addItemDecoration(
            DividerItemDecoration(
                context!!, DividerItemDecoration.VERTICAL
            )
        )
        manageProfilesAdapter.setRecyclerView(manageProfilesView)
        manageProfilesAdapter.listener = adapterListener

        manageProfilesEmptyText = view.findViewById(R.id.text_view_no_profiles)
        // With no profiles, the add panel stays open and the empty text stays visible. Otherwise
        // closing the panel here also re-enables dragging and swaps the icon to add.
        if (profileManager.profiles.isNotEmpty()) {
            addProfilesIsOpen = false
            manageProfilesEmptyText.visibility = View.GONE
        }

        return view
    }

    override fun onSyncStarted() {
        // Syncs run on IO coroutines in this class, so these callbacks may arrive off the main
        // thread and view updates are posted to Main.
        MainScope().launch { swipeRefreshLayout.isRefreshing = true }
    }

    override fun onProfilesChanged(profiles: Collection<Profile>) {
        MainScope().launch {
            swipeRefreshLayout.isRefreshing = false
            // Any delivery of profiles ends the refresh, whether or not a sync started it.
            manageProfilesEmptyText.visibility = if (profiles.isNotEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun onPause() {
        // Writes any staged selection so it is not lost when the screen leaves the foreground.
        pendingSelection.save()
        super.onPause()
    }

    override fun expand() {
        // Each expand starts a fresh sync of all profiles before the sheet opens, and the spinner
        // follows through onSyncStarted.
        with(CoroutineScope(Dispatchers.IO)) {
            launch { profileManager.syncAllProfiles() }
        }
        super.expand()
    }

    override fun onDestroyView() {
        // Both registered in onCreateView; the profile manager outlives this view.
        profileManager.removeListener(manageProfilesAdapter)
        profileManager.removeListener(this)
        super.onDestroyView()
    }

    /**
     * This screen keeps no cache of its own, so the override does nothing.
     */
    override fun clearCache() {
    }
}
