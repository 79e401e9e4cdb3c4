/*
 * Extends the bottom sheet behaviour with an on/off switch. While it is off, the touch,
 * nested-scroll and pre-fling callbacks return false or do nothing, so the sheet ignores drags.
 * setEnabled can flip the flag at any time, and each callback reads it on entry. Even while it is
 * on, a nested scroll is not started when the target can still scroll up or is a
 * SwipeRefreshLayout.
 */
package com.belleren.client.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

class LockableBottomSheetBehaviour<V : View> : BottomSheetBehavior<V> {

    /**
     * Every overridden callback reads this flag. It starts as true, so a new behaviour acts like
     * the base class until setEnabled(false) is called.
     */
    private var enabled = true

    constructor() : super()
    /**
     * CoordinatorLayout uses this two-argument constructor when the behaviour is named in a layout
     * attribute.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        return when {
            !enabled -> false
            target.canScrollVertically(-1) -> false // Let the target scroll up first
            target is SwipeRefreshLayout -> false // If this is a SwipeRefreshLayout, ignore it
            else -> super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
        }
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        return when {
            !enabled -> false
            else -> super.onInterceptTouchEvent(parent, child, event)
        }
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        return when {
            !enabled -> false
            else -> super.onTouchEvent(parent, child, event)
        }
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: V, target: View, velocityX: Float, velocityY: Float): Boolean {
        return when {
            !enabled -> false
            else -> super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
        }
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        when {
            !enabled -> { /* Do nothing, we're locked. */
            }
            else -> super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        }
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    companion object Factory {
        fun <V : View> from(view: V): LockableBottomSheetBehaviour<V> {
            // The cast throws ClassCastException when the view's behaviour is a plain
            // BottomSheetBehavior. BottomSheetBehavior.from itself throws when the view has no
            // such behaviour. The generic parameter is not checked.
            @Suppress("UNCHECKED_CAST")
            return BottomSheetBehavior.from(view) as LockableBottomSheetBehaviour<V>
        }
    }
}
