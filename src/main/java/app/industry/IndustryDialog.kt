/*
 * Shows a two-column bottom-sheet picker: the left list holds the first-level entries of the list
 * passed in, and the right list holds the children of the tapped entry. The chosen pair of indices
 * lives in the companion, so it outlives each dialog and preselects and scrolls both lists the
 * next time one opens, unless onCreate sees a list with other first-level ids. A left tap only
 * changes which children show. A right tap commits the pair and dismisses, and
 * dismissAllowingStateLoss then passes the child's id and a "parent-child" name to the listener.
 */
package app.industry

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.IndustryBean
import me.jessyan.autosize.AutoSizeCompat
import java.io.Serializable

class IndustryDialog : BottomSheetDialogFragment() {

    companion object {

        /**
         * First is the first-level index and second the child index; -1 means no child is chosen,
         * so a fresh picker highlights the first group with no child.
         */
        private var mSelection: Pair<Int, Int> = Pair(0, -1)

        var selection: Pair<Int, Int>
            get() = mSelection
            set(value) {
                mSelection = value
            }

        /**
         * The first-level ids of the list mSelection was made in. One picker class serves several
         * lists (industries, provinces), so a selection only holds for the list it belongs to.
         */
        private var mSelectionKey: List<Int>? = null

        fun newInstance(list: List<IndustryBean>): IndustryDialog {
            val dialog = IndustryDialog()
            val args = Bundle()
            // A list that is not Serializable is stored as null, so onCreate reads a null list.
            args.putSerializable("list", list as? Serializable)
            dialog.arguments = args
            return dialog
        }
    }


    private var mDismissListener: ((id: String, name: String) -> Unit)? = null
    /**
     * First-level index last tapped in the left list of this dialog; it stays -1 until a left tap.
     */
    private var mRightPosition: Int = -1
    private var industries: List<IndustryBean>? = null

    private var leftAdapter: IndustryAdapter? = null
    private var rightAdapter: IndustryChildrenAdapter? = null
    private var contentView: View? = null


    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()

        // With no listener nothing is reported. If the list or the group's children are null,
        // children is null, so the id passed is the text "null" and the name ends in a bare dash.
        val mDismissListener = mDismissListener ?: return
        val children = industries?.get(mSelection.first)?.children?.get(mSelection.second)
        mDismissListener(children?.id.toString(),
            industries?.get(mSelection.first)?.name.orEmpty()
                    + "-" + children?.name.orEmpty())
    }

    private fun scrollToSelection(manager: LinearLayoutManager, position: Int) {
        if (position == -1) {
            return
        }
        manager.scrollToPositionWithOffset(position, 0)
        manager.stackFromEnd = true
    }


    fun setDismissListener(dismissListener: ((id: String, name: String) -> Unit)): IndustryDialog {
        this.mDismissListener = dismissListener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        industries = arguments?.getSerializable("list") as? MutableList<IndustryBean>
        // A selection made in another list starts over, so its indices never reach into this one.
        val key = industries?.map { it.id }
        // Example: a selection made in a list with ids [1, 2, 3] is kept when that list opens
        // again, but it resets to (0, -1) when a list with ids [11, 12] opens. A null list gives a
        // null key, which matches the initial key, so nothing resets.
        if (key != mSelectionKey) {
            mSelection = Pair(0, -1)
            mSelectionKey = key
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        AutoSizeCompat.autoConvertDensity(resources, 720F, true)

        val inflater = LayoutInflater.from(context)
        contentView = inflater.inflate(R.layout.dialog_industry, null)

        // setContentView wraps the view in the bottom-sheet container, whose background is then
        // made transparent so only the layout's own background shows.
        dialog.apply {
            setContentView(contentView!!)
        }

        (contentView?.parent as View).setBackgroundColor(resources.getColor(android.R.color.transparent))

        val params = contentView?.layoutParams
        // The sheet gets 99% of the screen height, e.g. 1980 px on a 2000 px screen; assigning
        // layoutParams again applies the new height.
        val contentViewHeight = (resources.displayMetrics.heightPixels * 0.99).toInt()
        params?.height = contentViewHeight
        contentView?.layoutParams = params


        // 一级分类
        contentView?.findViewById<RecyclerView>(R.id.rv_left)?.apply {

            val linearLayoutManager = LinearLayoutManager(MyApplication.context, LinearLayoutManager.VERTICAL, false)
            layoutManager = linearLayoutManager
            setHasFixedSize(true)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

            leftAdapter = IndustryAdapter(industries, mSelection.first)
            adapter = leftAdapter

            scrollToSelection(linearLayoutManager, mSelection.first)
        }


        contentView?.findViewById<RecyclerView>(R.id.rv_right)?.apply {

            val linearLayoutManager = LinearLayoutManager(MyApplication.context, LinearLayoutManager.VERTICAL, false)
            layoutManager = linearLayoutManager
            setHasFixedSize(true)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

            rightAdapter = IndustryChildrenAdapter()
            adapter = rightAdapter

            scrollToSelection(linearLayoutManager, mSelection.second)

            addOnItemTouchListener(NoInterceptTouchListener())
        }


        // Fills the right list for the stored group before any tap; an empty or null list gets an
        // empty list instead of reading entry 0.
        rightAdapter?.setItems(
            if ((industries?.size ?: 0) > 0) industries?.get(mSelection.first)?.children else ArrayList(),
            mSelection.second
        )

        // 一级分类点击事件
        leftAdapter?.setOnItemClickListener { position ->
            mRightPosition = position
            // The stored child stays highlighted only when the tapped group is the stored one;
            // otherwise -1 highlights none.
            rightAdapter?.setItems(industries?.get(position)?.children, if (mSelection.first == position) mSelection.second else -1)
        }

        // 二级分类点击事件
        rightAdapter?.setOnItemClickListener { position ->
            mSelection =  Pair( if (mRightPosition == -1) mSelection.first else mRightPosition, position)
            // The pair is stored before dismissing because dismissAllowingStateLoss reads
            // mSelection to build the listener's arguments. Example: with (2, 5) stored, tapping
            // left 4 then right 1 gives (4, 1), while a right tap with no left tap gives (2, 1).
            dismissAllowingStateLoss()
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        val parent = contentView?.parent as View
        val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(parent)
        // Measuring with 0, 0 (unspecified width and height) yields the sheet's natural height,
        // and using it as the peek height opens the sheet at full content height.
        parent.measure(0, 0)
        val peekHeight = parent.measuredHeight
        behavior.peekHeight = peekHeight
    }

    /**
     * Each touch on the right list asks its parents not to intercept, so vertical drags scroll the
     * children instead of dragging the sheet; returning false leaves the events to the list
     * itself.
     */
    private class NoInterceptTouchListener : RecyclerView.OnItemTouchListener {

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            rv.parent.requestDisallowInterceptTouchEvent(true)
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }
    }
}
