/*
 * Runs an app search screen whose multi-state layout and an optional SearchResultFragment switch
 * between a resting view, search results and an upload prompt, depending on the query and on
 * whether the current user is personal. Typed text flows from the SearchView through a debounce
 * and a blank-query filter into searchRecommendApps, and each response picks the state to show.
 * Tapping a result calls addUserApps; the addResult observer then flags that item, records its id
 * in the activity's nameSet and re-emits the activity's appListFlow. A collector started in
 * initView re-marks every listed app on each such emission. All coroutines run under job, which is
 * created in onCreate, has its children cancelled in onDestroyView and is itself cancelled in
 * onDestroy.
 */
package com.talradex.quickback.ui.searchservice

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.internal.FlowLayout
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.my.uploadapp.UpLoadAppActivity
import com.talradex.quickback.widget.MultiStateLayout
import app.api.ApiService
import app.base.BaseVmFragment
import app.recommend.adapter.AppRecommendAdapter
import app.common.core.ui.search.SearchResultFragment
import app.search.SearchAppViewModel
import app.util.AdManager
import app.util.DimensionUtils
import app.util.hideKeyboard
import app.util.queryFlow
import app.util.setActionModeCallback
import app.style.TextStyleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class SearchAppFragment : BaseVmFragment<SearchAppViewModel>(), CoroutineScope {
    /**
     * Parent job of this scope; it is assigned in onCreate, so no coroutine may be launched before
     * onCreate has run.
     */
    private lateinit var job: Job

    /**
     * Set in onCreate with an unchecked cast, so the host activity must be a MainActivity.
     */
    private var mainActivity: MainActivity? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    companion object {
        fun newInstance() = SearchAppFragment()
    }

    private val adapter = AppRecommendAdapter()
    /**
     * Created only for personal users; when it stays null, the show and hide calls in the state
     * helpers change nothing but the layout state.
     */
    private var resultFragment: SearchResultFragment? = null

    private var user: User? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_search_app, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Read once; every later isPersonal check in this fragment uses this snapshot.
        user = User.getUser()
        initView()
        initListener()
        if (user?.isPersonal() == true) {
            viewModel().getHotApps()
            resultFragment = SearchResultFragment()

            // Added through the activity's fragment manager rather than a child manager, which is
            // why onDestroy has to remove it explicitly.
            activity?.also {
                it.supportFragmentManager.beginTransaction()
                    .add(R.id.fl_content, resultFragment!!)
                    .commitAllowingStateLoss()
            }
        }
        // Both observers are registered for every user type, not only personal ones.
        viewModel().hotAppNames.observe(viewLifecycleOwner) { names ->
            bindSearchTags(names)
        }
        viewModel().addResult.observe(viewLifecycleOwner) { index ->
            onAppSelected(index)
        }
    }

    /**
     * Each name is inflated as its own TextView and appended to the flow layout; existing tags are
     * never removed, so every emission adds its names after the ones already shown.
     */
    private fun bindSearchTags(names: List<String>) {
        if (names.isNotEmpty()) {
            names.forEach {
                val tagView = LayoutInflater.from(MyApplication.appContext)
                    .inflate(R.layout.item_recent_app, null) as TextView
                tagView.text = it
                view?.findViewById<FlowLayout>(R.id.flowlayout)?.addView(tagView)
                // Inside this listener, it is the clicked View, which shadows the tag name from
                // the outer loop.
                tagView.setOnClickListener {
                    onTagClick(tagView, it)
                }
            }
        }
    }

    private fun onTagClick(tagView: TextView, v: View) {
        // Fills the search box with the tag's text and submits it, so a tag click behaves like
        // typing that query.
        view?.findViewById<SearchView>(R.id.v_search)?.setQuery(tagView.text, true)
    }

    /**
     * The index is the list position that the item click passed to addUserApps and that addResult
     * echoes back; for example, tapping row 3 sends position 3, and row 3 of adapter.apps is the
     * one flagged.
     */
    private fun onAppSelected(index: Int) {
        val bean = adapter.apps[index].apply {
            is_my_app = true
        }
        adapter.notifyItemChanged(index)
        mainActivity?.nameSet?.add(bean.id.toString())
        // Re-emit the latest app list with the newly added app appended
        mainActivity?.appListFlow?.apply {
            // Needs at least one replayed value, because index 0 of an empty replay cache throws;
            // a fresh list with the new app appended is emitted instead of the cached one.
            tryEmit(replayCache[0].toMutableList().apply {
                add(bean)
            })
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AdManager is initialised with the context cast to MainActivity, the same host assumption
        // that mainActivity relies on.
        AdManager.init(context as MainActivity, false)
        job = Job()
        mainActivity = activity as MainActivity
    }

    override fun onDestroy() {
        // Removes the result fragment from the activity's manager, where it was added, before job
        // is cancelled.
        resultFragment?.also {
            activity?.supportFragmentManager?.beginTransaction()?.remove(it)
                ?.commitAllowingStateLoss()
        }
        job.cancel()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Cancels only the children, so the collectors tied to this view stop while job stays
        // usable if the view is created again.
        job.cancelChildren()
        super.onDestroyView()
    }

    private fun initView() {
        view?.apply {
            // A clickable root consumes touches, so they do not reach views underneath this
            // fragment.
            isClickable = true
        }
        view?.findViewById<SearchView>(R.id.v_search)?.apply {
            TextStyleUtils.setRoundBackground(this, "", 40.0F)
            // The internal plate and submit backgrounds are cleared so that only the round
            // background set above shows.
            findViewById<View>(androidx.appcompat.R.id.search_plate).background = null
            findViewById<View>(androidx.appcompat.R.id.submit_area).background = null
            findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text).apply {
                setActionModeCallback()
                textSize = 28.0F;
            }
            findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon).run {
                val layoutParams1 = ViewGroup.MarginLayoutParams(this.layoutParams)
                // The margins are raw pixel values, while the width below is converted from dp.
                layoutParams1.setMargins(34, 0, 16, 0)
                // Copying into LinearLayoutCompat parameters makes gravity available for vertical
                // centring.
                val params = LinearLayoutCompat.LayoutParams(layoutParams1)
                params.width =
                    DimensionUtils.dp2px(MyApplication.appContext, 30F)
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                this.adjustViewBounds = true
                params.gravity = Gravity.CENTER_VERTICAL
                this.setLayoutParams(params)
            }
            findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn).run {
                val layoutParams1 = ViewGroup.MarginLayoutParams(this.layoutParams)
                layoutParams1.setMargins(34, 0, 32, 0)
                val params = LinearLayoutCompat.LayoutParams(layoutParams1).apply {
                    this.width = DimensionUtils.dp2px(MyApplication.appContext, 42.0F)
                    this.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    this@run.adjustViewBounds = true
                    this.gravity = Gravity.CENTER_VERTICAL
                }
                this.setLayoutParams(params)
            }
        }

        view?.findViewById<MultiStateLayout>(R.id.layout_multi_state)?.apply {
            // States 2 and 3 are shown first, and the final call leaves state 1 for personal users
            // or 0 otherwise, the same pairing that showHotApps and showDefaultState use.
            showState(2)
            showState(3)
            if (user?.isPersonal() == true) {
                showState(1)
            } else {
                showState(0)
            }
        }
        view?.findViewById<RecyclerView>(R.id.rv_state)?.apply {
            // This layout manager never scrolls vertically on its own.
            layoutManager = object : LinearLayoutManager(MyApplication.appContext, LinearLayoutManager.VERTICAL, false) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            // Change animations are disabled below, so notifyItemChanged in onAppSelected redraws
            // a row without a cross-fade.
            setHasFixedSize(true)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = this@SearchAppFragment.adapter
        }

        // Keep the "my app" marks of the results in sync with the activity's app list
        launch {
            // With no host activity the coroutine ends at once and nothing is collected.
            var appsFlow = mainActivity?.appListFlow ?: return@launch
            appsFlow.collect() {
                // Every emission refreshes the result fragment, recomputes is_my_app for each
                // adapter item from nameSet, and then redraws the whole list.
                resultFragment?.refresh()
                adapter.getApps().forEach {

                    it.is_my_app = mainActivity?.nameSet?.contains(it.id.toString()) == true
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun initListener() {
        view?.findViewById<TextView>(R.id.tv_cancel)?.setOnClickListener { v ->
            mainActivity?.also {
                // Hides the keyboard first, then leaves the screen by popping the activity's back
                // stack.
                it.hideKeyboard(v)
                it.supportFragmentManager.popBackStack()
            }

        }
        view?.findViewById<SearchView>(R.id.v_search)?.also { searchView ->
            launch {
                // Debounced search; a blank query resets the state instead of searching
                searchView.queryFlow
                    .debounce(200)
                    .filter { query ->
                        return@filter if (query.isNotEmpty() && query.trim().isNotEmpty()) {
                            // Only a query with visible characters passes; for example, "  " trims
                            // to empty, resets the state and is dropped, so no request is sent.
                            true
                        } else {
                            if (user?.isPersonal() == true) {
                                showHotApps()
                            } else {
                                showDefaultState()
                            }
                            false
                        }
                    }
                    .flowOn(Dispatchers.Main)
                    .flatMapLatest { query ->
                        flow {
                            // flatMapLatest cancels a request still in flight when a newer query
                            // arrives, and the flowOn below moves this request onto the IO
                            // dispatcher.
                            emit(ApiService.getInstance().searchRecommendApps(query))
                        }
                    }
                    .flowOn(Dispatchers.IO)
                    .collect {
                        // The text is checked again because the user may have cleared the box
                        // while the request ran; a response for text that is no longer there only
                        // resets the state.
                        if (view?.findViewById<SearchView>(R.id.v_search)?.query?.trim()
                                ?.isEmpty() == true || view?.findViewById<SearchView>(R.id.v_search)?.query?.isEmpty() == true) {
                            if (user?.isPersonal() == true) {
                                showHotApps()
                            } else {
                                showDefaultState()
                            }
                            return@collect
                        }

                        // A null data field and an empty list both lead to the upload prompt, and
                        // only a non-empty list is shown as results.
                        it.data?.also { list ->

                            if (list.size > 0) {
                                // The result fragment is hidden before the new list is handed to
                                // the adapter.
                                showResults()
                                adapter.setApps(list)
                            } else {
                                showUploadPrompt()
                            }
                        } ?: run {
                            showUploadPrompt()
                        }
                    }
            }
        }
        adapter.itemClickListener = { position ->
            viewModel().addUserApps(adapter.apps[position].id, position)
        }
        // The root must be focusable and focused to receive the back key in the listener below.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()

        view?.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK ) {
                // Both the down and the up event of a back press are consumed, but only the up
                // event pops, so one press leaves the screen once.
                if (event.action == KeyEvent.ACTION_UP) mainActivity?.supportFragmentManager?.popBackStack()
                return@OnKeyListener  true
            } else {
                return@OnKeyListener false
            }
        })
    }

    private fun showDefaultState() {
        // Switches only the layout to state 0 and leaves the result fragment's visibility as it
        // is.
        view?.findViewById<MultiStateLayout>(R.id.layout_multi_state)?.also {
            it.showState(0)
        }
    }

    private fun showHotApps() {
        // Shows the result fragment again together with state 1.
        resultFragment?.also {
            activity?.supportFragmentManager?.beginTransaction()?.show(it)
                ?.commitAllowingStateLoss()
        }
        view?.findViewById<MultiStateLayout>(R.id.layout_multi_state)?.also {
            it.showState(1)
        }
    }

    private fun showResults() {
        // Hides the result fragment so the list in state 2 is what remains visible.
        resultFragment?.also {
            activity?.supportFragmentManager?.beginTransaction()?.hide(it)
                ?.commitAllowingStateLoss()
        }
        view?.findViewById<MultiStateLayout>(R.id.layout_multi_state)?.also {
            it.showState(2)
        }
    }

    private fun showUploadPrompt() {
        // Shows the result fragment alongside state 3, whose retry action here opens
        // UpLoadAppActivity instead of repeating the search.
        resultFragment?.also {
            activity?.supportFragmentManager?.beginTransaction()?.show(it)
                ?.commitAllowingStateLoss()
        }
        view?.findViewById<MultiStateLayout>(R.id.layout_multi_state)?.also {
            it.showState(3, object :
                MultiStateLayout.ErrorStateListener {


                override fun onRetryClick() {
                    mainActivity?.also {
                        it.openActivity(UpLoadAppActivity::class.java)
                    }
                }
            })
        }
    }

    override fun isShareViewModel(): Boolean {
        return true
    }

    override fun viewModelClass(): Class<SearchAppViewModel> {
        return SearchAppViewModel::class.java
    }
}
