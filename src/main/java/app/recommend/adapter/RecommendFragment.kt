/*
 * Lists recommended apps from RecommendViewModel and lets the user add one. A row tap sends the
 * app id and its adapter position to the view model. When addResult returns that position, the row
 * is marked as the user's own, and MainActivity's id set and app list are updated.
 * refreshMyAppFlags later recomputes every row's flag from that id set.
 */
package app.recommend.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.base.BaseVmFragment
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.ui.main.MainActivity

class RecommendFragment : BaseVmFragment<RecommendViewModel>() {

    private var activity: MainActivity? = null

    private val appAdapter = AppRecommendAdapter()

    override fun getViewModelClass() = RecommendViewModel::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as? MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recommend, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupRecyclerView()
        bindAddClick()

        viewModel.apply {
            // Loading starts before the observers are attached, but LiveData hands its latest
            // value to an observer once it is attached, so an early result is not lost.
            loadEveryoneApps()
            apps.observe(viewLifecycleOwner, ::onAppsLoaded)
            addResult.observe(viewLifecycleOwner, ::onAppAdded)
        }
    }

    private fun onAppsLoaded(apps: List<AppBean>?) {
        if (null != apps) {
            appAdapter.setApps(apps)
        }
    }

    /**
     * The activity's flow gets a new list built from replayCache[0] plus the app, rather than the
     * old list changed in place, so the flow holds a new value.
     */
    private fun onAppAdded(position: Int) {
        val app = appAdapter.getApps()[position]
        app.is_my_app = true
        appAdapter.notifyItemChanged(position)

        // for MainActivity
        activity?.nameSet?.add(app.id.toString())

        // append the added app to the activity's app list
        activity?.appListFlow?.let { state ->
            state.value = state.replayCache[0].toMutableList().apply { add(app) }
        }

    }

    private fun bindAddClick() {
        appAdapter.itemClickListener = { position ->
            viewModel.addUserApp(appAdapter.getApps()[position].id, position)
        }
    }

    private fun setupRecyclerView() {
        view?.findViewById<RecyclerView>(R.id.rv_recommend)?.apply {
            layoutManager = LinearLayoutManager(MyApplication.context, LinearLayoutManager.VERTICAL, false)
            setHasFixedSize(true)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = appAdapter
        }
    }

    /**
     * With no MainActivity every flag becomes false; the same list is handed back to setApps so
     * the rows redraw with the new flags.
     */
    fun refreshMyAppFlags() {
        val apps = appAdapter.getApps()
        apps.forEach {
            it.is_my_app = activity?.nameSet?.contains(it.id.toString()) == true
        }
        appAdapter.setApps(apps)
    }
}
