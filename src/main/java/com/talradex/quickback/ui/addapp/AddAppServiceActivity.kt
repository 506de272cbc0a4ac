/*
 * Lists service packages in an expandable list so the user can pick apps, restoring earlier picks
 * from a DataStore string set, and shows the count picked against the package limit. onCreate asks
 * the ViewModel for data and observes three LiveData sources. When the package list arrives, the
 * adapter is built, the saved ids are added to its checked set, and only then are the views and
 * click listeners set up. The speed button checks the expiry time and the selection, then asks for
 * user info. The user and device callbacks then trim each package's apps to the checked ids, post
 * a SelectedPackagesEvent and finish.
 */
package com.talradex.quickback.ui.addapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import app.addapp.AddAppServiceAdapter
import app.addapp.AddAppViewModel
import app.base.launchSafely
import app.config.AppConfig
import app.event.SelectedPackagesEvent
import app.util.ActivityStack
import app.util.StringSetPreferenceFlow
import app.util.showConfirmDialog
import app.util.showToast
import app.style.TextStyleUtils
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.AppX
import com.talradex.quickback.model.PackageList
import com.talradex.quickback.model.PackageX
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.my.BuyAuthTimeActivity
import com.talradex.quickback.ui.searchservice.SearchServiceActivity
import com.talradex.quickback.ui.servicedetail.PackageDetailActivity
import com.talradex.quickback.ui.speeder.SpeederFragment
import com.talradex.quickback.widget.MediumBoldTextView
import com.talradex.quickback.widget.TitleBar
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * 添加应用服务活动
 * 用于管理应用服务的添加和选择功能
 */
class AddAppServiceActivity : BaseVmActivity<AddAppViewModel>() {

    /** 最大可选数量 */
    private var maxNum: Int = 0
    /** 所有应用列表数据 */
    private var allApps: List<PackageX>? = null
    /** 添加应用服务适配器 */
    private lateinit var mAdapter: AddAppServiceAdapter

    override fun getViewModelClass(): Class<AddAppViewModel> = AddAppViewModel::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_app_service)

        // 初始化标题栏，设置标题文本
        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar?.setTitle("添加应用服务")
        
        // 获取数据 - 获取应用服务信息
        getViewModel().fetchData()

        // 设置LiveData观察者，观察应用包数据变化
        getViewModel().packageListData().observe(this) { onPackageList(it) }
        // 设置用户数据观察者
        getViewModel().userLiveData.observe(this) { onUserChanged(it) }
        // 设置授权码数据观察者
        getViewModel().devicesLiveData.observe(this) { onAuthCodeChanged(it) }
    }

    /**
     * 处理包列表数据
     * @param data 应用包列表数据
     */
    private fun onPackageList(data: PackageList) {
        // maxNum is stored even for an empty list, but the early return then leaves mAdapter unset
        // and initView and initListener are never called.
        maxNum = data.app_limits
        if (data.items.isEmpty()) return
        
        launchSafely {
            // 如果用户没有删除资源，只显示已购买的应用
            if (User.user.isDelResource == 0) {
                // When isDelResource is 0 only bought packages are kept; otherwise all are shown.
                allApps = data.items.filter { it.is_bought == "1" } as? MutableList<PackageX>
            } else allApps = data.items.toMutableList()

            // 创建适配器并设置数据
            mAdapter = AddAppServiceAdapter(allApps ?: mutableListOf())

            // 从数据存储中获取之前选择的应用
            val list =
                StringSetPreferenceFlow(
                    AppConfig.getDataStore2(MyApplication.instance).data,
                    "data_store_record_select_speed_app"
                ).first()
            
            // 将之前选择的应用添加到适配器的选中列表中
            list.forEach {
                // The saved entries are strings, so each is parsed with toInt; a stored "12" puts
                // id 12 into checkedIds before the list is first drawn.
                mAdapter.checkedIds.add(it.toInt())
            }

            // View and listener setup is moved onto the main thread whatever dispatcher
            // launchSafely runs on. It comes after the checked ids are loaded so the counter shows
            // the restored count.
            withContext(Dispatchers.Main) {
                // 初始化视图和监听器
                initView()
                initListener()
            }
        }
    }

    /**
     * 处理用户数据变化
     * @param data 用户数据对象
     */
    private fun onUserChanged(data: User) {
        // A missing or "0" authCodeId does not finish the page; the filter and finish path runs
        // only for a user with a real id, or later in onAuthCodeChanged.
        if (data.authCodeId == null || data.authCodeId == "0") {
            // 授权码ID为空或为"0"时交由ViewModel处理
            getViewModel().bindDevices()
            return
        }
        
        launchSafely {
            // 更新用户数据
            User.setUser(data)
            
            // 过滤应用列表，只保留选中的应用
            allApps?.forEach { p ->
                p.apps = p.apps.filter {
                    // The filter replaces each PackageX.apps in place and needs mAdapter to exist.
                    // For example, apps with ids [3, 5, 8] and checked {5} become [5], and that
                    // trimmed list is what the event carries.
                    mAdapter.checkedIds.contains(it.id)
                } as MutableList<AppX>
            }
            
            // 发布事件，通知其他组件数据已更新
            EventBus.getDefault().post(SelectedPackagesEvent(allApps))
            
            // 关闭详情页面并结束当前活动
            ActivityStack.getInstance().finishActivity(PackageDetailActivity::class.java)
            // The event is posted before the detail page and this activity close, so subscribers
            // get the selection first.
            finish()
        }
    }

    /**
     * 处理授权码变化
     * @param data 授权码相关数据
     */
    private fun onAuthCodeChanged(data: Any?) {
        // Null emissions are ignored, so nothing is filtered and the page stays open.
        if (data == null) return
        
        // 解析JSON数据，获取ID
        val id = JSONObject(data.toString()).optString("id")
        
        launchSafely {
            // 更新用户信息中的授权码ID
            val u = User.user
            u.authCodeId = id
            // The id from the JSON is written onto the shared User.user and stored through setUser
            // before the selection is published.
            User.setUser(u)
            
            // 过滤应用列表，只保留选中的应用
            allApps?.forEach { p ->
                p.apps = p.apps.filter {
                    mAdapter.checkedIds.contains(it.id)
                } as MutableList<AppX>
            }
            
            // 发布事件，通知其他组件数据已更新
            EventBus.getDefault().post(SelectedPackagesEvent(allApps))
            
            // 关闭详情页面并结束当前活动
            ActivityStack.getInstance().finishActivity(PackageDetailActivity::class.java)
            finish()
        }
    }

    /**
     * 初始化视图
     */
    private fun initView() {
        // 设置可选数量显示
        findViewById<MediumBoldTextView>(R.id.tv_can_num)
            .setText(mAdapter.checkedIds.size.toString())
        
        // 设置分割符
        findViewById<TextView>(R.id.divide).setText("/")
        
        // 设置最大数量显示
        findViewById<MediumBoldTextView>(R.id.tv_max_num)?.setText(maxNum.toString())
        
        // 设置按钮样式
        TextStyleUtils.setRoundBackground(
            findViewById<TextView>(R.id.bt_goto_speed), "#7ECC02", 8F
        )
        
        // 设置展开列表适配器
        findViewById<ExpandableListView>(R.id.expand_list)?.setAdapter(mAdapter)
        // A long press on a package opens its detail page.
        findViewById<ExpandableListView>(R.id.expand_list)?.setOnItemLongClickListener { _, _, position, _ ->
            val group = ExpandableListView.getPackedPositionGroup(findViewById<ExpandableListView>(R.id.expand_list).getExpandableListPosition(position))
            // The long-click position is a flat row index. getExpandableListPosition turns it into
            // a packed position, and getPackedPositionGroup takes out the group index. That index
            // matches allApps, because the adapter was built from that list.
            startActivity(Intent(this, PackageDetailActivity::class.java).putExtra("packList", allApps!![group]))
            // Returning true consumes the long press, so it is not handled as a normal click as
            // well.
            true
        }
    }

    /**
     * 初始化监听器
     */
    private fun initListener() {
        // 设置搜索按钮点击事件
        findViewById<TextView>(R.id.tv_search_bg)?.setOnClickListener {
            // 启动搜索服务活动
            startActivity(
                Intent(this, SearchServiceActivity::class.java)
                    .putExtra("packList", allApps as Serializable)
                    .putExtra("maxNum", maxNum)
                    .putExtra("selectIndices", mAdapter.checkedIds.toIntArray())
            )
            // 设置无动画过渡
            overridePendingTransition(0, 0)
        }

        // 设置开始加速按钮点击事件
        findViewById<TextView>(R.id.bt_goto_speed)?.setOnClickListener {
            val u = User.user
            // An expired_time of 0 means no authorised time is left. The dialog offers a way to
            // buy time instead of starting the speed-up.
            if (u.expired_time!! == 0L) {
                // 如果授权时间为0，显示确认对话框
                showConfirmDialog(
                    supportFragmentManager,
                    resources.getString(R.string.speed_err2),
                    "确定"
                ) { which ->
                    if (which == 0) return@showConfirmDialog
                    // 用户确认后，前往购买授权时间页面
                    startActivity(Intent(this, BuyAuthTimeActivity::class.java))
                }
                // Returning here stops the selection check and fetchUserInfo from running while
                // the dialog is open.
                return@setOnClickListener
            }
            
            // 如果没有选中应用且不允许未选择应用
            if (mAdapter.checkedIds.isEmpty() && !SpeederFragment.allowEmptySelection()) {
                // An empty selection is rejected unless SpeederFragment.allowEmptySelection()
                // permits it.
                showToast("请至少选择一个应用")
                return@setOnClickListener
            }
            
            // 交由ViewModel处理
            getViewModel().fetchUserInfo()
        }

        // 设置适配器变化监听器
        mAdapter.setListener {
            // 当选中项发生变化时，更新界面显示
            findViewById<MediumBoldTextView>(R.id.tv_can_num)
                .setText(mAdapter.checkedIds.size.toString())
        }
    }
}
