/*
 * Shows a four-column grid of jobs where the adapter tracks a single selected position. Pressing
 * next uploads that job's id and adds CollectInterestFragment on the back stack while hiding this
 * one. Jobs are fetched on creation and again whenever the fragment is shown after being hidden.
 * The root view takes focus so that the back key can be consumed here.
 */
package app.collect.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.base.BaseVmFragment
import app.ui.choice.JobAdapter
import app.util.DimensionUtils
import app.util.showToast
import app.widget.GridSpacingDecoration
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R

class CollectJobFragment : BaseVmFragment<CollectJobViewModel>() {

    private var jobAdapter: JobAdapter? = null

    override fun getViewModelClass(): Class<CollectJobViewModel> = CollectJobViewModel::class.java

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_collect_job, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // prevent click event and swallow the back key
        this.view?.apply {
            isClickable = true
            // The view must be focusable in touch mode and hold focus, or the key listener below
            // never receives events.
            isFocusableInTouchMode = true
            requestFocus()
            // Returning true for KEYCODE_BACK consumes both the down and up events. Other keys
            // return false and pass on.
            setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        }

        // RecyclerView
        val rvJob = requireView().findViewById<RecyclerView>(R.id.rv_job)
        // The 21dp spacing on both axes matches the four spans given to the decoration.
        rvJob?.apply {
            val ctx = MyApplication.appContext
            // grid layout
            layoutManager = GridLayoutManager(ctx, 4, RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            // prevent change item animation
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // decoration
            addItemDecoration(
                GridSpacingDecoration(4, DimensionUtils.dp2px(ctx, 21f), DimensionUtils.dp2px(ctx, 21f))
            )
            // adapter
            jobAdapter = JobAdapter()
            adapter = jobAdapter
        }

        viewModel.loadJobs()

        // listen jobs changed
        viewModel.jobs.observe(viewLifecycleOwner) { list ->
            if (list != null) {
                // A null list is skipped, so the adapter keeps its current jobs.
                jobAdapter?.setJobs(list)
            }
        }

        // buttons
        val btNext = requireView().findViewById<AppCompatButton>(R.id.bt_next)
        btNext?.setOnClickListener { v -> onNextClicked(v) }
    }

    /**
     * This fires when CollectInterestFragment pops itself through its return label and this
     * fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // refresh data
        if (!hidden) {
            viewModel.loadJobs()
        }
    }

    private fun onNextClicked(v: View) {
        // -1 means no job is selected
        if (jobAdapter?.getSelectedPosition() == -1) {
            showToast(resources.getString(R.string.collect_job_unselect_hint))
            return
        }
        // The selected position indexes the adapter's current list; for example, position 2 yields
        // the third job's id.
        val jobId = jobAdapter?.getJobs()?.get(jobAdapter?.getSelectedPosition()!!)?.id

        // upload the selected job
        viewModel.updateMemberDetails(jobId)

        // go to Interest
        activity?.supportFragmentManager?.beginTransaction()
            ?.hide(this)
            ?.add(android.R.id.content, CollectInterestFragment.newInstance())
            ?.addToBackStack("CollectInterestFragment")
            ?.commit()
    }
}
