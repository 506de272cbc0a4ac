/*
 * Shows a titled list of choices as a bottom sheet-style dialog fragment that fills the width.
 * setTitle and setItems store their values and rebind at once when a view exists; otherwise
 * onViewCreated binds them later. Rows are rebuilt from scratch on every bind. Each row's click
 * reports its index to the listener, and the dialog stays open until the caller dismisses it. A
 * dialog recreated from saved state dismisses itself, because its items and listener were not
 * saved.
 */
package app.common.core.dialog

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.talradex.quickback.R
import com.talradex.quickback.model.DropDownItem

/**
 * A bottom list of choices with a title. The item whose id equals the selected id is marked;
 * tapping an item calls the listener with its position (the caller dismisses).
 * Items and title may be set before or after show().
 */
open class DropDownDialog() : AppCompatDialogFragment() {

    /**
     * The activity argument is ignored. The no-argument constructor is the one the fragment
     * manager uses when it recreates the fragment.
     */
    constructor(activity: Activity) : this()

    /** Shown when no title is set. */
    protected var defaultTitleRes = 0
    private var title: String? = null
    private var items: List<DropDownItem> = emptyList()
    /**
     * The initial null matches no item, so nothing is marked until setItems is called.
     */
    private var selectedId: String? = null
    private var onItemSelected: ((Int) -> Unit)? = null

    init {
        // The style is set at construction, so it is already in place when the dialog is built
        // after onCreate.
        setStyle(STYLE_NORMAL, R.style.ActionDialog)
    }

    /**
     * The tag is the runtime class's simple name. For a SizeSelectionDialog, the tag is
     * "SizeSelectionDialog".
     */
    fun show(manager: FragmentManager) = show(manager, javaClass.simpleName)

    fun setOnItemSelected(listener: (Int) -> Unit) {
        onItemSelected = listener
    }

    fun setTitle(title: String) {
        this.title = title
        // The view exists only between onCreateView and onDestroyView. A title set before show()
        // is only stored, and onViewCreated binds it later.
        view?.let { bind(it) }
    }

    fun setItems(items: List<DropDownItem>, selectedId: String) {
        // The list is copied, so later changes to the caller's list do not alter the rows.
        this.items = items.toList()
        this.selectedId = selectedId
        view?.let { bind(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored dialog has lost its items and listener.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_drop_down, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bind(view)
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog has been created, so the gravity and full-width
        // layout are applied here, just before the dialog shows.
        dialog?.window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun bind(root: View) {
        val titleView = root.findViewById<TextView>(R.id.dd_title)
        // The order of preference is the set title, then defaultTitleRes, then an empty string. An
        // empty result hides the title view on the next line.
        titleView.text = title ?: if (defaultTitleRes != 0) getString(defaultTitleRes) else ""
        titleView.visibility = if (titleView.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        val list = root.findViewById<LinearLayout>(R.id.dd_items)
        // Existing rows are cleared first, so each call to setItems or setTitle replaces the rows
        // rather than appending duplicates.
        list.removeAllViews()
        val inflater = LayoutInflater.from(root.context)
        items.forEachIndexed { index, item ->
            val row = inflater.inflate(R.layout.item_drop_down, list, false) as TextView
            row.text = item.name
            // Ids are compared as text. An item with id 3 is marked when selectedId is "3".
            val selected = item.id.toString() == selectedId
            row.isSelected = selected
            row.setTextColor(ContextCompat.getColor(root.context, if (selected) R.color.colorPrimary else R.color.text_primary))
            // Each row captures its own position in items, and that position is what the listener
            // receives.
            row.setOnClickListener { onItemSelected?.invoke(index) }
            list.addView(row)
        }
    }
}
