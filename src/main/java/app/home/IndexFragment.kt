/*
 * Hosts the home screen in two modes. Local mode sends the launcher apps for comparison and shows
 * the result as one page; recommend mode fetches package lists and shows one tab and pager page
 * per package. A grid above the tabs mirrors MainActivity.appListFlow through AddedAppsCollector,
 * and tapping a grid item removes it from that flow and from nameSet, and passes its id to
 * deleteUserApps. Every successful ViewModel result ends in updatePackages, which rebuilds the
 * tabs, page fragments and pager adapter, while selectedTabIndex, recommendSelected and tag decide
 * which tab is selected after each load.
 */
package app.home

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.ViewPager
import app.base.BaseVmFragment
import app.base.launchRequest
import app.ui.adapter.menu.AppAdapter
import app.util.DimensionUtils
import app.util.getLauncherApps
import app.util.logError
import app.util.putData
import app.util.setTextStrokeWidth
import app.util.trackEvent
import app.util.trackGaEvent
import app.widget.GridSpacingDecoration
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.PackageBean
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.searchservice.SearchAppFragment
import com.scwang.smart.refresh.header.ClassicsHeader
import kotlinx.android.synthetic.main.fragment_index.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.jessyan.autosize.AutoSizeCompat
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

class IndexFragment : BaseVmFragment<IndexViewModel>(), CoroutineScope {
    /**
     * Created in onCreate and cancelled in onDestroy; as a SupervisorJob it keeps one failed child
     * coroutine from cancelling the others, and with Dispatchers.Main every launch here runs on
     * the main thread.
     */
    private lateinit var job:Job
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Also read by AddedAppsCollector, which pushes each new list of added apps into it.
     */
    var addedAdapter: AppAdapter?=null
    /**
     * One fragment per package, indexed like the pager pages; PackagePagerAdapter.getItem reads
     * from it, so it must be rebuilt before a new adapter is set.
     */
    var packageFragments: List<PackageAppsFragment>?=null
    private var tag:String?=null
    /**
     * Page to select after the next load; a pull-to-refresh saves the current page here, and other
     * loads reset it to 0.
     */
    var selectedTabIndex = 0
    /**
     * True only after a load started in recommend mode with a tag, letting the tab named like tag
     * win the selection; a refresh or a tap on the recommend button clears it.
     */
    private var recommendSelected = false
    private var mainActivity:MainActivity?=null

    override fun getViewModelClass(): Class<IndexViewModel> = IndexViewModel::class.java
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = SupervisorJob()
        // The fragment must be hosted by MainActivity, since this cast has no fallback.
        mainActivity = activity as MainActivity
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_index, container, false)
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        tag = arguments?.getString("tag")
        view?.isClickable = true
        rl?.run {
            // The density conversion based on 720 is applied only while the ClassicsHeader is
            // created, and the global conversion is applied again right after.
            AutoSizeCompat.autoConvertDensity(resources, 720f, false)
            setRefreshHeader(ClassicsHeader(this@IndexFragment.context))
            AutoSizeCompat.autoConvertDensityOfGlobal(resources)
            setOnRefreshListener {
                // A refresh reloads whichever mode is active: local reruns the comparison,
                // recommend fetches the packages again.
                if (tv_local_app.isSelected) {
                    fetchCompareData()
                } else {
                    // Saved so the packageList2 observer, which still sees the layout refreshing,
                    // keeps this page instead of resetting to 0.
                    selectedTabIndex = vp?.currentItem ?: 0
                    mainActivity?.showLoading()
                    recommendSelected = false
                    viewModel.fetchData()
                }
            }
        }
        rv_added?.run {
            layoutManager = GridLayoutManager(MyApplication.appContext(), 4, RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // The dp spacing values are converted to pixels for the four-column grid.
            addItemDecoration(
                GridSpacingDecoration(
                    4,
                    DimensionUtils.dp2px(MyApplication.appContext(), 36f),
                    DimensionUtils.dp2px(MyApplication.appContext(), 40f)
                )
            )
            addedAdapter = AppAdapter()
            adapter = addedAdapter
        }
        // No tag opens local mode; a tag opens recommend mode and sets recommendSelected so
        // updatePackages can select the tab named like tag.
        if (tag.isNullOrEmpty()) {
            tv_local_app?.isSelected = true
            tv_recommend_app.isSelected = false
            tv_local_app?.setTextColor(Color.parseColor("#FFFFFF"))
            tv_recommend_app?.setTextColor(Color.parseColor("#58648A"))
            fetchCompareData()
        } else {
            tv_local_app?.isSelected = false
            tv_recommend_app.isSelected = true
            recommendSelected = true
            tv_local_app?.setTextColor(Color.parseColor("#58648A"))
            tv_recommend_app?.setTextColor(Color.parseColor("#FFFFFF"))
            mainActivity?.showLoading()
            viewModel.fetchData()
        }
        launch {
            // Each value of appListFlow is rendered by AddedAppsCollector; this coroutine runs in
            // the fragment's scope until onDestroy cancels job.
            mainActivity?.appListFlow?.collect(AddedAppsCollector(this@IndexFragment))
        }
        bindListeners()
        viewModel.compareResult.observe(viewLifecycleOwner){
            mainActivity?.hideLoading()
            val packages = mutableListOf<PackageBean>()
            // The comparison result becomes a single package with blank or zero other fields, so
            // local mode shows one page, and updatePackages hides the tabs because tv_local_app is
            // selected.
            packages.add(PackageBean(it, "", 0, "", 0, ""))
            rl?.finishRefresh()
            updatePackages(packages)
        }
        viewModel.compareError.observe(viewLifecycleOwner){
            mainActivity?.hideLoading()
            // Ends the refresh after 2000 ms and marks it as not successful.
            rl?.finishRefresh(2000,false,false)
        }
        viewModel.packageList2.observe(viewLifecycleOwner) {
            mainActivity?.hideLoading()
            // 更新is_my_app 状态
            if (!it.isNullOrEmpty()) {
                // Sets is_my_app by matching each app id string against nameSet. When nothing
                // has been added, the received values are left as they are.
                val hasAdd = mainActivity?.nameSet?.isNotEmpty() == true
                if (hasAdd) {
                    it.forEach { packageBean ->
                        packageBean.apps.forEach { app ->
                            app.is_my_app = mainActivity?.nameSet?.contains(app.id.toString()) == true
                        }
                    }
                }
            }
            // Read before finishRefresh, which ends the refreshing state.
            val refreshed = rl?.isRefreshing == true
            rl?.finishRefresh()
            // Defaults to the first tab, except after a pull-to-refresh, which keeps the tab it
            // saved; a matching tag can still override this in updatePackages.
            if (!refreshed) selectedTabIndex = 0
            updatePackages(it)
        }
        viewModel.packageListError.observe(viewLifecycleOwner){
            mainActivity?.hideLoading()
            rl?.finishRefresh(2000,false,false)
        }
    }
    override fun onDestroy() {
        packageFragments = null
        job.cancel()
        super.onDestroy()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    private fun bindListeners() {
        tv_local_app?.run {
            setOnClickListener {
                // Switching to local mode reruns the comparison; its result shows as one page with
                // the tabs hidden.
                tv_local_app.isSelected = true
                tv_local_app?.setTextColor(Color.parseColor("#FFFFFF"))
                tv_recommend_app?.isSelected = false
                tv_recommend_app?.setTextColor(Color.parseColor("#58648A"))
                fetchCompareData()
            }
        }
        tv_recommend_app?.run {
            setOnClickListener {
                tv_recommend_app.isSelected = true
                tv_recommend_app?.setTextColor(Color.parseColor("#FFFFFF"))
                tv_local_app?.isSelected = false
                tv_local_app?.setTextColor(Color.parseColor("#58648A"))
                mainActivity?.showLoading()
                // Clearing recommendSelected stops tag from picking the tab, and because the
                // layout is not refreshing, the observer resets the selection to the first tab.
                recommendSelected = false
                viewModel.fetchData()
            }
        }
        tabLayout?.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab views come from fragment_home_vp_tab_item and are cast to a FrameLayout
                // whose first child is the TextView; the selected tab gets the bold style and a
                // 0.7 stroke, and the unselected one goes back to a 0 stroke.
                val fl = tab?.customView as FrameLayout
                val tv = (fl.getChildAt(0)) as TextView
                tv.setTextAppearance(MyApplication.appContext(), R.style.fragmentVPTextBoldActive)
                tv.setTextStrokeWidth(0.7F)
                // The pager follows the tab without animation only when it has as many pages as
                // there are tabs; otherwise it goes to page 0.
                if (vp?.adapter?.count == tabLayout.tabCount) {
                    vp?.setCurrentItem(tab.position, false)
                } else {
                    vp?.setCurrentItem(0, false)
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val fl = tab?.customView as FrameLayout
                val tv = (fl.getChildAt(0)) as TextView
                tv.setTextAppearance(MyApplication.appContext(), R.style.fragmentVPText)
                tv.setTextStrokeWidth(0f)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {  }
        })
        vp?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Keeps the tab in step with swipes and refreshes the newly shown page so its app
                // states match the current additions.
                tabLayout?.getTabAt(position)?.select()
                packageFragments?.get(position)?.refreshAppStates()
            }
        })
        title_bar?.run {
            ///返回键点击事件
            setOnBackClickListener { clearPagerFragments() }
            //右侧搜索按钮
            setOnMostRightClickListener {
                activity?.trackEvent("search-button")
                activity?.trackGaEvent(mapOf("eventCategory" to "search-button", "eventAction" to "default"))
                // Search opens as an overlay added over android.R.id.content and pushed onto the
                // back stack as SearchAppFragment.
                activity?.supportFragmentManager?.beginTransaction()?.add(android.R.id.content, SearchAppFragment.newInstance())?.addToBackStack("SearchAppFragment")?.commit()
            }
        }
        abl?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val cannotSlide = mainActivity?.appListFlow?.run {
                // An empty added list means the header cannot collapse, so the arrow stays hidden.
                value.isEmpty()
            } ?: false // 高度等于0的时候 说明不可滑动
            // The arrow shows only when the bar is fully collapsed: with totalScrollRange 300, an
            // offset of -300 shows it, while -120 or 0 hides it.
            if (!cannotSlide && verticalOffset!=0 && abs(verticalOffset) >= appBarLayout.totalScrollRange) iv_arrow?.visibility = View.VISIBLE
            else iv_arrow?.visibility = View.GONE
        })
        //展开按钮收起 隐藏 还原ToolBar
        iv_arrow.setOnClickListener {
            // Expanding the bar shows the added grid again; the offset then drops below the range
            // and the listener hides the arrow.
            abl?.setExpanded(true)
        }

        // 点击已添加应用的item 指定位置的item删除
        addedAdapter?.setItemClickListener {
            // Edits a copy, then assigns it back as the flow's new value so the collector
            // re-renders the list. The id is dropped from nameSet and passed to
            // deleteUserApps.
            val copy:MutableList<AppBean>? = mainActivity?.run {
                // Works on a mutable copy of the current flow value.
                appListFlow.value.toMutableList()
            }
            // The id is removed in string form, the same form the packageList2 observer matches
            // against, and it is read before removeAt shifts the positions.
            mainActivity?.run { nameSet.remove(copy?.get(it)?.id.toString()) }
            viewModel.deleteUserApps(copy?.get(it)?.id)
            copy?.removeAt(it)
            // Assigning a new list makes the flow emit, so the collector resizes the grid and
            // updates the count.
            mainActivity?.appListFlow?.value = copy!!
            if (copy?.size == 0 || (copy?.size ?: 0) != 0) {
                rv_added?.requestLayout()
            }
            // Refreshes the visible page's app states after the removal.
            packageFragments?.get(vp?.currentItem ?: 0)?.refreshAppStates()
        }
        view?.run {
            // The root view must be focusable in touch mode and focused to receive key events;
            // returning true consumes Back after the pager pages are cleared and the fragment is
            // popped.
            isFocusableInTouchMode = true
            requestFocus()
            //Fragment再手机上的返回键监听
            setOnKeyListener { _, keyCode, _ ->
                when(keyCode){
                    KeyEvent.KEYCODE_BACK -> {
                        clearPagerFragments()
                        true
                    }
                    else -> false
                }
            }
        }
    }
    private fun fetchCompareData() {
        mainActivity?.showLoading()
        val array = JsonArray()
        // Each launcher app entry becomes an object with "name" set to its key and "feature_code"
        // set to its value in the array sent to compareApps.
        mainActivity?.getLauncherApps()?.forEach { (key, value) ->
            array.add(JsonObject().apply {
                addProperty("name", key)
                addProperty("feature_code", value)
            })
        }
        // Stores the data_store_have_authorized flag through putData inside launchRequest, apart
        // from the comparison request below.
        launchRequest {
            putData("data_store_have_authorized", true)
        }
        viewModel.compareApps(array)
    }
    /**
     * 销毁fragment的view
     */
    private fun clearPagerFragments() {
        try {
            // Reads the private mFragments list from the adapter's superclass by reflection,
            // destroys every page it holds and finishes the update; any exception is only logged,
            // and the back stack is popped regardless.
            val f = vp?.adapter?.javaClass?.superclass?.getDeclaredField("mFragments")
            f?.isAccessible = true
            val objects = f?.get(vp?.adapter) as ArrayList<Fragment>
            for (i in objects.indices) {
                vp?.adapter?.destroyItem(vp, i, objects[i])
            }
            vp?.adapter?.finishUpdate(vp)
        } catch (e: Exception) {
            logError(IndexFragment::class.java.simpleName + ": " + e.message)
        }
        mainActivity?.supportFragmentManager?.popBackStack()
    }
    /**
     * 请求后的数据展示
     */
    private fun updatePackages(packages: List<PackageBean>?) {
        // A different page count detaches the old adapter before the tabs and fragments are
        // rebuilt; a new adapter is always set at the end.
        if(packageFragments?.size != packages?.size) vp?.adapter = null
        tabLayout?.run {
            removeAllTabs()
            // Tabs are hidden in local mode, which has only one page.
            visibility = if (tv_local_app.isSelected) View.GONE else View.VISIBLE
            setSelectedTabIndicatorColor(resources.getColor(R.color.mainColor))
        }
        // This must be assigned before the new adapter is created, because getItem reads this
        // list.
        packageFragments = packages?.map { PackageAppsFragment.newInstance(it) }
        packages?.forEachIndexed { index, bean ->
            tabLayout?.addTab(tabLayout.newTab().setCustomView(R.layout.fragment_home_vp_tab_item))
            ((tabLayout?.getTabAt(index)?.customView as FrameLayout).getChildAt(0) as TextView).run {
                text = bean.name
                // In recommend mode the tab named like tag overrides the saved index; for example,
                // a tag equal to the third package's name selects index 2.
                if (!this@IndexFragment.tag.isNullOrEmpty() && this@IndexFragment.tag != "" && this@IndexFragment.tag == bean.name) {
                    if (recommendSelected) selectedTabIndex = index
                }
                // Both branches reduce to index == selectedTabIndex, so only that tab gets the
                // bold style and stroke.
                if (selectedTabIndex != 0 && selectedTabIndex == index
                    || selectedTabIndex == 0 && index == 0) {
                    setTextAppearance(MyApplication.appContext(), R.style.fragmentVPTextBoldActive)
                    setTextStrokeWidth(0.7F)
                } else {
                    setTextAppearance(MyApplication.appContext(), R.style.fragmentVPText)
                }
            }
        }
        vp?.adapter = PackagePagerAdapter(packages, this, childFragmentManager)
        // Keeps every page alive off screen; with a null list the limit is 1.
        vp?.offscreenPageLimit = packages?.size ?: 1
        vp?.setCurrentItem(selectedTabIndex)
        tabLayout?.setScrollPosition(selectedTabIndex, 0f, true)
    }
}
