/*
 * Shows a three-column grid of interests loaded through CollectInterestViewModel and lets the user
 * mark several of them before moving on. The view model posts the fetched list to LiveData, and
 * the observer re-applies the ids remembered from the last "next" click before handing the list to
 * InterestAdapter. Pressing next uploads the marked ids, hides this fragment and adds
 * RecommendAppsFragment on the back stack. When that fragment is popped, this one is shown again
 * and refetches, so selectedIds is what keeps earlier choices marked.
 */
package app.collect.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.base.BaseVmFragment
import app.ui.choice.InterestAdapter
import app.util.DimensionUtils
import app.util.LanguageSettings
import app.util.showToast
import app.widget.GridSpacingDecoration
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.InterestsBean
import java.util.Locale

class CollectInterestFragment : BaseVmFragment<CollectInterestViewModel>() {

    /**
     * Created in onActivityCreated; until then it is null and every ?. call on it does nothing.
     */
    private var interestAdapter: InterestAdapter? = null

    // ids of the interests selected on the last "next" click
    private var selectedIds: List<Int>? = null

    override fun getViewModelClass(): Class<CollectInterestViewModel> = CollectInterestViewModel::class.java

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_collect_interest, container, false)

    /**
     * The order here matters: the adapter must exist before the first list can arrive, and the
     * click listeners are attached last.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // prevent click event
        this.view?.isClickable = true

        // set back string
        val tvBack = requireView().findViewById<AppCompatTextView>(R.id.tv_back)
        // Only the language code is compared, so "zh" in any region gets the Chinese label and
        // every other language gets "< Return".
        tvBack?.text = when (LanguageSettings.getLocale().language) {
            Locale("zh").language -> "< 返回"
            else -> "< Return"
        }

        // RecyclerView
        val rvInterest = requireView().findViewById<RecyclerView>(R.id.rv_interest)
        rvInterest?.apply {
            // The application context is used for the layout manager and the dp conversions, not
            // the fragment's own context.
            val ctx = MyApplication.appContext
            // grid layout
            layoutManager = GridLayoutManager(ctx, 3, RecyclerView.VERTICAL, false)
            // The RecyclerView's size does not depend on how many interests the adapter holds, so
            // item changes need no full relayout.
            setHasFixedSize(true)
            // prevent change item animation
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // decoration
            addItemDecoration(
                GridSpacingDecoration(3, DimensionUtils.dp2px(ctx, 32f), DimensionUtils.dp2px(ctx, 28f))
            )
            // adapter
            interestAdapter = InterestAdapter()
            adapter = interestAdapter
        }

        // Calling this before observe loses nothing, because LiveData delivers its latest value to
        // an observer that subscribes later.
        viewModel.loadInterests()

        // listen interests changed
        viewModel.getInterests().observe(viewLifecycleOwner) {
            onInterestsLoaded(it)
        }

        // buttons
        val btNext = requireView().findViewById<AppCompatButton>(R.id.bt_next)
        btNext?.setOnClickListener { v -> onNextClicked(v) }
        tvBack?.setOnClickListener { v -> onReturnClicked(v) }
    }

    /**
     * This fires when RecommendAppsFragment is popped and this fragment is shown again; the fresh
     * list has lost the adapter's marks until onInterestsLoaded restores them.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // refresh data
        if (!hidden) {
            viewModel.loadInterests()
        }
    }

    /**
     * Marks every item whose id is in selectedIds but never clears a flag. For example, with
     * selectedIds [2, 5] and ids 1 to 6, items 2 and 5 are marked. A null list is ignored, and
     * before the first next click the flags stay as the server sent them.
     */
    private fun onInterestsLoaded(interests: List<InterestsBean>?) {
        interests?.let { list ->
            for (i in list) {
                selectedIds?.let {
                    if (it.contains(i.id)) {
                        i.is_select = true
                    }
                }
            }
            interestAdapter?.setInterests(list)
        }
    }

    private fun onNextClicked(v: View) {
        val selected = interestAdapter?.getInterests()?.filter { it.is_select }
        // A null list (no adapter) and an empty one both show the hint. isNullOrEmpty also lets
        // the compiler treat selected as non-null below.
        if (selected.isNullOrEmpty()) {
            showToast(resources.getString(R.string.collect_interest_unselect_hint))
            return
        }
        // save selected
        selectedIds = selected.map { it.id }

        // upload the selected interests
        viewModel.updateMemberDetails(selectedIds?.toIntArray())

        // go to Recommend
        activity?.supportFragmentManager?.beginTransaction()
            ?.hide(this)
            ?.add(android.R.id.content, RecommendAppsFragment.newInstance())
            ?.addToBackStack("CollectRecommendFragment")
            ?.commit()
    }

    /**
     * Pops the top back stack entry, reversing the transaction that showed this fragment.
     */
    private fun onReturnClicked(v: View) {
        activity?.supportFragmentManager?.popBackStack()
    }

    companion object {
        fun newInstance(): CollectInterestFragment {
            return CollectInterestFragment()
        }
    }
}
