/*
 * The setters only record values, which are applied at two points. onCreateView picks the content
 * (the given view, otherwise the inflated layout, otherwise the built-in two-button layout) and
 * adds a title when one is set. onStart sizes and places the window. View-level setters go through
 * onView, which runs them at once when the view exists and otherwise queues them for
 * onViewCreated. The Boolean? fields keep null for "not set", so the dialog's own behaviour stays
 * unless a setter was called.
 */
package app.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.talradex.quickback.R

/**
 * The app's one dialog builder: a DialogFragment around a layout resource or a ready view.
 * Every setter may be called before or after show(); view work waits until the view exists.
 * With neither layout nor view it shows a two-button dialog whose buttons run leftClick/rightClick.
 */
open class BottomDialog : AppCompatDialogFragment() {

    /** Window width and height in px; 0 keeps the default. */
    var mWidth = 0
    var mHeight = 0

    /** The two buttons of the built-in layout (used when no layout or view is given). */
    var leftClick: (() -> Unit)? = null
    var rightClick: (() -> Unit)? = null

    /**
     * 0 means no layout, since 0 is never a valid resource id.
     */
    private var layoutRes = 0
    private var customView: View? = null
    private var titleRes = 0
    private var gravity = Gravity.CENTER
    private var animStyle = 0
    /**
     * null means setOutCancel was never called, and onStart then leaves the dialog's own setting
     * alone.
     */
    private var outCancel: Boolean? = null
    private var shadow: Boolean? = null
    /**
     * View actions called before the view exists; they run in call order in onViewCreated and are
     * then emptied, so each one runs on one view only.
     */
    private val pending = mutableListOf<(View) -> Unit>()

    init {
        // Called in init so the default style is in place before the dialog is created, which is
        // when DialogFragment reads it.
        setStyle(STYLE_NORMAL, R.style.AppDialogStyle)
    }

    fun setStyle(styleRes: Int) = setStyle(STYLE_NORMAL, styleRes)

    /** Window enter/exit animations (a style with windowEnterAnimation/windowExitAnimation). */
    fun setAnimStyle(styleRes: Int) {
        animStyle = styleRes
    }

    fun setLayout(layoutRes: Int) {
        this.layoutRes = layoutRes
    }

    fun setContentView(view: View) {
        customView = view
    }

    /** A title shown above the content. */
    fun setTitle(titleRes: Int) {
        this.titleRes = titleRes
    }

    fun setGravity(gravity: Int) {
        this.gravity = gravity
    }

    fun setOutCancel(cancel: Boolean) {
        outCancel = cancel
    }

    /** Dims what lies behind the dialog (true) or not (false). */
    fun enableShadow(enable: Boolean) {
        shadow = enable
    }

    /**
     * findViewById is followed by ?., so an id that is not in the shown layout is simply ignored.
     */
    fun setText(viewId: Int, text: CharSequence?) = onView { it.findViewById<TextView>(viewId)?.text = text }

    fun setTextGravity(viewId: Int, gravity: Int) = onView { it.findViewById<TextView>(viewId)?.gravity = gravity }

    fun setImage(viewId: Int, drawableRes: Int) = onView { it.findViewById<ImageView>(viewId)?.setImageResource(drawableRes) }

    fun setButtonBackground(viewId: Int, drawableRes: Int) = onView { it.findViewById<View>(viewId)?.setBackgroundResource(drawableRes) }

    fun setClickListener(viewId: Int, listener: (View) -> Unit) =
        onView { root -> root.findViewById<View>(viewId)?.setOnClickListener { listener(it) } }

    fun show(manager: FragmentManager) = show(manager, javaClass.simpleName)

    private fun onView(action: (View) -> Unit) {
        val root = view
        if (root != null) action(root) else pending.add(action)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A given view is first taken out of any earlier parent, since a view that has a parent
        // cannot be added again; it takes priority over a layout that is also set.
        val content = customView?.also { (it.parent as? ViewGroup)?.removeView(it) }
            ?: if (layoutRes != 0) inflater.inflate(layoutRes, container, false) else null
        if (content == null) {
            val default = inflater.inflate(R.layout.dialog_bottom_default, container, false)
            val title = default.findViewById<TextView>(R.id.bd_title)
            if (titleRes != 0) title.setText(titleRes) else title.visibility = View.GONE
            // With no handler set, the button dismisses; a set handler runs instead, and the
            // dialog then stays open unless the handler dismisses it.
            default.findViewById<View>(R.id.bd_left).setOnClickListener { leftClick?.invoke() ?: dismiss() }
            default.findViewById<View>(R.id.bd_right).setOnClickListener { rightClick?.invoke() ?: dismiss() }
            return default
        }
        // Without a title the content is returned as it is, keeping its own background.
        if (titleRes == 0) return content
        // With a title, the title and the content are stacked in a vertical LinearLayout with the
        // bg_dialog_white background.
        val root = LinearLayout(inflater.context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundResource(R.drawable.bg_dialog_white)
        val title = inflater.inflate(R.layout.dialog_bottom_title, root, false) as TextView
        title.setText(titleRes)
        root.addView(title)
        root.addView(content)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Queued setters run before the message check below, so a text set before show() keeps
        // bd_message visible.
        pending.forEach { it(view) }
        pending.clear()
        // bd_message is looked up in whatever layout is shown, so a custom layout with that id is
        // hidden the same way when its text is empty.
        view.findViewById<TextView>(R.id.bd_message)?.let { if (it.text.isNullOrEmpty()) it.visibility = View.GONE }
    }

    override fun onStart() {
        super.onStart()
        // The dialog and its window exist by onStart; a setter called after this point only takes
        // effect at the next onStart.
        val dialog = dialog ?: return
        outCancel?.let { dialog.setCanceledOnTouchOutside(it) }
        val window = dialog.window ?: return
        window.setGravity(gravity)
        val params = window.attributes
        params.width = when {
            mWidth > 0 -> mWidth
            // Bottom gravity with no width given fills the full width; any other gravity uses 85%
            // of the screen width, e.g. 918 px on a screen 1080 px wide.
            gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM -> WindowManager.LayoutParams.MATCH_PARENT
            else -> (resources.displayMetrics.widthPixels * 0.85f).toInt()
        }
        params.height = if (mHeight > 0) mHeight else WindowManager.LayoutParams.WRAP_CONTENT
        if (animStyle != 0) params.windowAnimations = animStyle
        // Assigning the attributes back is what applies them to the window.
        window.attributes = params
        when (shadow) {
            true -> {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                window.setDimAmount(0.5f)
            }
            false -> window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            null -> Unit
        }
    }
}
