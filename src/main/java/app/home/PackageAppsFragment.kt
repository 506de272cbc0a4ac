/*
 * Lists the apps of one package, received as a serialized argument, and shows an empty-state
 * layout when it has none. Tapping an app asks the view model to add it by id and position. The
 * view model's addAppResult then reports that position back, and onAppAdded marks the app,
 * refreshes its row and records it in the host activity's nameSet and appListFlow.
 * refreshAppStates re-derives every app's mark from nameSet. The adapter and the view cache live
 * only from onActivityCreated to onDestroyView.
 */
package app.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.PackageBean
import com.talradex.quickback.ui.main.MainActivity
import app.base.BaseVmFragment
import app.recommend.adapter.AppRecommendAdapter
import me.jessyan.autosize.AutoSizeCompat

class PackageAppsFragment: BaseVmFragment<IndexViewModel>() {
    companion object {
        /**
         * Stores the package under "packageX", the key onCreate reads it back from.
         */
        fun newInstance(packageX: PackageBean): PackageAppsFragment {
            val args = Bundle()
            args.putSerializable("packageX", packageX)
            val fragment = PackageAppsFragment()
            fragment.arguments = args
            return fragment
        }
    }
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    private var adapter: AppRecommendAdapter? = null
    private var packageBean: PackageBean? = null
    private var activity: MainActivity? = null
    /**
     * Positions from item clicks and from addAppResult index this list, so it must stay in the
     * same order as the adapter's items.
     */
    private var apps: List<AppBean> = mutableListOf()
    override fun getViewModelClass() = IndexViewModel::class.java
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        packageBean = arguments?.getSerializable("packageX") as PackageBean?
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AutoSizeCompat.autoConvertDensityOfGlobal(container?.resources)
        return inflater.inflate(R.layout.fragment_package_apps, container, false)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A safe cast, so a different host leaves activity null and every activity?. call below
        // does nothing.
        activity = getActivity() as? MainActivity
        val rv = findCachedView(R.id.rv) as RecyclerView?
        rv?.let {
            rv.layoutManager = LinearLayoutManager(MyApplication.instance.activity(), RecyclerView.VERTICAL, false)
            rv.setHasFixedSize(true)
            // Turning off change animations keeps notifyItemChanged in onAppAdded from
            // cross-fading the row; the hard cast throws if the animator is of another type.
            val animator = rv.itemAnimator as SimpleItemAnimator
            animator.supportsChangeAnimations = false
            adapter = AppRecommendAdapter()
            rv.adapter = adapter
        }
        // The list is empty when either the package or its apps are null, which shows the empty
        // state.
        apps = packageBean?.apps ?: mutableListOf()
        if (apps.isNullOrEmpty()) {
            val clEmptyState = findCachedView(R.id.cl_empty_state) as ConstraintLayout?
            clEmptyState?.visibility = View.VISIBLE
        } else {
            adapter?.setApps(apps)
        }
        bindItemClicks()
        // Tied to the view lifecycle, so the observer is removed in onDestroyView and added again
        // when the view is recreated. The position is cleared once handled, so a recreated view
        // does not get it again.
        viewModel.addAppResult.observe(viewLifecycleOwner) { index -> index?.let { onAppAdded(it); viewModel.addAppResult.value = null } }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // The listener and adapter are dropped here and rebuilt by the next onActivityCreated.
        adapter?.setItemClickListener(null)
        adapter = null
        viewCache.clear()
    }

    // Looks up a view by id in the fragment's view, caching hits until the view is destroyed.
    private fun findCachedView(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            cached = getView()?.findViewById(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    fun bindItemClicks() {
        // The position travels through the view model and comes back in addAppResult, which tells
        // onAppAdded which row to update.
        adapter?.setItemClickListener { position ->
            viewModel.addUserApp(apps[position].id, position)
        }
    }

    fun refreshAppStates() {
        for (appBean in apps) {
            // nameSet holds ids as strings; comparing with == true counts a missing activity as
            // not added.
            appBean.set_my_app(activity?.nameSet?.contains(appBean.id.toString()) == true)
        }
        adapter?.setApps(apps)
    }

    // Marks the added app and appends it to the activity's current app list.
    private fun onAppAdded(index: Int) {
        // The index comes from a click on this same list, so it is in range as long as apps has
        // not been replaced since.
        apps[index].set_my_app(true)
        adapter?.notifyItemChanged(index)
        activity?.nameSet?.add(apps[index].id.toString())
        activity?.appListFlow?.let { flow ->
            val list = flow.replayCache[0].toMutableList()
            list.add(apps[index])
            flow.tryEmit(list)
        }
    }
}
