/*
 * Runs the speed-up screen. It shows the selected apps as pages of a banner pager, starts and
 * stops the VPN service, and mirrors the service's state from broadcasts. A tap arrives as a
 * ToggleVpnEvent, which checks login, selection and the background process, then asks the view
 * model for user info. onUserChanged or onDevicesChanged stores the auth code id and calls
 * toggleVpn, which saves the selection and requests VPN permission. onActivityResult then starts
 * SimpleVpnService with the app list and API settings. The service answers with package-prefixed
 * broadcasts that vpnReceiver turns into the companion flags, the chronometer, the titles and
 * analytics events.
 */
package com.talradex.quickback.ui.speeder

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.viewpager2.widget.ViewPager2
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.User
import com.talradex.quickback.service.SimpleVpnService
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.my.UpgradeEnterpriseActivity
import com.talradex.quickback.widget.MediumBoldTextView
import com.talradex.quickback.room.AppDataBase
import app.api.ApiService
import app.base.BaseVmFragment
import app.base.launchCoroutine
import app.config.AppConfig.appName
import app.config.AppConfig.dataStore
import app.event.ToggleVpnEvent
import com.talradex.quickback.model.UserEventLogout
import app.event.VpnAppRuleChangedEvent
import app.event.VpnStateEvent
import app.event.RequestStopVpnEvent
import app.speeder.SpeederAppAdapter
import app.speeder.SpeederViewModel
import app.util.ActivityUtil
import app.util.AdManager
import app.util.DimensionUtils
import app.util.showToast
import app.util.trackEvent
import app.util.trackGaEvent
import app.util.trackGaPageView
import app.util.uploadException
import lib.transformer.ScalePageTransformer
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * 主界面-加速 Fragment
 * 负责展示加速应用列表、处理 VPN 连接逻辑及监听 VPN 状态广播
 */
class SpeederFragment : BaseVmFragment<SpeederViewModel>() {

    /** 是否处于隐藏状态 */
    private var hidden = true
    
    /** 当前选中的应用列表 */
    private var selectedApps: Set<String>? = null
    
    /** VPN 请求码 */
    private val requestCode = 1

    /** 加速应用列表 */
    private val appList: MutableList<AppBean> = ArrayList()
    /**
     * Looked up and inflated in initViews; its visibility is set only when the selection is empty.
     */
    private var updateStub: ViewStub? = null
    
    // 适配器与动画实例缓存
    private val adapterLazy = lazy { SpeederAppAdapter(appList) }
    /**
     * The adapter wraps appList itself, so showPages refreshes the pages by mutating appList and
     * setting the adapter on the pager again.
     */
    private val adapter: SpeederAppAdapter by adapterLazy
    /**
     * Loaded from the fragment's context on first use, so the first access must happen while the
     * fragment is attached; one instance is reused for every page's right-hand icon.
     */
    private val rotateAnimationLazy = lazy { AnimationUtils.loadAnimation(context, R.anim.rotate).apply { interpolator = LinearInterpolator() } }
    private val rotateAnimation: Animation by rotateAnimationLazy
    private val fadeAnimationLazy = lazy { AnimationUtils.loadAnimation(context, R.anim.fade).apply { interpolator = LinearInterpolator() } }
    private val fadeAnimation: Animation by fadeAnimationLazy
    private val spinAnimationLazy = lazy { AnimationUtils.loadAnimation(context, R.anim.spin).apply { interpolator = LinearInterpolator() } }
    private val spinAnimation: Animation by spinAnimationLazy

    /**
     * Companion state outlives any single fragment instance, so a recreated fragment starts from
     * the previous flags until restoreVpnState overwrites vpnRunning.
     */
    companion object {
        /** 是否正在启动 VPN */
        var vpnStarting = false

        /** 是否处于休息完成状态 */
        var restFinished = false
        
        /** 是否正在运行 */
        var vpnRunning = false

        /** The running flag under the names other screens read it by (Java: SpeederFragment.flags.isRunning()). */
        @JvmField val flags = Flags
        /**
         * Reads vpnRunning at call time, the same value Flags.isRunning and allowEmptySelection
         * return.
         */
        fun isRunning() = vpnRunning

        /** An empty app selection is accepted only while running: the button then stops the speed-up. */
        fun allowEmptySelection() = vpnRunning
    }

    object Flags {
        /**
         * A getter, so each read sees the current flag rather than a value captured when Flags was
         * created.
         */
        val isRunning: Boolean get() = vpnRunning
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        val activity = context as MainActivity
        AdManager.init(activity, null)
        AdManager.setStatusBarTransparent(activity, true)
    }

    /**
     * 监听 VPN 状态变化的广播接收器
     */
    private val vpnReceiver = object : BroadcastReceiver() {
        // Registered in onActivityCreated and unregistered in onDestroyView, so it only runs while
        // a view exists, which the requireView calls below depend on.
        override fun onReceive(context: Context?, intent: Intent?) {
            // Every action name is built from the package name, so without a context the broadcast
            // cannot be matched and is dropped.
            val packageStr = context?.packageName ?: return
            val user = User.user
            
            when (intent?.action) {
                // VPN 已停止
                packageStr + ".vpn_stopped" -> {
                    // The toast appears only when a session that had actually started ends, not
                    // when a start that never completed is stopped.
                    if (vpnRunning) {
                        showToast("加速停止")
                    }
                    vpnRunning = false
                    vpnStarting = false
                    // A normal stop leaves restFinished false, so a new tap while the ":bg"
                    // process is still alive shows the wait toast and returns. After a start
                    // error, restFinished is true and the retry goes through.
                    restFinished = false
                    // Stops and hides the chronometer and resets the title; the title reads
                    // appList at the pager's current page.
                    resetSpeedUi()
                    requireView().findViewById<TextView>(R.id.tv_loss).text = "-"
                    requireView().findViewById<TextView>(R.id.tv_delay).text = "-"
                    requireView().findViewById<TextView>(R.id.tv_comprehensive).text = "-"
                    // Setting the adapter again rebinds every page after the flags have changed.
                    view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)?.setAdapter(adapter)
                    (activity as MainActivity).hideLoading()
                    // Other subscribers learn of the stop through the event bus; the start branch
                    // posts the same event with its default argument.
                    EventBus.getDefault().post(VpnStateEvent(false))
                }

                // VPN 启动成功
                packageStr + ".vpn_started" -> {
                    vpnRunning = true
                    vpnStarting = false
                    restFinished = false
                    // Uses the default reset, so the chronometer counts from the moment this
                    // broadcast arrives.
                    startTimer()
                    showToast("加速成功")
                    view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)
                        ?.setAdapter(adapter)
                    // Waits 100 ms after the adapter is set again before the current page is
                    // looked up; currentPager!! throws if the pager is gone by then.
                    view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)?.postDelayed({
                        val cur = view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)?.currentPager!!
                        updateSelectedPage(cur)
                    }, 100L)
                    activity?.trackEvent("speed-outcome", mapOf("outcome" to "success"))
                    activity?.trackGaEvent(
                        mapOf(
                            "eventCategory" to "speed-outcome",
                            "userId" to user.id.toString(),
                            "eventAction" to "success"
                        )
                    )
                    (activity as MainActivity).hideLoading()
                    EventBus.getDefault().post(VpnStateEvent())
                }

                // VPN 启动错误
                packageStr + ".vpn_start_err" -> {
                    vpnRunning = false
                    vpnStarting = false
                    // Marks the rest as finished so an immediate retry skips the
                    // background-process wait in onToggleVpnEvent.
                    restFinished = true
                    resetSpeedUi()
                    requireView().findViewById<TextView>(R.id.tv_loss).text = "-"
                    requireView().findViewById<TextView>(R.id.tv_delay).text = "-"
                    requireView().findViewById<TextView>(R.id.tv_comprehensive).text = "-"
                    view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)?.setAdapter(adapter)
                    // The intent cannot be null here because its action matched. A missing "code"
                    // extra gives 0, so the analytics action becomes "fail_0".
                    val msg = intent!!.getStringExtra("message")
                    val code = intent.getIntExtra("code", 0)
                    // A missing message is uploaded as an empty string.
                    uploadException(msg ?: "")
                    msg == "RequestStart failed:422 Unprocessable Entity"
                    showToast("加速失败")
                    activity?.trackEvent("speed-outcome", mapOf("outcome" to "fail"))
                    activity?.trackGaEvent(
                        mapOf(
                            "eventCategory" to "speed-outcome",
                            "userId" to user.id.toString(),
                            "eventAction" to "fail_$code"
                        )
                    )
                    (activity as MainActivity).hideLoading()
                }

                // DNS 相关的启动错误
                packageStr + ".vpn_start_err_dns" -> {
                    // Unlike the generic error branch, this one shows no toast and does not call
                    // resetSpeedUi, so the chronometer and title stay as they were.
                    vpnRunning = false
                    vpnStarting = false
                    restFinished = true
                    requireView().findViewById<TextView>(R.id.tv_loss).text = "-"
                    requireView().findViewById<TextView>(R.id.tv_delay).text = "-"
                    requireView().findViewById<TextView>(R.id.tv_comprehensive).text = "-"
                    view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)?.setAdapter(adapter)
                    activity?.trackEvent("speed-outcome", mapOf("outcome" to "fail"))
                    activity?.trackGaEvent(
                        mapOf(
                            "eventCategory" to "speed-outcome",
                            "userId" to user.id.toString(),
                            "eventAction" to "fail"
                        )
                    )
                    (activity as MainActivity).hideLoading()
                }

                // 配置相关的启动错误
                packageStr + ".vpn_start_err_config" -> {
                    // Handled exactly like the DNS error branch; only the action name differs.
                    vpnRunning = false
                    vpnStarting = false
                    restFinished = true
                    requireView().findViewById<TextView>(R.id.tv_loss).text = "-"
                    requireView().findViewById<TextView>(R.id.tv_delay).text = "-"
                    requireView().findViewById<TextView>(R.id.tv_comprehensive).text = "-"
                    view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)?.setAdapter(adapter)
                    activity?.trackEvent("speed-outcome", mapOf("outcome" to "fail"))
                    activity?.trackGaEvent(
                        mapOf(
                            "eventCategory" to "speed-outcome",
                            "userId" to user.id.toString(),
                            "eventAction" to "fail"
                        )
                    )
                    (activity as MainActivity).hideLoading()
                }

                // VPN 心跳回应
                packageStr + ".pong" -> {
                    // A heartbeat reply sets the running flag but does not touch vpnStarting, the
                    // chronometer or the title.
                    vpnRunning = true
                    view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)?.setAdapter(adapter)
                }
            }

        }
    }

    /**
     * 注册 VPN 状态广播
     */
    private fun registerVpnReceiver() {
        // A detached fragment registers nothing; the unregister in onDestroyView tolerates that
        // case.
        val packageName = activity?.packageName ?: return
        activity?.let { act ->
            ContextCompat.registerReceiver(act, vpnReceiver, IntentFilter().apply {
                addAction(packageName + ".vpn_stopped")
                addAction(packageName + ".vpn_started")
                addAction(packageName + ".vpn_start_err")
                addAction(packageName + ".vpn_start_err_dns")
                addAction(packageName + ".vpn_start_err_config")
                addAction(packageName + ".vpn_traffic_update")
                addAction(packageName + ".pong")
            }, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        updateStub = view?.findViewById(R.id.view_stub_update)
        // The stub is always inflated; the check below only decides whether the update entry is
        // shown and clickable.
        updateStub?.inflate()
        // The check needs a non-null empty set; a null selectedApps leaves the entry hidden.
        if (selectedApps?.isEmpty() == true) {
            updateStub?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.iv_update).setOnClickListener(::onUpdateClick)
        }
        updateUpdateIcons()
        view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)?.apply {
            // Margins are given in dp and converted to pixels; turning clipping off lets
            // neighbouring pages draw outside the current page's bounds.
            setPageMargin(DimensionUtils.dp2px(context, 108f), DimensionUtils.dp2px(context, 54f))
            setClipChildren(false)
            setPageTransformer(ScalePageTransformer(0.6f))
            setAutoPlay(false)
            // 注册 ViewPager2 切换监听
            setOuterPageChangeListener(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    // An offset of zero means the pager has settled on a page, so the title and
                    // animations update then rather than on every scroll frame.
                    if (positionOffset == 0f) {
                        updateSelectedPage(position)
                    }
                }
            })
        }
        // 设置适配器
        view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)?.setAdapter(adapter)
    }

    /**
     * 升级入口点击：未登录时跳转登录页，否则跳转企业版升级页
     */
    private fun onUpdateClick(view: View) {
        // Same routing as onGotoUpdateClick; this one serves the icon inside the inflated stub.
        if (User.loginToken.isEmpty()) {
            (activity as? MainActivity)?.openActivity(LoginActivity::class.java)
        } else {
            (activity as? MainActivity)?.openActivity(UpgradeEnterpriseActivity::class.java)
        }
    }

    /**
     * 升级图标点击：未登录时跳转登录页，否则跳转企业版升级页
     */
    private fun onGotoUpdateClick(view: View) {
        if (User.loginToken.isEmpty()) {
            (activity as? MainActivity)?.openActivity(LoginActivity::class.java)
        } else {
            (activity as? MainActivity)?.openActivity(UpgradeEnterpriseActivity::class.java)
        }
    }

    /**
     * 恢复 VPN 状态
     */
    private fun restoreVpnState() {
        // Takes the running state from the service's traffic stats; checkVpnRunning also restores
        // the chronometer's base from them.
        vpnRunning = checkVpnRunning()
        vpnStarting = false
    }

    /**
     * 控制更新入口的可见性
     */
    private fun updateUpdateIcons() {
        val user = User.user
        // Both entries are shown only for personal users whose applyStatus is false; any other
        // user hides both.
        if (user.applyStatus || !user.isPersonal) {
            requireView().findViewById<AppCompatImageView>(R.id.iv_update).visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.iv_goto_update).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.iv_update).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.iv_goto_update).visibility = View.VISIBLE
        }
    }

    /**
     * Fragment 生命周期回调：Activity 创建完成
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 如果 VPN 已经在运行，恢复计时器显示
        if (vpnRunning) {
            // This runs before restoreVpnState, so it reads the flag left by an earlier instance.
            // checkVpnRunning then replaces the base with the service's real start time when the
            // stats say running.
            startTimer()
        }

        initViews()
        registerVpnReceiver()
        restoreVpnState()

        // Observers are tied to the activity's lifecycle, not to the fragment's view.
        viewModel.devices.observe(requireActivity(), ::onDevicesChanged)
        viewModel.error.observe(requireActivity(), ::onErrorChanged)
        viewModel.userLiveData.observe(requireActivity(), ::onUserChanged)
        viewModel.errorLiveData.observe(requireActivity(), ::onLoginStateChanged)

        // 升级图标点击
        view?.findViewById<AppCompatImageView>(R.id.iv_goto_update)?.setOnClickListener(::onGotoUpdateClick)
    }

    /**
     * 保存返回的授权码 id 后切换 VPN
     */
    private fun onDevicesChanged(result: Any?) {
        if (result != null) {
            // The result's string form is parsed as JSON; a missing "id" yields an empty string,
            // and text that is not JSON throws JSONException.
            val id = JSONObject(result.toString()).optString("id")
            launchCoroutine({
                val user = User.user
                user.authCodeId = id
                User.setUser(user)
                // The user is saved inside the coroutine, and the VPN toggle is then switched onto
                // the main thread.
                withContext(Dispatchers.Main) { toggleVpn() }
            })
        }
    }

    /**
     * View-model errors only dismiss the loading indicator.
     */
    private fun onErrorChanged(result: Any?) {
        (activity as MainActivity).hideLoading()
    }

    /**
     * 用户信息返回后：已有授权码则保存并切换 VPN，否则请求授权码
     */
    private fun onUserChanged(user: User) {
        // Both null and "0" count as no auth code, in which case the flow continues through
        // bindDevices and then onDevicesChanged.
        if (user.authCodeId != null && user.authCodeId != "0") {
            launchCoroutine({
                User.setUser(user)
                withContext(Dispatchers.Main) { toggleVpn() }
            })
        } else {
            viewModel.bindDevices()
        }
    }

    private fun onLoginStateChanged(result: Any?) {
        (activity as MainActivity).hideLoading()
    }

    /**
     * 处理系统 VPN 授权界面的返回
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the VPN permission request is handled; any other request code is ignored.
        if (requestCode == this.requestCode) {
            when (resultCode) {
                // 用户点击了允许
                Activity.RESULT_OK -> {
                    Log.i(tag, "request SimpleVpnService")
                    val intent = Intent(activity, SimpleVpnService::class.java)
                    // 传入子进程需要的参数
                    intent.putExtra("appx", appList as Serializable)
                    intent.putExtra("authCodeId", User.user.authCodeId)
                    intent.putExtra("baseUrl", ApiService.baseUrl)
                    intent.putExtra("dnsServer", ApiService.dnsHost)
                    intent.putExtra("routeApi", ApiService.routeBoxUrl)
                    intent.putExtra("token", User.loginToken)
                    activity?.startService(intent) // 启动 VPN 服务进程
                    // vpnStarting stays true until a start, error or stop broadcast arrives. A tap
                    // during that window goes through fetchUserInfo to toggleVpn, which sees
                    // vpnStarting and sends a stop instead.
                    vpnStarting = true
                }

                // 用户点击了拒绝
                Activity.RESULT_CANCELED -> {
                    (activity as MainActivity).hideLoading()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // selectedApps keeps the object returned here; later mutations of that set are seen by
        // showPages, but replacing the set in the activity is not.
        selectedApps = (activity as MainActivity).nameSet
        // The pages are the shared app list's selected apps, kept in step with it.
        lifecycleScope.launch { (activity as MainActivity).appListFlow.collect { apps -> showPages(apps) } }
    }

    /** The pages: the shared app list's selected apps (the selection may change without the list). */
    private fun showPages(apps: List<AppBean>) {
        appList.clear()
        // Ids are compared as strings. For example, a selection of {"12","40"} with apps 12, 33
        // and 40 gives pages for 12 and 40 in list order.
        appList.addAll(apps.filter { selectedApps!!.contains(it.id.toString()) })
        view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)?.setAdapter(adapter)
    }

    /**
     * Create view from layout
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_speeder, container, false)
    }

    override fun getViewModelClass(): Class<SpeederViewModel> =
        SpeederViewModel::class.java

    override fun getShouldShowLoading(): Boolean =
        true

    /**
     * Fragment 销毁视图，解注册广播
     */
    override fun onDestroyView() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is swallowed here.
            activity?.unregisterReceiver(vpnReceiver)
        } catch (_: IllegalArgumentException) {

        }
        super.onDestroyView()
    }

    /**
     * Fragment 可见性改变回调 (用于切换 ViewPager 时控制动画)
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Stored so that onPause and onResume can tell whether this tab is showing.
        this.hidden = hidden
        // 1. 页面可见时上报统计
        if (!hidden) {
            val user = User.user
            activity?.trackEvent("speed-number", mapOf("channel-id" to appName))
            activity?.trackGaPageView(
                mapOf(
                    "documentTitle" to "speed-number",
                    "userId" to user.id.toString()
                )
            )
        }

        // 2. VPN 未运行时直接退出
        if (!vpnRunning) {
            // 未运行时，无需处理图标动画
            return
        }

        // 3. 控制动画
        // VPN 已运行时，延迟 300ms 后在主线程刷新当前页的图标动画
        launchCoroutine({
            // Waits 300 ms, then looks up the current page view on the main thread.
            delay(300)
            withContext(Dispatchers.Main) {
                val position = view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)
                    ?.currentPager ?: return@withContext
                // Page views are found by a tag equal to their position; if no view has that tag,
                // the result is null and the animation calls do nothing.
                val itemView: View? = (view?.findViewById<RelativeLayout>(R.id.vp))?.findViewWithTag(position)
                // Uses the hidden value passed to this call, not the field, so it matches the
                // change that started this coroutine.
                if (hidden) {
                    clearViewAnimations(itemView)
                } else {
                    clearViewAnimations(itemView)
                    startIconAnimations(itemView)
                }
            }
        })
    }

    /**
     * Fragment 暂停 (用于后台清理动画)
     */
    override fun onPause() {
        super.onPause()
        // 主屏幕：仅当 VPN 正在运行且用户未切换到其他 Tab 页时，才需要清理动画
        if (vpnRunning && !hidden) {
            val position = view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)
                ?.currentPager ?: return
            val itemView: View? = (view?.findViewById<RelativeLayout>(R.id.vp))?.findViewWithTag(position)
            clearViewAnimations(itemView)
        }
    }

    /**
     * Fragment 生命周期回调：恢复（处理 Activity 恢复时的同步情况）
     */
    override fun onResume() {
        super.onResume()
        onFragmentResume()

        // 主屏幕：若 VPN 已经在运行且该 Fragment 可见，延迟后重新播放当前页图标动画
        if (vpnRunning && !hidden) {
            // Mirrors onHiddenChanged: after 300 ms, the current page's icons start animating
            // again.
            launchCoroutine({
                delay(300)
                withContext(Dispatchers.Main) {
                    val position = view?.findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp)
                        ?.currentPager ?: return@withContext
                    val itemView: View? = (view?.findViewById<RelativeLayout>(R.id.vp))?.findViewWithTag(position)
                    startIconAnimations(itemView)
                }
            })
        }
    }

    /**
     * 订阅停止 VPN 的请求事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRequestStopVpnEvent(event: RequestStopVpnEvent) {
        // Stopping is only requested; the flags change when the vpn_stopped broadcast comes back.
        context?.sendBroadcast(Intent("${context?.packageName}.stop_vpn"))
    }

    /**
     * 点击加速按钮触发 VPN 启动流程
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onToggleVpnEvent(event: ToggleVpnEvent) {
        // The pages are refreshed only when idle, so a running or starting session keeps the list
        // it was started with.
        if (!vpnRunning && !vpnStarting) showPages((activity as MainActivity).appListFlow.value)
        if (User.loginToken.isEmpty()) {
            (activity as MainActivity).openActivity(LoginActivity::class.java)
            return
        }
        if (appList.isEmpty()) {
            showToast("请选择加速应用")
            return
        }
        
        // 后台加速进程仍在运行时提示稍后再试
        if (!vpnRunning) {
            // The ":bg" process still running after a normal stop blocks a restart until
            // restFinished is set by a start error.
            val processName = "${requireContext().packageName}:bg"
            if (ActivityUtil.isProcessRunning(requireContext(), processName)) {
                if (!restFinished) {
                    showToast("小玄也需要休息哦~稍等一下~")
                    return
                }
            }
        }
        
        if (!vpnRunning) {
            activity?.trackEvent("speed-button")
            val user = User.user
            activity?.trackGaEvent(
                mapOf(
                    "eventCategory" to "speed-button",
                    "eventAction" to "default",
                    "userId" to user.id.toString()
                )
            )
            (activity as MainActivity).showLoading()
            // Starting goes through fetchUserInfo, and onUserChanged continues to toggleVpn. A
            // running VPN skips that and is stopped directly.
            viewModel.fetchUserInfo()
        } else {
            toggleVpn()
        }
    }

    /**
     * 切换 VPN 连接状态
     */
    private fun toggleVpn() {
        // A start still in progress is also stopped rather than started a second time.
        if (vpnRunning || vpnStarting) {
            // 停止 VPN
            context?.sendBroadcast(Intent("${context?.packageName}.stop_vpn"))
        } else {
            // 保存当前所选应用到历史记录和配置文件
            launchCoroutine({
                MyApplication.instance.dataStore
                    .edit { settings ->
                        settings.remove(stringSetPreferencesKey("data_store_record_select_speed_app"))
                        // The key is removed and then written again, so the stored set is exactly
                        // the current selection.
                        settings[stringSetPreferencesKey("data_store_record_select_speed_app")] =
                            (activity as MainActivity).nameSet
                    }
                // Copies the selection so later changes to nameSet do not alter the history entry.
                // History holds at most 2 entries: saving C onto [A,B] gives [A,B,C], and the
                // first is removed to leave [B,C].
                val temp = mutableSetOf<String>()
                temp.addAll((activity as MainActivity).nameSet)
                val selectedHistory = (activity as MainActivity).nameSetList
                selectedHistory.add(temp)
                if (selectedHistory.size > 2) {
                    selectedHistory.removeAt(0)
                }
            })
            // Called right after launching the save, without waiting for it to finish.
            requestVpnPermission()
        }
    }

    /**
     * 处理应用策略更改通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVpnAppRuleChangedEvent(event: VpnAppRuleChangedEvent) {
        event.appRule
        throw NullPointerException()
    }

    /**
     * 处理用户登出通知，刷新界面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogout(event: UserEventLogout) {
        // Re-evaluates the update icons against the user as it stands after logout.
        updateUpdateIcons()
    }

    /**
     * 请求 VPN 权限，已授权时直接按允许处理
     */
    private fun requestVpnPermission() {
        // prepare returns null when permission is already granted; the same RESULT_OK path then
        // runs without any dialog.
        VpnService.prepare(activity)?.let {
            startActivityForResult(it, requestCode)
        } ?: onActivityResult(requestCode, Activity.RESULT_OK, null)
    }

    /**
     * 检查 VPN 是否正在运行，并同步计时器
     */
    private fun checkVpnRunning(): Boolean {
        val stats = SimpleVpnService.trafficStats ?: SimpleVpnService.trafficStats
        stats?.let {
            if (it.isRunning){
                // startTime is compared with the epoch time in seconds. A service that started 90
                // s ago gives base = elapsedRealtime − 90000, so the chronometer shows 01:30.
                requireView().findViewById<Chronometer>(R.id.cm_speeder_time).base = SystemClock.elapsedRealtime() - (System.currentTimeMillis() / 1000 - it.startTime) * 1000
            }
        }
        // Reads the companion flag as it was before the value returned here is assigned in
        // restoreVpnState.
        if (vpnRunning) {
            requireView().findViewById<Chronometer>(R.id.cm_speeder_time).start()
        }
        // No traffic stats means not running.
        return stats?.isRunning ?: false
    }

    /**
     * 启动计时器显示运行时长
     */
    private fun startTimer(needReset: Boolean = true) {
        requireView().findViewById<Chronometer>(R.id.cm_speeder_time).apply {
            this.visibility = View.VISIBLE
            if (needReset) {
                // Without a reset, the chronometer resumes from whatever base it already has.
                base = SystemClock.elapsedRealtime()
            }
            start()
        }
    }

    /**
     * 重置加速 UI 状态
     */
    private fun resetSpeedUi() {
        requireView().findViewById<Chronometer>(R.id.cm_speeder_time).apply {
            this.visibility = View.INVISIBLE
            stop()
        }
        // The title names the page the pager is showing, or just the plain label when the list is
        // empty.
        requireView().findViewById<MediumBoldTextView>(R.id.tv_title).text =
            if (appList.isNotEmpty()) 
                ("加速：" + appList[requireView().findViewById<com.to.aboomy.pager2banner.Banner>(R.id.vp).currentPager].name + " ") 
            else "加速"
    }

    /**
     * 开启各个加速图标的动画效果
     */
    private fun startIconAnimations(temp: View?) {
        // Each icon has its own animation: rotate on the right, fade on the left and spin in the
        // centre.
        temp?.findViewById<ImageView>(R.id.iv_right_speed)?.startAnimation(rotateAnimation)
        temp?.findViewById<ImageView>(R.id.iv_left_speed)?.startAnimation(fadeAnimation)
        temp?.findViewById<ImageView>(R.id.iv_center_speed)?.startAnimation(spinAnimation)

    }

    /**
     * 停止各个加速图标的动画效果
     */
    private fun clearViewAnimations(temp: View?) {
        temp?.findViewById<ImageView>(R.id.iv_right_speed)?.clearAnimation()
        temp?.findViewById<ImageView>(R.id.iv_left_speed)?.clearAnimation()
        temp?.findViewById<ImageView>(R.id.iv_center_speed)?.clearAnimation()
    }

    /**
     * 根据区域记录更新 RTT (网络延迟)、丢包与综合指标显示
     */
    private fun updateDelayRtt(area: String) {
        // The node record is read off the main thread. rtt and packetLoss must be non-null, or the
        // !! throws inside the coroutine.
        GlobalScope.launch {
            val nodeRecord = AppDataBase.getInstance().nodeDao().findByArea(area)
            nodeRecord?.let {
                val baseRtt = it.rtt!!.toDouble()
                val basePacketLoss = it.packetLoss!!.toDouble()
                // The comprehensive score is a random value from 130 to 150, and the delay is
                // random from rtt to rtt+5; with an rtt of 42, it shows 42 to 47.
                val combinedValue = (130..150).random().toDouble()
                val currentTime = (baseRtt.toInt()..baseRtt.toInt() + 5).random()
                GlobalScope.launch(Dispatchers.Main) {
                    // Loss is shown as a Double, so 2 becomes "2.0". The requireView calls throw
                    // if the view is gone by the time this runs.
                    requireView().findViewById<TextView>(R.id.tv_loss).text = basePacketLoss.toString()
                    requireView().findViewById<TextView>(R.id.tv_delay).text = currentTime.toString()
                    requireView().findViewById<TextView>(R.id.tv_comprehensive).text = combinedValue.toInt().toString()
                }
            }
        }
    }

    /**
     * 更新选中页的标题，并在加速中时切换各页图标动画
     */
    private fun updateSelectedPage(position: Int) {
        // The bounds check applies only while running; the idle branch indexes appList whenever
        // the list is not empty.
        if (vpnRunning && position < appList.size) {
            requireView().findViewById<MediumBoldTextView>(R.id.tv_title).text = ("正在加速：" + appList[position].name)
            val area = appList[position].area
            if (area != null) {
                updateDelayRtt(area)
            }
            val temp: View? = (view?.findViewById<RelativeLayout>(R.id.vp))?.findViewWithTag(position)
            startIconAnimations(temp)
            // Clears every other page, so only the selected page's icons animate.
            for (i in 0 until appList.size) {
                if (i != position) {
                    clearViewAnimations((view?.findViewById<RelativeLayout>(R.id.vp))?.findViewWithTag(i))
                }
            }
        } else {
            requireView().findViewById<MediumBoldTextView>(R.id.tv_title).text = if (appList.isNotEmpty()) ("加速：" + appList[position].name + " ") else "加速"
        }
    }

}
