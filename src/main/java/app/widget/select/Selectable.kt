package app.widget.select

/** What a drag selection works on (the adapter side). */
interface Selectable {
    fun getItemCount(): Int

    fun canSelect(position: Int): Boolean

    fun setSelected(position: Int, selected: Boolean)

    fun isSelected(position: Int): Boolean
}
