/*
 * Attaches a lockable bottom-sheet behaviour to a fragment's root view and offers collapse,
 * expand, drag locking and an expansion check on top of it. Subclasses call setupSheet from
 * onCreateView; until then sheetBehaviour is null, so every control call does nothing and
 * isExpanded returns false. State and slide events from the behaviour are passed to stateCallback
 * and slideCallback. After the view is destroyed, clearCache lets subclasses drop view-bound data.
 */
package app.profiles.manage

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.belleren.client.android.ui.LockableBottomSheetBehaviour

abstract class BottomSheetFragment<V: View> : Fragment() {
    private var sheetBehaviour: LockableBottomSheetBehaviour<V>? = null
    var slideCallback: ((Float) -> Unit)? = null
        private set
    var stateCallback: ((Int) -> Unit)? = null

    open fun collapse() {
        if (sheetBehaviour?.state != BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehaviour?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    open fun expand() {
        if (sheetBehaviour?.state != BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun setDraggable(draggable: Boolean) {
        sheetBehaviour?.setEnabled(draggable)
    }

    fun isExpanded(): Boolean {
        return sheetBehaviour?.let {
            // Only the collapsed and hidden states count as not expanded, so dragging, settling
            // and any other state report true.
            it.state != BottomSheetBehavior.STATE_COLLAPSED && it.state != BottomSheetBehavior.STATE_HIDDEN
        } ?: false
    }

    // Must be called in onCreateView.
    // If you modify the main view of this sheet, please call this method with the updated reference.
    fun setupSheet(sheetView: V) {
        sheetBehaviour = LockableBottomSheetBehaviour.from<V>(sheetView).also {
            it.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // The callbacks are read when each event fires, so they can be assigned after
                    // setupSheet, as SelectServer does with stateCallback.
                    stateCallback?.invoke(newState)
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    slideCallback?.invoke(slideOffset)
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    abstract fun clearCache()
}
