package app.widget.select

import android.content.Context

/** What a drag selection works on (the adapter side). */
interface Selectable {
    fun getItemCount(): Int

    fun canSelect(position: Int): Boolean

    fun setSelected(position: Int, selected: Boolean)

    fun isSelected(position: Int): Boolean

    companion object {
        /** The touch listener that drag-selects on [selectable]; same as SelectTouchListener.create. */
        fun create(context: Context, selectable: Selectable, config: SelectTouchListener.() -> Unit = {}): SelectTouchListener =
            SelectTouchListener.create(context, selectable, config)
    }
}
