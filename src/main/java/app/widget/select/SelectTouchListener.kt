/*
 * Turns finger moves over a RecyclerView into selection changes on a Selectable. setDragEnabled
 * arms the listener and selects the first item. onInterceptTouchEvent then claims the gesture, and
 * each move over a new adapter position goes to dragTo, which selects by range or by path. UP or
 * CANCEL disarms it. Every change goes through select, which skips items that cannot be selected
 * or already have the wanted state.
 */
package app.widget.select

import android.content.Context
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

/**
 * Drag selection for a RecyclerView: after setDragEnabled(true, position) (usually from a long
 * press) moving the finger selects items, by range or by path (setMode), until it lifts.
 * Add it with RecyclerView.addOnItemTouchListener.
 */
class SelectTouchListener private constructor(private val selectable: Selectable) : RecyclerView.OnItemTouchListener {

    private var mode = SelectMode.RANGE
    private var active = false
    /**
     * initialPosition anchors a range. lastPosition is the item last reached; it is used to skip
     * repeats and to find the items a shrinking range leaves behind.
     */
    private var initialPosition = RecyclerView.NO_POSITION
    private var lastPosition = RecyclerView.NO_POSITION

    fun setMode(mode: SelectMode) {
        this.mode = mode
    }

    /** Starts (true, the first item, which gets selected) or stops (false, any) a drag selection. */
    fun setDragEnabled(enabled: Boolean, position: Int) {
        if (!enabled) {
            active = false
            return
        }
        // A start position out of range does nothing and leaves any earlier drag as it was.
        if (position < 0 || position >= selectable.getItemCount()) return
        active = true
        initialPosition = position
        lastPosition = position
        select(position, true)
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (!active) return false
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            active = false
            return false
        }
        // Claiming every event while active sends the events to onTouchEvent instead of letting
        // the list scroll.
        return true
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // A move over a gap between items finds no child and is ignored.
                val child = rv.findChildViewUnder(e.x, e.y) ?: return
                dragTo(rv.getChildAdapterPosition(child))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> active = false
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit

    private fun dragTo(position: Int) {
        if (position == RecyclerView.NO_POSITION || position == lastPosition) return
        when (mode) {
            // PATH never deselects, so an item passed over stays selected even when the finger
            // comes back.
            SelectMode.PATH -> select(position, true)
            SelectMode.RANGE -> {
                val from = min(initialPosition, position)
                val to = max(initialPosition, position)
                // Clears items from the previous range that fall outside the new one. With anchor
                // 2 and last 6, moving to 4 deselects 5 and 6 and keeps 2 to 4.
                for (i in min(initialPosition, lastPosition)..max(initialPosition, lastPosition)) {
                    if (i < from || i > to) select(i, false)
                }
                for (i in from..to) select(i, true)
            }
        }
        lastPosition = position
    }

    private fun select(position: Int, selected: Boolean) {
        if (selectable.canSelect(position) && selectable.isSelected(position) != selected) {
            selectable.setSelected(position, selected)
        }
    }

    companion object {
        /**
         * config runs on the new listener before it is returned, for example {
         * setMode(SelectMode.PATH) }.
         */
        fun create(context: Context, selectable: Selectable, config: SelectTouchListener.() -> Unit = {}): SelectTouchListener =
            SelectTouchListener(selectable).apply(config)
    }
}
