/*
 * Shows one service package from the Intent: its title, summary, a horizontal label row, a
 * four-column app grid and an ad banner. onCreate reads the extras before initViews, which binds
 * every view once from packageInfo. It then requests ads for position and pushes each adsData
 * value into the banner adapter that initViews attached.
 */
package com.talradex.quickback.ui.servicedetail

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.AdsBean
import com.talradex.quickback.model.PackageX
import com.talradex.quickback.widget.TitleBar
import com.to.aboomy.pager2banner.Banner
import app.apps.AppDetailAdapter
import app.apps.ServiceDetailViewModel
import app.home.AdsAdapter
import app.home.LabelAdapter
import app.util.AdManager

/**
 * @name 软件服务详情活动
 * @desc 软件服务详情的Activity，显示软件服务的基本信息、图片轮播和应用列表
 */
class ServiceDetailActivity : BaseVmActivity<ServiceDetailViewModel>() {
    /** 软件信息对象，包含标题、简介、标签和应用列表等信息 */
    var packageInfo: PackageX? = null
    /**
     * 广告适配器实例，用于显示软件服务的图片轮播
     * Both the banner setup and updateBannerItems read this delegate, so they share one adapter,
     * created on first use.
     */
    private val bannerAdapter: AdsAdapter by lazy { AdsAdapter() }

    override fun getViewModelClass(): Class<ServiceDetailViewModel> {
        return ServiceDetailViewModel::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_detail)

        // 设置状态栏颜色
        val colors = resources.getColor(R.color.colorPrimary)
        AdManager.setStatusBarColor(this, colors)

        // 从Intent中获取服务详情信息
        packageInfo = intent?.getSerializableExtra("packageX") as? PackageX
        // Defaults to 0 when the extra is absent; it is null only when intent is null, which makes
        // the !! below throw.
        val position = intent?.getIntExtra("position", 0)
        
        // 初始化UI组件
        initViews()

        // 加载服务相关的广告数据
        val viewModel = getViewModel()
        // The observer is registered after the request, but LiveData still delivers the latest
        // value once the activity is started.
        viewModel.getAdsList(position!!)

        // 观察广告数据变化，更新轮播图
        viewModel.adsData.observe(this) { ads ->
            updateBannerItems(ads)
        }
    }

    /**
     * 更新轮播图数据
     * @param ads 广告数据对象
     */
    private fun updateBannerItems(ads: AdsBean) {
        // Each new ads value replaces the banner's items.
        bannerAdapter.setAds(ads.items)
    }

    /**
     * 初始化UI组件，包括标题栏、简介、轮播图、标签和应用列表
     */
    private fun initViews() {
        // 设置标题栏
        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.setTitle(packageInfo?.title)

        // 设置服务简介
        val summary = findViewById<TextView>(R.id.tv_summary)
        summary.text = packageInfo?.intro

        // 设置轮播图
        val banner = findViewById<Banner>(R.id.banner)
        banner.setAdapter(bannerAdapter)
        banner.clipToOutline = true // 按视图轮廓裁剪

        // 获取应用上下文
        val application = MyApplication.getAppContext()

        // 设置标签列表
        val rvLabel = findViewById<RecyclerView>(R.id.rv_label)
        val labelLayoutManager = LinearLayoutManager(application, LinearLayoutManager.HORIZONTAL, false)
        rvLabel.setLayoutManager(labelLayoutManager)
        // Tells RecyclerView that adapter content changes do not alter its own size, so it can
        // skip full relayouts.
        rvLabel.setHasFixedSize(true) // 优化性能
        rvLabel.addItemDecoration(LabelSpacingDecoration()) // 添加间距装饰
        // Falls back to an empty list so the adapter never gets null.
        rvLabel.adapter = LabelAdapter(packageInfo?.tag ?: ArrayList(), true)

        // 设置应用列表（网格布局，4列）
        val rvAppList = findViewById<RecyclerView>(R.id.rv_app_list)
        // Four spans per row: for example, 10 apps lay out as rows of 4, 4 and 2.
        val appListLayoutManager = GridLayoutManager(application, 4, RecyclerView.VERTICAL, false)
        rvAppList.setLayoutManager(appListLayoutManager)
        rvAppList.setHasFixedSize(true) // 优化性能
        // Same empty-list fallback as the label list.
        rvAppList.adapter = AppDetailAdapter(packageInfo?.apps ?: ArrayList())
    }
}
