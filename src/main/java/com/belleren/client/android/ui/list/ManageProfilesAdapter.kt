package com.belleren.client.android.ui.list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextPaint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.belleren.client.android.R
import com.belleren.client.android.objects.Profile

import app.profile.ProfileManager

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Shows profiles as one flat list in which one header row comes before each group. It registers
 * with the ProfileManager when created and mirrors that manager's profiles and selection.
 */
class ManageProfilesAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ProfileManager.Listener {

    var listener: OnProfileActionListener? = null
    private val profileManager = ProfileManager.getInstance
    /**
     * One entry per group. Each entry is a non-empty list of profiles that share a group id. The
     * list is replaced only in onProfilesChanged.
     */
    private var profileGroups: MutableList<MutableList<Profile>>
    private var recyclerView: RecyclerView? = null
    private val selectedPositionDelegate = SelectedPositionDelegate(null)
    /**
     * Setting this repaints only the old and new selected rows, through SelectedPositionDelegate,
     * rather than rebinding everything.
     */
    private var selectedPosition: Position? by selectedPositionDelegate

    private val itemTouchHelper = ItemTouchHelper(SwipeCallback())

    init {
        profileGroups = mutableListOf()
        profileManager.addListener(this)
        onProfilesChanged(profileManager.profiles)
    }
    fun setRecyclerView(value: RecyclerView?) {
        // For the same view, return early so the adapter and touch helper are not attached a
        // second time.
        if (value === recyclerView) {
            return
        }
        // Stops the previous view from showing this adapter.
        recyclerView?.adapter = null
        recyclerView = value
        value?.adapter = this

        // Attach the ItemTouchHelper once the RecyclerView is set
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    override fun getItemCount(): Int {
        // One header row per group plus one row per profile. Groups of sizes 2 and 3 give 2 + 5 =
        // 7.
        return profileGroups.size + profileGroups.map { it.size }.sum()
    }

    override fun getItemViewType(position: Int): Int {
        val internalPosition = Position.fromFlatIndex(position, profileGroups)
        return if (internalPosition.isHeader) VIEW_TYPE_GROUP_HEADER else VIEW_TYPE_PROFILE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val internalPosition = Position.fromFlatIndex(position, profileGroups)
        if (internalPosition.isHeader && holder is HeaderViewHolder) {
            // A header resolves to index 0, so the heading comes from the first profile in the
            // group.
            val groupName = profileGroups.getOrNull(internalPosition.group)?.getOrNull(internalPosition.index)?.group?.name
            holder.setHeading(groupName ?: "Unknown Group")
        } else if (holder is ProfileViewHolder) {
            val profile = profileGroups.getOrNull(internalPosition.group)?.getOrNull(internalPosition.index)
            holder.bind(context, profile, internalPosition == selectedPosition)
            // The position is captured at bind time. A profile whose status is null or problematic
            // can't be selected.
            holder.itemView.setOnClickListener {
                if (profile != null && !profile.getStatus().isProblematic()) {
                    selectedPosition = internalPosition
                    listener?.onProfileSelected(profile)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            VIEW_TYPE_GROUP_HEADER -> {
                val itemView = inflater.inflate(R.layout.item_header, parent, false)
                HeaderViewHolder(itemView)
            }
            VIEW_TYPE_PROFILE -> {
                val itemView = inflater.inflate(R.layout.item_profile, parent, false)
                ProfileViewHolder(itemView)
            }
            else -> {
                // Only the two view types returned by getItemViewType reach this point.
                throw IllegalStateException("Unknown view type in ManageProfilesAdapter")
            }
        }
    }

    override fun onSelectionChanged(profile: Profile?) {
        for (groupIndex in profileGroups.indices) {
            val group = profileGroups[groupIndex]
            for (index in group.indices) {
                // The first matching profile wins. If nothing matches, the selection is cleared.
                if (group[index].hasSameSelection(profile)) {
                    val newPosition = Position(isHeader = false, group = groupIndex, index = index)
                    if (newPosition != selectedPosition) {
                        selectedPosition = newPosition
                    }
                    return
                }
            }
        }
        selectedPosition = null
    }

    /**
     * Handles changes to the profile list, organizing profiles into their respective groups.
     * Syncs call this off the main thread, so the new groups replace the shown ones on the main
     * thread together with the notification, and the list never lays out data it was not told of.
     */
    override fun onProfilesChanged(profiles: Collection<Profile>) {
        if (profiles.isEmpty()) {
            // MainScope uses the main dispatcher, so the notification runs after this call
            // returns.
            MainScope().launch {
                // Clear the list if there are no profiles
                profileGroups = mutableListOf()
                notifyDataSetChanged()
            }
            return
        }

        // Group profiles by their group id
        val profileGroups = mutableListOf<MutableList<Profile>>() // Clear previous data

        for (profile in profiles) {
            // Profiles with a null group id all fall into one shared group. Each lookup is linear
            // in the number of groups.
            val groupIndex = profileGroups.indexOfFirst { group ->
                group.firstOrNull()?.group?.id == profile.group?.id
            }
            if (groupIndex != -1) {
                profileGroups[groupIndex].add(profile)
            } else {
                profileGroups.add(mutableListOf(profile))
            }
        }

        // Sort groups alphabetically by group name
        if (profileGroups.size > 1) {
            // Compares the group name of each group's first profile. A null name sorts before any
            // name.
            profileGroups.sortWith(GroupNameComparator())
        }

        // Sort profiles within each group
        for (group in profileGroups) {
            group.sort() // Uses the Comparable implementation of Profile
        }

        MainScope().launch {
            this@ManageProfilesAdapter.profileGroups = profileGroups
            // Notify the adapter of data changes
            notifyDataSetChanged()

            // Update the selected position based on the currently selected profile
            val selectedProfile = profileManager.selectedProfile
            // Runs after the notify, so the selection is mapped onto the rebuilt groups.
            onSelectionChanged(selectedProfile)
        }
    }

    interface OnProfileActionListener {
        fun onProfileSelected(profile: Profile)
        fun onProfileDeleted(profile: Profile)
        fun onProfileRestored(profile: Profile)
    }

    /**
     * A row address. group is the index of the group, and index is the profile's index within it.
     * Headers carry index 0.
     */
    private data class Position(
        val isHeader: Boolean,
        val group: Int,
        val index: Int
    ) {

        /**
         * Valid for profile rows only. With group sizes [2, 3], (group 1, index 0) gives 0 + 1 + 3
         * = 4.
         */
        fun toFlatIndex(profileGroups: List<List<Profile>>): Int {
            // Calculate the item index in a flat (1-dimensional) structure
            // by adding 1 to account for the group header and summing the sizes of previous groups
            return index + 1 + profileGroups.take(group).sumOf { it.size + 1 } // +1 for the group header
        }

        companion object {
            /**
             * Walks the header and then the profiles, one group at a time. With sizes [2, 3]: 0 →
             * header of group 0, 2 → (0, 1), 3 → header of group 1, 4 → (1, 0). flatIndex must be
             * below getItemCount, or groupSizes is read past its end.
             */
            fun fromFlatIndex(flatIndex: Int, profileGroups: List<List<Profile>>): Position {
                var currentIndex = flatIndex
                var group = 0
                var index = 0
                var isHeader = true

                // Iterate through the groups and their items
                val groupSizes = profileGroups.map { it.size }
                while (currentIndex >= 0) {
                    // Each group starts with its header position
                    if (isHeader) {
                        // Leave the header only if the index lies past it
                        if (currentIndex >= 1) {
                            isHeader = false
                        }
                        currentIndex-- // Consume the header position
                    } else {
                        // Check if the current index is inside the current group
                        if (currentIndex < groupSizes[group]) {
                            index = currentIndex
                            break
                        }
                        // Move to the next group
                        currentIndex -= groupSizes[group] // Move past the current group
                        group++ // Move to the next group
                        isHeader = true // The next position is the header of the next group
                    }
                }

                return Position(isHeader, group, index)
            }
        }
    }

    private inner class SelectedPositionDelegate(initialValue: Position?) :
        ObservableProperty<Position?>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Position?, newValue: Position?) {
            // Deferred to the main thread. Flat indices are computed from profileGroups when the
            // block runs, not when the value changed. Rows that aren't laid out are skipped and
            // get their state on their next bind.
            MainScope().launch {
                if (oldValue != null) {
                    val oldPosition = oldValue.toFlatIndex(profileGroups)
                    val viewHolder = recyclerView?.findViewHolderForAdapterPosition(oldPosition)
                    if (viewHolder is ProfileViewHolder) {
                        viewHolder.setSelectedIndicatorVisible(false)
                    }
                }

                if (newValue != null) {
                    val newIndex = newValue.toFlatIndex(profileGroups)
                    val newViewHolder = recyclerView?.findViewHolderForAdapterPosition(newIndex)
                    if (newViewHolder is ProfileViewHolder) {
                        newViewHolder.setSelectedIndicatorVisible(true)
                    }
                }
            }
        }
    }

    companion object {
        private const val VIEW_TYPE_GROUP_HEADER = 0
        private const val VIEW_TYPE_PROFILE = 1
    }

    /**
     * Orders groups of profiles by the group name of each group's first profile.
     */
    class GroupNameComparator : Comparator<List<Profile>> {
        override fun compare(o1: List<Profile>, o2: List<Profile>): Int {
            return compareValues(
                o1.firstOrNull()?.group?.name,
                o2.firstOrNull()?.group?.name
            )
        }
    }


    private inner class SwipeCallback : ItemTouchHelper.Callback() {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // No support for moving items, so we return false
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            Log.d("ManageProfilesAdapter", "Item ${viewHolder.adapterPosition} has been swiped")

            // Get the deleted position and profile
            val position = Position.fromFlatIndex(viewHolder.adapterPosition, profileGroups)
            // getMovementFlags disallows swiping headers, so this position is always a profile
            // row.
            val group = profileGroups[position.group]
            val deletedProfile = group[position.index]

            // profileGroups isn't changed here. It is replaced only in onProfilesChanged.
            listener?.onProfileDeleted(deletedProfile)

            // Set up the undo Snackbar
            val snackbar = Snackbar.make(recyclerView!!, "Profile deleted", Snackbar.LENGTH_LONG)
            // Undo passes back the same Profile object that was captured when the row was swiped.
            snackbar.setAction("Undo") { listener?.onProfileRestored(deletedProfile) }
            snackbar.setActionTextColor(Color.WHITE)
            // Overrides the LENGTH_LONG passed to make.
            snackbar.duration = 5000 // 5 seconds
            snackbar.show()
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val position = Position.fromFlatIndex(viewHolder.adapterPosition, profileGroups)
            return if (position.isHeader) {
                // Prevent swiping for headers
                0
            } else {
                // Allow swiping profiles to the left
                makeMovementFlags(0, ItemTouchHelper.LEFT)
            }
        }

        override fun onChildDraw(
            canvas: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            val itemView = viewHolder.itemView
            val top = itemView.top
            val right = itemView.right
            // dX is negative on a left swipe, so this is the left edge of the uncovered strip. For
            // example, right 1080 and dX -300 give 780.
            val left = right + dX.toInt()
            val bottom = itemView.bottom
            val centerY = itemView.top + (itemView.height / 2)  // Calculate vertical center

            // Convert padding (16dp) to pixels
            val paddingInPixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics
            ).toInt()

            // Set clipping to only the area being swiped
            canvas.clipRect(left, top, right, bottom)

            // Draw red background over the clipped area
            val background = ColorDrawable(Color.RED)
            // The clip bounds match the swiped strip, so the red fill covers only the uncovered
            // area.
            background.bounds = canvas.clipBounds // Apply the same clip area
            background.draw(canvas)

            // Draw the delete icon
            val deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_24px)
                ?: throw IllegalStateException("Failed to load resource")
            deleteIcon.setTint(Color.WHITE) // Set the color as needed
            val iconWidth = deleteIcon.intrinsicWidth

            // Position the icon vertically centered and padded from the right edge
            val iconLeft =
                right - iconWidth - paddingInPixels // Padding between right edge and icon
            val iconRight = right - paddingInPixels // Padding between icon and right edge
            val iconTop = centerY - deleteIcon.intrinsicHeight / 2  // Top edge of the icon
            val iconBottom = centerY + deleteIcon.intrinsicHeight / 2  // Bottom edge of the icon

            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom)

            // Draw the icon only within the clipped area
            deleteIcon.draw(canvas)

            // Set up the Paint object for the text
            val textPaint = TextPaint().apply {
                isAntiAlias = true
                textSize =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 18f, context.resources.displayMetrics
                    )  // Set desired text size
                color = Color.WHITE// Set desired text color
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)  // Desired typeface
            }

            // Measure the bounds of the text
            val textBounds = Rect()
            val textString = "Delete"
            textPaint.getTextBounds(textString, 0, textString.length, textBounds)

            // Draw the text next to the icon
            canvas.drawText(
                textString,
                deleteIcon.bounds.left - paddingInPixels / 2 - textBounds.width().toFloat(),
                centerY.toFloat() + textBounds.height() / 2,
                textPaint
            )

            // Continue with default swipe behavior
            super.onChildDraw(
                canvas,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive
            )
        }

    }
}
