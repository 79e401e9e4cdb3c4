/*
 * Lists the servers of the profile manager's selected profile as rows of a single view type and
 * tracks which row is selected. The adapter registers itself as a listener when constructed, and
 * each selection or profile change reassigns servers. ServerDelegate then refreshes every row on
 * the main thread and recomputes selectedPosition from the selected profile's selected server. A
 * change to selectedPosition makes SelectedPositionDelegate toggle only the indicators of the old
 * and new visible rows. A row click updates selectedPosition locally and reports the server
 * through onServerSelected.
 */
package com.belleren.client.android.ui.list

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.profile.ProfileManager
import com.belleren.client.android.R
import com.belleren.client.android.objects.Group
import com.belleren.client.android.objects.Profile
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ServerListAdapter(private val context: Context) : RecyclerView.Adapter<ViewHolder>(), ProfileManager.Listener {

    private val profileManager = ProfileManager.getInstance
    private var recyclerView: RecyclerView? = null

    var onServerSelected: ((Group.Server?) -> Unit)? = null

    private var servers: List<Group.Server> by ServerDelegate(emptyList(), this)
    private var selectedPosition: Int? by SelectedPositionDelegate(null, this)

    /**
     * Assigning servers here already triggers ServerDelegate, so the first refresh and the
     * selection lookup are launched during construction.
     */
    init {
        profileManager.addListener(this)
        servers = profileManager.selectedProfile?.servers ?: emptyList()
    }

    /**
     * Passing the same view again does nothing. Otherwise the adapter is detached from the old
     * view before it is attached to the new one. The stored reference is what
     * SelectedPositionDelegate uses to find visible rows.
     */
    fun setRecyclerView(recyclerView: RecyclerView?) {
        if (recyclerView == this.recyclerView) return
        this.recyclerView?.let { it.adapter = null }
        this.recyclerView = recyclerView
        this.recyclerView?.let { it.adapter = this }
    }

    override fun onSelectionChanged(selected: Profile?) {
        servers = selected?.servers ?: emptyList()
    }

    override fun onProfilesChanged(profiles: Collection<Profile>) {
        servers = profileManager.selectedProfile?.servers ?: emptyList()
    }

    override fun getItemCount(): Int = servers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_server, parent, false)
        return ServerViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is ServerViewHolder) {
            // getOrNull gives null for a position past the end of the list, and ServerViewHolder
            // then shows its load-failure text.
            val server = servers.getOrNull(position)
            holder.bind(context, server, position == selectedPosition)
            holder.itemView.setOnClickListener {
                // Setting selectedPosition moves the indicator. The callback then receives the
                // server that was captured when this row was bound.
                selectedPosition = position
                onServerSelected?.invoke(server)
            }
        }
    }

    override fun getItemViewType(position: Int): Int = 0

    // Refreshes the list and re-resolves the position of the profile's selected server
    private class ServerDelegate(
        value: List<Group.Server>,
        private val adapter: ServerListAdapter
    ) : ObservableProperty<List<Group.Server>>(value) {
        override fun afterChange(property: KProperty<*>, oldValue: List<Group.Server>, newValue: List<Group.Server>) {
            MainScope().launch {
                adapter.notifyDataSetChanged()
                for ((index, server) in adapter.servers.withIndex()) {
                    // The search stops at the first server whose id matches the selected server.
                    // If no server matches, selectedPosition is cleared to null.
                    if (server.id == adapter.profileManager.selectedProfile?.selectedServer?.id) {
                        // ObservableProperty calls afterChange on every assignment, even one with
                        // an equal value. This check avoids launching an indicator update when
                        // nothing has moved.
                        if (adapter.selectedPosition != index) {
                            adapter.selectedPosition = index
                        }
                        return@launch
                    }
                }
                adapter.selectedPosition = null
            }
        }
    }

    // Moves the selection indicator from the old row to the new one
    private class SelectedPositionDelegate(
        value: Int?,
        private val adapter: ServerListAdapter
    ) : ObservableProperty<Int?>(value) {
        override fun afterChange(property: KProperty<*>, oldValue: Int?, newValue: Int?) {
            MainScope().launch {
                oldValue?.also {
                    // Rows that are not laid out give no view holder and are skipped. They pick up
                    // the selection when onBindViewHolder next binds them.
                    val viewHolder = adapter.recyclerView?.findViewHolderForAdapterPosition(it) as? ServerViewHolder
                    viewHolder?.setSelectedIndicatorVisible(false)
                }
                newValue?.also {
                    val viewHolder = adapter.recyclerView?.findViewHolderForAdapterPosition(it) as? ServerViewHolder
                    viewHolder?.setSelectedIndicatorVisible(true)
                }
            }
        }
    }
}
