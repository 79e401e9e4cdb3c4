/*
 * Shows the servers of the selected profile in a bottom sheet. A pick is staged in
 * PendingProfileSync and saved when the sheet starts dragging or collapses, or when the fragment
 * pauses. onCreateView builds the sheet, registers this fragment as a ProfileManager listener and
 * sends adapter selections to the pending sync. A profile change re-targets the pending sync and
 * updates the empty-list text. Expanding starts a sync of all profiles before the sheet opens, and
 * onDestroyView unregisters both listeners.
 */
package app.profiles.manage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.profile.ProfileManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.belleren.client.android.R
import com.belleren.client.android.objects.PendingProfileSync
import com.belleren.client.android.objects.Profile
import com.belleren.client.android.ui.list.ServerListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class SelectServer : BottomSheetFragment<ConstraintLayout>(), ProfileManager.Listener {
    private lateinit var selectServerView: RecyclerView
    private lateinit var selectServerEmptyText: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var profileManager: ProfileManager
    private lateinit var selectServerAdapter: ServerListAdapter
    private lateinit var pendingSelection: PendingProfileSync

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.select_server, group, false) as ConstraintLayout
        setupSheet(view)
        setDraggable(true)
        // The selection is saved on dragging as well as on collapsing. This means a staged choice
        // is persisted as soon as the user starts closing the sheet, not only once it settles.
        stateCallback = {
            if (it == BottomSheetBehavior.STATE_DRAGGING || it == BottomSheetBehavior.STATE_COLLAPSED) {
                pendingSelection.save()
            }
        }

        toolbar = view.findViewById(R.id.toolbar_select_server)
        toolbar.setNavigationIcon(R.drawable.ic_close_24px)
        toolbar.setNavigationOnClickListener {
            collapse()
        }

        profileManager = ProfileManager.getInstance
        profileManager.addListener(this)

        pendingSelection = PendingProfileSync(profileManager.selectedProfile, profileManager)

        val context: Context = context!!

        selectServerAdapter = ServerListAdapter(context)

        selectServerView = view.findViewById(R.id.recycler_view_select_server)
        selectServerView.layoutManager = LinearLayoutManager(context)
        selectServerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        selectServerAdapter.setRecyclerView(selectServerView)
        // A null server from the adapter is passed on as a null id.
        selectServerAdapter.onServerSelected = {
            pendingSelection.updateServer(it?.id)
        }

        selectServerEmptyText = view.findViewById(R.id.text_view_no_servers)

        // The empty text is hidden only when a profile is selected and it has at least one server.
        // Otherwise it keeps the visibility set in the layout.
        profileManager.selectedProfile?.let {
            if (!it.servers.isNullOrEmpty()) selectServerEmptyText.visibility = View.GONE
        }

        return view
    }

    override fun onSelectionChanged(newProfile: Profile?) {
        // The launch runs on the main dispatcher because the block changes view visibility.
        MainScope().launch {
            pendingSelection.replaceProfile(newProfile)

            selectServerEmptyText.visibility =
                if (newProfile != null && !newProfile.servers.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun clearCache() {
    }

    override fun onPause() {
        // The save runs before super.onPause so that a staged but unsaved choice is written when
        // the fragment leaves the foreground.
        pendingSelection.save()
        super.onPause()
    }

    override fun expand() {
        // The sync is launched and not awaited, so super.expand starts opening the sheet while the
        // sync may still be running.
        CoroutineScope(Dispatchers.Main).launch {
            profileManager.syncAllProfiles()
        }
        super.expand()
    }

    override fun onDestroyView() {
        // Both registered in onCreateView; the profile manager outlives this view.
        profileManager.removeListener(selectServerAdapter)
        profileManager.removeListener(this)
        super.onDestroyView()
        clearCache()
    }
}
