/*
 * Gives the dropdown a default title in init, which runs after DropDownDialog's own init. It also
 * offers size-named forms of setItems and setOnItemSelected.
 */
package app.core.common.dialog

import android.app.Activity
import app.common.core.dialog.DropDownDialog
import com.talradex.quickback.R
import com.talradex.quickback.model.DropDownItem

/** The enterprise-size picker: a DropDownDialog titled with the size question. */
class SizeSelectionDialog() : DropDownDialog() {

    /**
     * As in DropDownDialog, the activity argument is ignored.
     */
    constructor(activity: Activity) : this()

    init {
        defaultTitleRes = R.string.select_enterprise_size
    }

    fun updateSizes(sizes: List<DropDownItem>, selectedId: String) = setItems(sizes, selectedId)

    fun setOnSizeSelectedListener(listener: (Int) -> Unit) = setOnItemSelected(listener)
}
