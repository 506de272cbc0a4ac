/*
 * Hosts one RecommendFragment inside a FrameLayout built in code and passes refresh calls on to
 * it.
 */
package app.common.core.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.recommend.adapter.RecommendFragment
import com.talradex.quickback.R

/**
 * The everyone's-apps list (RecommendFragment) that the online search shows under the hot apps of a
 * personal account. refresh() re-marks the apps already in my apps after the app list changes.
 */
class SearchResultFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.fl_search_result }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After a recreation the child fragment manager restores the child on its own, so adding
        // again would stack a second list.
        if (childFragmentManager.findFragmentById(R.id.fl_search_result) == null) {
            childFragmentManager.beginTransaction().add(R.id.fl_search_result, RecommendFragment()).commit()
        }
    }

    fun refresh() {
        // A fragment's childFragmentManager throws before the fragment is attached. The commit
        // above is asynchronous, so an early refresh finds no child and does nothing.
        if (!isAdded) return
        (childFragmentManager.findFragmentById(R.id.fl_search_result) as? RecommendFragment)?.refreshMyAppFlags()
    }
}
