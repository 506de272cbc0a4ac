/*
 * Drives a VPN speed-up home screen: the user picks global or direct mode, sees up to five quick
 * app icons and ad slots, and starts or stops the VPN service. A start runs speed button →
 * onPreJudge → startSpeedUp → viewModel.updateUserInfo → the user observer (through bindDevices
 * and deviceList when no auth code is stored) → prepareVpn → onActivityResult, which starts
 * SimpleVpnService with its extras. The service reports back through broadcasts handled by
 * VpnStateReceiver, which updates the UI and the companion flags vpnRunning, connecting and
 * serviceReady. App lists pass through MainActivity.appListFlow and nameSet, filled from view
 * model results and EventBus events.
 */
package com.talradex.quickback.ui.home

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.AdsItem
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.SystemConfigBean
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogin
import com.talradex.quickback.model.UserEventLogout
import com.talradex.quickback.service.SimpleVpnService
import com.talradex.quickback.ui.language.LanguageActivity
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.member.MemberActivity
import com.talradex.quickback.ui.message.MessageNotificationActivity
import com.talradex.quickback.ui.my.CommonAboutActivity
import com.talradex.quickback.ui.my.MyActivity
import com.talradex.quickback.ui.my.uploadapp.UpLoadAppActivity
import com.talradex.quickback.ui.register.NewRegisterActivity
import com.talradex.quickback.ui.user.LogOffActivityOne
import com.talradex.quickback.ui.web.CommonH5Activity
import com.talradex.quickback.ui.welfare.WelfareCenterActivity
import com.talradex.quickback.util.LogCat
import com.talradex.quickback.util.LogCatNew
import app.api.ApiService
import app.base.BaseVmFragment
import app.base.launchTask
import app.config.dataStore
import app.config.getChannelId
import app.config.getGlobalAppId
import app.event.UserInfoEvent
import app.event.PackListEvent
import app.event.PackageListEvent
import app.event.SelectedPackagesEvent
import com.talradex.quickback.model.PackageX
import app.home.AppGridFragment
import app.home.IndexFragment
import app.home.IndexViewModel
import app.collect.ui.CollectJobFragment
import com.talradex.quickback.model.RoutePop
import kotlin.jvm.internal.Ref
import app.ui.adapter.menu.MenuAdapter
import app.ui.adapter.menu.RouteAdapter
import app.util.AdManager
import app.util.DateUtils
import app.util.ImageLoader
import app.util.ActivityUtil
import app.util.getLauncherApps
import app.util.getPreference
import app.util.logDebug
import app.util.logError
import app.util.setAuthorized
import app.util.singleClick
import app.util.showNormalDialog
import app.util.showToast
import app.util.trackEvent
import app.util.trackGaEvent
import app.util.trackGaPageView
import app.util.uploadException
import app.ui.BottomDialog
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.fragment_navhost.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import me.jessyan.autosize.AutoSizeCompat
import java.io.Serializable
import kotlin.coroutines.CoroutineContext

/**
 * Acts as its own CoroutineScope, so every launch here runs on the main thread under job. job is
 * created in onCreate and cancelled in onDestroy, so no launch may run before onCreate, where the
 * lateinit job is still unset.
 */
class NavHostFragment : BaseVmFragment<IndexViewModel>(), CoroutineScope {
    override fun isUseViewModelOrDefault() = true

    override fun viewModelClass(): Class<IndexViewModel> = IndexViewModel::class.java

    /**
     * Turns the service's broadcasts into UI and flag updates. Each action carries the package
     * name as a prefix so it matches the filter built in registerVpnReceiver. A pong answers the
     * ping sent at registration and marks the VPN as running.
     */
    private inner class VpnStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // With no context there is no package name to match the actions against, so the
            // broadcast is dropped.
            val pkg = context?.packageName ?: return
            val user = User.getUser()
            when(intent?.action) {
                "$pkg.vpn_start_err_dns" -> {
                    // A failed start marks the service ready again. That keeps onPreJudge from
                    // blocking the next tap with the wait-a-moment toast while the background
                    // process is still alive.
                    setServiceReady(true)
                    activity?.trackEvent("speed-outcome", mapOf("outcome" to "fail"))
                    activity?.trackGaEvent(mapOf("eventCategory" to "speed-outcome", "userId" to (user.id.toString()), "eventAction" to "fail"))
                    resetSpeedUi()
                }
                "$pkg.vpn_start_err_config" -> {
                    setServiceReady(true)
                    activity?.trackEvent("speed-outcome", mapOf("outcome" to "fail"))
                    activity?.trackGaEvent(mapOf("eventCategory" to "speed-outcome", "userId" to (user.id.toString()), "eventAction" to "fail"))
                    resetSpeedUi()
                }
                "$pkg.vpn_started" -> {
                    // setSpeedingUi sets vpnRunning, clears connecting and serviceReady, and
                    // starts the spinning icon. After that the log-file switch task is scheduled.
                    showToast(requireContext().resources.getString(R.string.nav_host_accelerate_success))
                    setSpeedingUi()
                    LogCat.deploySwitchLogFileTask()
                    activity?.trackEvent("speed-outcome", mapOf("outcome" to "success"))
                    activity?.trackGaEvent(mapOf("eventCategory" to "speed-outcome", "userId" to (user.id.toString()), "eventAction" to "success"))
                }
                "$pkg.vpn_start_err" -> {
                    setServiceReady(true)
                    val msg = intent?.getStringExtra("message")
                    // A missing code extra becomes 0, so the GA action reads "fail_0". A missing
                    // message is logged and uploaded as an empty string.
                    val code = intent?.getIntExtra("code", 0) ?: 0
                    logError(msg ?: "")
                    uploadException(msg ?: "")
                    showToast(msg.toString())
                    activity?.trackEvent("speed-outcome", mapOf("outcome" to "fail"))
                    activity?.trackGaEvent(mapOf("eventCategory" to "speed-outcome", "userId" to (user.id.toString()), "eventAction" to "fail_$code"))
                    resetSpeedUi()
                }
                "$pkg.vpn_stopped" -> {
                    // The check runs before setStoppedUi clears vpnRunning. The stop toast
                    // therefore appears only when the VPN was known to be running, not after a
                    // start that never succeeded.
                    if (isVpnRunning()) {
                        showToast(requireContext().resources.getString(R.string.nav_host_accelerate_stop))
                    }
                    // After a stop the service is no longer treated as ready. onPreJudge then
                    // blocks a new start while the background process is still up.
                    setServiceReady(false)
                    setStoppedUi()
                    LogCat.stopLogcat()
                    LogCat.cancelSwitchLogFileTask()
                }
                "$pkg.pong" -> setVpnRunning(true)
            }
        }
    }
    /**
     * Set in onCreate by casting the host activity. Most navigation, loading dialogs and the
     * shared app list go through it.
     */
    private var mainActivity: MainActivity? = null
    private lateinit var job: Job
    /**
     * Main plus job: coroutine bodies may touch views, and all of them end when job is cancelled
     * in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    /**
     * The ads observer fills these fields, and the banner and float click listeners read them.
     * Until an ad arrives the field is null, and openAdItem(null) matches no branch and does
     * nothing.
     */
    private var floatAd: AdsItem? = null
    private var banner1Ad: AdsItem? = null
    private var banner2Ad: AdsItem? = null
    private var banner3Ad: AdsItem? = null
    private var banner4Ad: AdsItem? = null
    /**
     * Read by onPreJudge to find recharge apps and by onActivityResult as the app list sent to the
     * service in direct mode. Direct mode needs it to be non-null there, because null cannot be
     * cast to Serializable.
     */
    internal var appList: List<AppBean>? = null
    private var menuAdapter: MenuAdapter?=null
    /**
     * Created in setSpeedingUi and cancelled in setStoppedUi. Nothing else stops the rotation.
     */
    private var rotateAnimator: ObjectAnimator? = null
    /**
     * Set when the guide collection fragment is pushed and the drawer is locked. The back-stack
     * listener unlocks the drawer once the stack is empty, then clears the flag so the unlock
     * happens only once.
     */
    private var drawerLockPending = false

    /**
     * These codes tell onActivityResult whether a result belongs to the message screen or to the
     * VPN consent screen.
     */
    private val requestCodeMessage = 1
    private val requestCodeVpn = 2

    private val broadcastReceiver = VpnStateReceiver()
    /**
     * Registers on the host activity with RECEIVER_NOT_EXPORTED, so other apps cannot deliver
     * these actions. onDestroy unregisters from the same activity.
     */
    private fun registerVpnReceiver() {
        // When the fragment is detached nothing is registered. The later unregister in onDestroy
        // then throws IllegalArgumentException, which is swallowed there.
        val act = activity ?: return
        val pkg = act.packageName ?: return
        ContextCompat.registerReceiver(act, broadcastReceiver, IntentFilter().apply {
            addAction("$pkg.vpn_stopped")
            addAction("$pkg.vpn_started")
            addAction("$pkg.vpn_start_err")
            addAction("$pkg.vpn_start_err_dns")
            addAction("$pkg.vpn_start_err_config")
            addAction("$pkg.vpn_traffic_update")
            addAction("$pkg.pong")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        // A service still running from an earlier start answers with pong.
        act.sendBroadcast(Intent("$pkg.ping"))
    }

    /**
     * Must run before bindListeners, because it creates menuAdapter and bindListeners attaches the
     * menu click listener through menuAdapter?. and would attach nothing otherwise.
     */
    private fun initView() {
        mainActivity?.let { AdManager.show(it, false) }

        // Global mode is the default selection on every view creation, and getLocalAppAuthorize
        // then fills the app list for that mode.
        tv_global.isSelected = true
        iv_add_flag.setImageDrawable(resources.getDrawable(R.mipmap.add_global, null))
        tv_add_flag.text = resources.getText(R.string.nav_host_global_add)
        // The drawer takes four fifths of the screen width. For example, 1080 px wide gives 1080 *
        // 4 / 5 = 864 px.
        nv?.layoutParams = nv?.layoutParams?.apply {
            width =
                MyApplication.instance.resources.displayMetrics.widthPixels * 4 / 5
        }

        // The companion flags outlive the fragment, so a recreated view shows the speeding state
        // when the VPN was started and serviceReady is false. This runs before initVpnState
        // refreshes vpnRunning from the service.
        if (vpnRunning && !serviceReady) {
            setSpeedingUi()
        }

        // Each menu entry is keyed by its mipmap id, and the click listener in bindListeners
        // dispatches on that id. The null entry is passed to MenuAdapter as it is.
        rv_menu?.apply {
            layoutManager = LinearLayoutManager(MyApplication.instance, RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            val items = arrayListOf(
                R.mipmap.menu_welfare to this.resources.getString(R.string.menu_welfare),
                R.mipmap.menu_member to this.resources.getString(R.string.menu_member),
                R.mipmap.menu_upload_dummy to this.resources.getString(R.string.menu_upload_dummy),
                R.mipmap.menu_my to this.resources.getString(R.string.menu_my),
                null,
                R.mipmap.menu_contact to this.resources.getString(R.string.menu_contact),
                R.mipmap.menu_about to this.resources.getString(R.string.menu_about),
                R.mipmap.menu_upload to this.resources.getString(R.string.menu_upload),
                R.mipmap.menu_logoff to this.resources.getString(R.string.menu_logoff),
                R.mipmap.menu_language to this.resources.getString(R.string.menu_language),
                R.mipmap.menu_stop to this.resources.getString(R.string.menu_stop),
            )
            // Kept in a field so bindListeners can attach the item click handler after this block.
            menuAdapter = MenuAdapter()
            menuAdapter?.setItems(items)
            adapter = menuAdapter
        }

        // Collects for as long as job lives. Each emitted list, whether user apps, recommended
        // apps, compared apps or an empty list, is handed to a new AppLogoBinder for this
        // fragment.
        launch {
            mainActivity?.appListFlow?.collect { list ->
                AppLogoBinder(this@NavHostFragment).emit(list)
            }
        }
    }

    /**
     * Asks the service's traffic stats whether the VPN is up, instead of trusting the stored flag.
     * It also clears connecting and the progress bar, because a recreated screen never continues
     * an earlier connect.
     */
    private fun initVpnState() {
        vpnRunning = isVpnServiceRunning()
        connecting = false
        v_progress.progress = 0
    }

    /**
     * When the stored preference says access was granted, the launcher apps are uploaded at once.
     * Otherwise a dialog asks first: confirm stores the grant and then uploads, and cancel does
     * nothing.
     */
    private fun getLocalAppAuthorize() {
        launch {
            val have = getPreference<Boolean>("data_store_have_authorized")
            if (have) {
                uploadLocalApps()
            } else {
                mainActivity?.showNormalDialog(
                    resources.getString(R.string.dialog_identify_title),
                    resources.getString(R.string.dialog_identify_left_cancel),
                    resources.getString(R.string.dialog_identify_right_quit),
                    onCancel = null,
                    onConfirm = {
                        this@NavHostFragment.launch {
                            setAuthorized(true)
                            uploadLocalApps()
                        }
                    },
                    cancelable = true,
                )
            }
        }
    }

    /**
     * Wires every click and drawer handler. It depends on initView having created menuAdapter.
     */
    private fun bindListeners() {
        // Title bar
        title_bar?.apply {
            // The title bar's back action opens the side drawer instead of leaving the screen.
            setOnBackClickListener { drawerLayout.openDrawer(Gravity.START) }
            // A user without a login token is sent to login. A logged-in user gets the
            // invite-friends web page with saving enabled.
            setOnMostRightClickListener {
                if (User.getLoginToken().isEmpty()) {
                    mainActivity?.openActivity(LoginActivity::class.java)
                } else if (mainActivity != null) {
                    startActivity(Intent(context, CommonH5Activity::class.java).apply {
                        putExtra("url", ApiService.httpsPrefix + "portal.example/views/welfare/invite_friends")
                        putExtra("supportSave", true)
                    })
                }
            }
        }

        // Float / ad banners
        iv_floating_close?.setOnClickListener { fv_ad?.visibility = View.GONE }
        // Each ad view opens whatever item the ads observer last stored for its slot.
        iv_floating?.setOnClickListener { openAdItem(floatAd) }
        iv_ad_one?.setOnClickListener { openAdItem(banner1Ad) }
        iv_ad_two?.setOnClickListener { openAdItem(banner2Ad) }
        iv_ad_three?.setOnClickListener { openAdItem(banner3Ad) }
        iv_ad_four?.setOnClickListener { openAdItem(banner4Ad) }

        // Quick app icons
        iv_app_1?.singleClick { handleAppClick(0) }
        // Icons 1 to 5 map to list indices 0 to 4 of the current app list. handleAppClick ignores
        // any index beyond the end of the list.
        iv_app_2?.singleClick { handleAppClick(1) }
        iv_app_3?.singleClick { handleAppClick(2) }
        iv_app_4?.singleClick { handleAppClick(3) }
        iv_app_5?.singleClick { handleAppClick(4) }

        // Mode selection
        tv_global.setOnClickListener { onGlobalClick(it) }
        tv_direct.setOnClickListener { onDirectClick(it) }
        tv_phone.setOnClickListener { onPhoneClick(it) }
        iv_nav_add_more?.setOnClickListener { onAddMoreClick(it) }

        // Speed button
        iv_speed_bg?.singleClick(1000) {
            // Without a login token the tap leads to login. Otherwise onPreJudge decides between
            // starting and stopping.
            if (User.getLoginToken().isEmpty()) {
                mainActivity?.openActivity(LoginActivity::class.java)
            } else {
                onPreJudge()
            }
        }

        // Drawer listener
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerview: View, slideOffset: Float) {
            }

            override fun onDrawerClosed(drawerview: View) {
            }

            // Each time the drawer opens, a logged-in user's info is reloaded, which refreshes the
            // phone text and VIP time through the userInfo observer. Logged-out users see the
            // default texts.
            override fun onDrawerOpened(drawerview: View) {
                if (User.getLoginToken().isNotEmpty()) {
                    viewModel.loadUserInfo()
                } else {
                    tv_vip_time?.text = resources.getText(R.string.nav_host_vip_time_default)
                    tv_phone?.text = resources.getText(R.string.nav_host_phone_default)
                }
            }

            override fun onDrawerStateChanged(newState: Int) {
            }

        })
        iv_renewal?.setOnClickListener { onRenewalClick(it) }
        // The drawer closes first, then the action runs according to the tapped item's icon id.
        menuAdapter?.setItemClickListener { id: Int ->
            drawerLayout.closeDrawer(Gravity.START)
            when (id) {
                R.mipmap.menu_welfare -> mainActivity?.openActivity(WelfareCenterActivity::class.java)
                R.mipmap.menu_member -> mainActivity?.openActivity(MemberActivity::class.java)
                R.mipmap.menu_my -> {
                    if (User.getLoginToken().isEmpty()) {
                        mainActivity?.openActivity(LoginActivity::class.java)
                    } else {
                        mainActivity?.openActivity(MyActivity::class.java)
                    }
                }

                R.mipmap.menu_upload -> {
                    if (User.getLoginToken().isEmpty()) {
                        mainActivity?.openActivity(LoginActivity::class.java)
                    } else {
                        mainActivity?.openActivity(UpLoadAppActivity::class.java)
                    }
                }

                R.mipmap.menu_logoff -> {
                    if (User.getLoginToken().isEmpty()) {
                        mainActivity?.openActivity(LoginActivity::class.java)
                    } else {
                        // User types 2 and 3 get the not-open toast instead of the log-off screen.
                        val userType = User.getUser().type
                        if (userType != 2 && userType != 3) {
                            mainActivity?.openActivity(LogOffActivityOne::class.java)
                        }else{
                            showToast(resources.getString(R.string.toast_not_open))
                        }
                    }
                }

                R.mipmap.menu_contact -> {
                    startActivity(Intent(context, CommonH5Activity::class.java).apply {
                        putExtra("url", "portal.example/views/welfare/contact_us")
                        putExtra("supportSave", true)
                    })
                }

                R.mipmap.menu_about -> mainActivity?.openActivity(CommonAboutActivity::class.java)
                // While the VPN runs this item only shows the stop hint. Otherwise it opens the
                // route selection dialog.
                R.mipmap.menu_stop -> {
                    if (isVpnRunning()) {
                        showToast(resources.getString(R.string.nav_host_stop_hint))
                    } else {
                        showAddAppDialog()
                    }
                }

                R.mipmap.menu_language -> mainActivity?.openActivity(LanguageActivity::class.java)
            }
        }
        iv_remind?.setOnClickListener { onRemindClick(it) }

        // The listener runs on every back-stack change of the host activity. Logged-out users
        // return early so their drawer stays locked.
        val fragmentManager = activity?.supportFragmentManager
        fragmentManager?.addOnBackStackChangedListener {
            if (User.getLoginToken().isEmpty()) return@addOnBackStackChangedListener
            // The drawer unlocks only when the stack is empty and a guide push set
            // drawerLockPending.
            if (fragmentManager.backStackEntryCount == 0 && drawerLockPending) {
                drawerLockPending = false
                drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
        }
    }


    /**
     * Resolves an icon position to the app currently in appListFlow.
     */
    private fun handleAppClick(index: Int) {
        // The click is ignored when there is no activity or no app at that index.
        val appBean = mainActivity?.appListFlow?.value?.getOrNull(index) ?: return
        onAppClick(appBean)
    }



    /**
     * Mode changes are refused while the VPN runs or connects. Switching to global reruns the
     * authorization and upload, whose compareResult replaces the app list in global mode.
     */
    private fun onGlobalClick(view: View) {
        if (vpnRunning||connecting) {
            showToast(resources.getString(R.string.nav_host_stop_hint))
            return
        }
        tv_global.isSelected = true
        tv_direct.isSelected = false
        iv_add_flag.setImageDrawable(resources.getDrawable(R.mipmap.add_global, null))
        tv_add_flag.text = resources.getText(R.string.nav_host_global_add)
        tv_pattern_desc.text = resources.getText(R.string.nav_host_global_desc)
        getLocalAppAuthorize()
    }

    /**
     * Same guard as global. Logged-out users get the recommended apps from the stored system
     * config, and logged-in users get their own apps from the server.
     */
    private fun onDirectClick(view: View) {
        if (vpnRunning||connecting) {
            showToast(resources.getString(R.string.nav_host_stop_hint))
            return
        }
        selectDirectMode()
        if(User.getLoginToken().isEmpty()){
            showNotLoginApp()
        }else{
            viewModel.loadUserApps()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoEvent) {
        // Only the "updateuserinfoevent" type triggers a reload. Other types are ignored.
        if (event.type == "updateuserinfoevent") {
            viewModel.loadUserInfo()
        }
    }

    // The add-app, add-app-service and search-service screens post the packages cut to the apps
    // picked there when the user taps their speed button. The picks join my apps (their full
    // records come back with the reload), become the selection, and the speeder toggles with them.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPackList(event: PackListEvent) { speedPicked(event.packList) }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPackageList(event: PackageListEvent) { speedPicked(event.packages) }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedPackages(event: SelectedPackagesEvent) { speedPicked(event.allApps) }

    /**
     * Holds the picked ids between addUserBatchApps and the next userApps result. That observer
     * narrows nameSet to these ids, clears this field and shows the speeder.
     */
    private var pickedIds: Set<String>? = null

    /**
     * Gathers the app ids from all packages into a set of strings, so duplicates collapse. For
     * example, packs holding apps [5, 7] and [7] give {"5", "7"}, and ids 5 and 7 are sent once
     * each. With no ids the speeder opens at once and nothing is added.
     */
    private fun speedPicked(packs: List<PackageX>?) {
        val ids = packs.orEmpty().flatMap { it.apps }.map { it.id.toString() }.toSet()
        if (ids.isEmpty()) { mainActivity?.showSpeeder(); return }
        pickedIds = ids
        // Both success and failure of the batch add lead to loadUserApps, so the userApps observer
        // still runs and applies pickedIds.
        viewModel.addUserBatchApps(ids.map { it.toInt() }.toIntArray())
    }

    /**
     * Reloads everything that depends on the account. User apps are reloaded only in direct mode,
     * because global mode shows compared launcher apps. The drawer, locked while logged out,
     * unlocks here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogin(event: UserEventLogin) {
        viewModel.loadShareInfo()
        if(tv_direct.isSelected){
            viewModel.loadUserApps()
        }
        viewModel.loadUserInfo()
        viewModel.loadUnreadCount()
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogout(event: UserEventLogout) {
        // Dispatchers.Main dispatches this block, so it runs after this handler returns. The
        // uploaded or recommended list therefore replaces the empty list emitted below.
        launch {
            if (tv_global.isSelected) {
                val have = getPreference<Boolean>("data_store_have_authorized")
                if (have) {
                    uploadLocalApps()
                } else {
                    showNotLoginApp()
                }
            } else {
                showNotLoginApp()
            }
        }
        // Locks the drawer and asks the service to stop. The UI itself changes only when
        // vpn_stopped arrives.
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        context?.sendBroadcast(Intent("${context?.packageName}.stop_vpn"))
        //清空快捷应用
        val list = mainActivity?.appListFlow?.replayCache?.get(0)?.toMutableList()
        list?.clear()
        // Emits an emptied copy of the latest cached list, which clears the quick app icons.
        mainActivity?.appListFlow?.tryEmit(list!!)
    }

    /**
     * Creates job before anything can launch, and stores the host as MainActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here and in the next cast.
        AdManager.init(context as MainActivity,null)
        job = Job()
        mainActivity = activity as MainActivity
        activity?.trackEvent("speed-number", mapOf("channel-id" to getChannelId()))
        val user = User.getUser()
        activity?.trackGaPageView(mapOf("documentTitle" to "speed-number", "userId" to user.id.toString()))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Adjusts the global density with AutoSize before inflating, so the layout's sizes use the
        // adapted density.
        AutoSizeCompat.autoConvertDensityOfGlobal(container?.resources)
        return inflater.inflate(R.layout.fragment_navhost, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // 注册 VPN 状态广播
        registerVpnReceiver()
        initView()
        bindListeners()
        initVpnState()
        // Runs on every creation whatever the login state, because global mode is selected by
        // default.
        getLocalAppAuthorize()
        viewModel.loadAds()
        if (User.getLoginToken().isNotEmpty()) {
            viewModel.loadShareInfo()
            viewModel.loadUserApps()
            viewModel.loadUserInfo()
            viewModel.loadUnreadCount()
        } else {
            showNotLoginApp()
            // Logged-out users get the recommended apps and a drawer that cannot be opened until
            // login.
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        viewModel.apply {
            // Requires the host to be a BaseActivity, because the share data is shown by it.
            shareInfo.observe(viewLifecycleOwner){
                (activity as BaseActivity).showShare(it)
            }

            // Observed with the activity as owner, so this observer lives as long as the activity
            // rather than the view. nameSet is rebuilt from the ids and the list is emitted to the
            // icons. Pending picks then narrow nameSet. For example, user apps {1, 2, 3} with
            // picks {2} leave nameSet as {"2"}.
            userApps.observe(requireActivity()) {
                mainActivity?.nameSet?.clear()
                mainActivity?.nameSet?.addAll(it.map { app -> app.id.toString() })
                mainActivity?.appListFlow?.tryEmit(it)
                pickedIds?.let { ids -> mainActivity?.nameSet?.retainAll(ids); pickedIds = null; mainActivity?.showSpeeder() }
            }

            // 广告位
            ads.observe(viewLifecycleOwner) { ads ->
                if (!ads.isNullOrEmpty()) {
                    // Each ad is routed by its place_position. A later item with the same position
                    // overwrites the earlier one's field and image.
                    for (item in ads) {
                        when (item.place_position) {
                            "mobile_acce.banner1" -> {
                                banner1Ad = item
                                ImageLoader.loadImage(MyApplication.instance, item.logo, null, iv_ad_one)
                            }
                            "mobile_acce.banner2" -> {
                                banner2Ad = item
                                ImageLoader.loadImage(MyApplication.instance, item.logo, null, iv_ad_two)
                            }
                            "mobile_acce.banner3" -> {
                                banner3Ad = item
                                ImageLoader.loadImage(MyApplication.instance, item.logo, null, iv_ad_three)
                            }
                            "mobile_acce.banner4" -> {
                                banner4Ad = item
                                ImageLoader.loadImage(MyApplication.instance, item.logo, null, iv_ad_four)
                            }
                            "mobile_acce.float" -> {
                                floatAd = item
                                fv_ad.visibility = View.VISIBLE
                                ImageLoader.loadFloatingImage(MyApplication.instance, item.logo, iv_floating)
                            }

                            "mobile_install.float" -> {
                                val view: View =
                                    LayoutInflater.from(context)
                                        .inflate(R.layout.dialog_install_float, null)
                                val iv_install_float = view.findViewById<ImageView>(R.id.iv_install_float)
                                ImageLoader.loadImage(
                                    MyApplication.instance,
                                    item.logo,
                                    null,
                                    iv_install_float,
                                )
                                BottomDialog().apply {
                                    setStyle(R.style.install_float_dialog)
                                    setContentView(view)
                                    enableShadow(true)
                                    setClickListener(R.id.iv_install_float) { openAdItem(item) }
                                    setClickListener(R.id.btn_close) { dismiss() }
                                    mHeight = 610
                                    mWidth = 956
                                }.show(mainActivity?.supportFragmentManager!!)
                            }
                        }
                    }
                }
            }

            // Global mode shows the compared launcher apps as they are. Direct mode adds server
            // apps up to the user's free slots: with appOwnNum 10, appLastNum 5 and 12 ids in
            // nameSet, needCount is 3, so the first three non-owned apps are added.
            compareResult.observe(viewLifecycleOwner){
                if (tv_global.isSelected) {
                    mainActivity?.hideLoading()
                    if (it != null) {
                        mainActivity?.appListFlow?.tryEmit(it.toMutableList())
                    }
                } else {
                    val user: User = User.getUser()
                    val userLimits = user.appOwnNum + user.appLastNum
                    val needCount = userLimits - (mainActivity?.nameSet?.size ?: 0)
                    // With no free slot, nothing is added and the not-supported toast is shown.
                    if (needCount <= 0) {
                        mainActivity?.hideLoading()
                        showToast(resources.getString(R.string.dialog_identify_no_support))
                        return@observe
                    }
                    // Apps already marked is_my_app are skipped, so only new ones count against
                    // needCount.
                    val list = it.filter { app -> !app.is_my_app }.take(needCount)
                    if (list.isNotEmpty()) {
                        viewModel.addUserBatchApps(list.map { app -> app.id }.toIntArray())
                    } else {
                        mainActivity?.hideLoading()
                    }
                }
            }

            // Success and failure both reload the user's apps, so the icons and nameSet follow the
            // server state either way.
            batchAppsResult.observe(viewLifecycleOwner){
                viewModel.loadUserApps()
                mainActivity?.hideLoading()
            }

            addBatchError.observe(viewLifecycleOwner){
                viewModel.loadUserApps()
                mainActivity?.hideLoading()
            }
            compareError.observe(viewLifecycleOwner){
                mainActivity?.hideLoading()
            }
            // 用户信息
            userInfo.observe(requireActivity()) {
                // An unfinished guide locks the drawer and pushes the job collection fragment over
                // the whole content. drawerLockPending lets the back-stack listener unlock the
                // drawer after it is popped.
                if (it.isGuildFinished == false) {
                    drawerLockPending = true
                    drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    activity?.supportFragmentManager?.beginTransaction()
                        ?.add(android.R.id.content, CollectJobFragment())
                        ?.addToBackStack("CollectJobFragment")?.commit()
                }
                // The username is masked by type. Type 1 replaces characters 3 to 6, so
                // "abcdefghijk" becomes "abc****hijk". Type 2 replaces everything from index 1 up
                // to the '@', so "user@host" becomes "u****@host". Type 1 needs at least 7
                // characters, and type 2 needs an '@' after the first character, or replaceRange
                // throws.
                tv_phone?.text = when (it.type) {
                    1 -> it.username?.replaceRange(3, 7, "****").toString()
                    2 -> it.username?.replaceRange(1, it.username!!.indexOf('@'), "****").toString()
                    else -> it.username
                }
                // Reads the stored user, not it. Because launchTask is dispatched, the stored user
                // here is still the one saved before this update.
                tv_vip_time?.text = User.getUser().user_resource?.expired_at.toString()
                launchTask { User.setUser(it) }
                cl_vip?.visibility = View.VISIBLE
            }

            // 消息未读数
            unreadCount.observe(requireActivity()) {
                // Any unread count above zero switches the bell to its "on" image.
                iv_remind?.setImageResource(if (it > 0) R.mipmap.remind_on else R.mipmap.remind_off)
            }

            // Arrives after bindDevices succeeds. The response's "id" field becomes the user's
            // authCodeId and is saved before prepareVpn, because the service intent reads it from
            // the stored user.
            deviceList.observe(requireActivity()) {
                if (it != null) {
                    LogCatNew.log("speed front bindDevice success")
                    val authCodeId = JSONObject(it.toString()).optString("id")
                    launchTask {
                        val user = User.getUser()
                        user.authCodeId = authCodeId
                        User.setUser(user)
                        prepareVpn()
                    }
                }
            }
            // A failed bind ends the connecting state, so the speed button can be tapped again.
            bindDevicesError.observe(requireActivity()) {
                resetSpeedUi()
                LogCatNew.log("speed front bindDevice fail: $it")
            }
            // The updateUserInfo result from startSpeedUp. A stored auth code other than null or
            // "0" goes straight to prepareVpn, and anything else binds the device first and
            // continues in the deviceList observer.
            user.observe(requireActivity()) {
                if (it.authCodeId != null && it.authCodeId != "0") {
                    LogCatNew.log("speed front get user info success, go vpn")
                    launchTask {
                        User.setUser(it)
                        prepareVpn()
                    }
                } else {
                    LogCatNew.log("speed front authCode is 0, send bindDevice")
                    viewModel.bindDevices()
                }
            }
            userError.observe(viewLifecycleOwner){
                LogCatNew.log("speed front get user info fail:$it")
                resetSpeedUi()
            }
        }
    }

    /**
     * Handles two request codes. prepareVpn also calls this method directly with RESULT_OK when
     * VPN consent already exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logDebug("requestCode:$requestCode resultCode:$resultCode")
        if (requestCode == requestCodeMessage) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.loadUnreadCount()
            }
        } else if (requestCode == requestCodeVpn) {
            // Only an explicit cancel resets the UI. Other non-OK codes leave the connecting state
            // as it is.
            if (resultCode != Activity.RESULT_OK) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    resetSpeedUi()
                }
            } else {
                val intent = Intent(activity, SimpleVpnService::class.java)
                // Global mode sends one placeholder AppBean whose id is the global app id, or 0
                // when that is not a number. All its other fields are empty.
                if (tv_global.isSelected) {
                    intent.putExtra("is_global", true)
                    val globalApp = AppBean(
                        "", emptyList(), "", (getGlobalAppId().toIntOrNull() ?: 0), "", emptyList(), "", "",
                        "", false, 0, false, ArrayList(), "", 0, ""
                    )
                    val apps = ArrayList<AppBean>()
                    apps.add(globalApp)
                    intent.putExtra("appx", apps)
                } else {
                    intent.putExtra("is_global", false)
                    intent.putExtra("appx", appList as Serializable)
                }
                // The service receives the auth code, the API endpoints, the token and the
                // organisation settings as extras, read at this moment from the stored user and
                // ApiService.
                intent.putExtra("authCodeId", User.getUser().authCodeId)
                intent.putExtra("baseUrl", ApiService.baseUrl)
                intent.putExtra("dnsServer", ApiService.dnsHost)
                intent.putExtra("routeApi", ApiService.routeBoxUrl)
                intent.putExtra("token", User.getLoginToken())
                intent.putExtra("orgId", User.getOrgId())
                intent.putExtra("default_dns", User.getUser().org?.default_dns)
                // The !! requires external storage to be available. Otherwise this throws before
                // the service starts.
                val logDir = MyApplication.instance.getExternalFilesDir("log/logcat")!!.absolutePath
                val date = DateUtils.format("yyyyMMdd")
                // Prefer the current logcat file; otherwise a dated Go log file in the log directory
                val logFile = LogCatNew.getLogFile()?.path
                // The fallback file name ends with the current date in yyyyMMdd form.
                intent.putExtra("logfile", logFile ?: "$logDir/GoLog_$date.log")
                activity?.startService(intent)
            }
        }
    }


    /**
     * VpnService.prepare returns an intent only when the user must still grant VPN consent. With
     * consent already given, the OK path of onActivityResult runs directly.
     */
    private fun prepareVpn() {
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            startActivityForResult(intent, requestCodeVpn)
        } else {
            onActivityResult(requestCodeVpn, Activity.RESULT_OK, null)
        }
    }

    /**
     * The speed button's gate. While the VPN runs it sends a stop. Otherwise it checks the direct
     * mode selection, whether the background process is busy, and the user's expiry before
     * starting.
     */
    private fun onPreJudge() {
        LogCatNew.log("speed click onPreJudge")
        val isDirect = tv_direct.isSelected
        // Direct mode needs at least one app in nameSet, or there is nothing to route.
        if (isDirect && (mainActivity?.nameSet.orEmpty().isEmpty())) {
            showToast(requireContext().resources.getString(R.string.nav_host_add_hint))
            return
        }
        LogCatNew.log("process verify")
        val context = requireContext()
        // If the ":bg" process is alive but has neither started the VPN nor reported ready, a new
        // start waits for it.
        if (!vpnRunning &&
            ActivityUtil.isProcessRunning(context, "${context.packageName}:bg") &&
            !serviceReady) {
            showToast(requireContext().resources.getString(R.string.nav_host_wait_moment))
            return
        }
        if (!vpnRunning) {
            val user = User.getUser()
            LogCatNew.log("speed not start ${user.expired_time.toString()}")
            // A null expired_time counts as 0, which takes the expired branch below.
            if ((user.expired_time ?: 0) > 0) {
                launch {
                    val have = getPreference<Boolean>("data_store_have_authorized")
                    if (have) {
                        startSpeedUp()
                    } else {
                        // Without a stored grant, cancel still starts the speed-up. Confirm only
                        // stores the grant and uploads the apps, and does not start.
                        mainActivity?.showNormalDialog(
                            resources.getString(R.string.dialog_identify_title),
                            resources.getString(R.string.dialog_identify_left_text),
                            resources.getString(R.string.dialog_identify_right_text),
                            onCancel = { startSpeedUp() },
                            onConfirm = {
                                this@NavHostFragment.launch {
                                    setAuthorized(true)
                                    uploadLocalApps()
                                }
                            },
                            cancelable = true,
                        )
                    }
                }

            } else {
                // An expired user whose app list has no recharge app (is_recharge == 1) starts
                // anyway. Otherwise a dialog leads to the welfare or member screen, and nothing
                // starts.
                val rechargeApps = appList?.filter { it.is_recharge == 1 }
                if ((rechargeApps?.size ?: 0) == 0) {
                    startSpeedUp()
                    return
                }
                mainActivity?.showNormalDialog(
                    resources.getString(R.string.dialog_vip_expired_title),
                    resources.getString(R.string.dialog_vip_expired_left_text),
                    resources.getString(R.string.dialog_vip_expired_right_text),
                    onCancel = {
                        startActivity(
                            Intent(
                                mainActivity,
                                WelfareCenterActivity::class.java
                            )
                        )
                    },
                    onConfirm = {
                        startActivity(
                            Intent(
                                mainActivity,
                                MemberActivity::class.java
                            )
                        )
                    },
                    cancelable = true,
                )
            }
        } else {
            LogCatNew.log("speed starting send stop")
            // Only asks the service to stop. vpn_stopped later updates the flags and UI.
            context?.sendBroadcast(Intent("${context?.packageName}.stop_vpn"))
        }
    }

    /**
     * Sets connecting, which blocks mode changes until vpn_started, a start error, a cancelled
     * consent or a failed user or bind step clears it. The chain continues in the user observer.
     */
    internal fun startSpeedUp() {
        activity?.trackEvent("speed-button")
        val user = User.getUser()
        activity?.trackGaEvent(mapOf("eventCategory" to "speed-button", "eventAction" to "default", "userId" to (user.id.toString())))
        connecting = true
        setConnectingUi()
        LogCatNew.log("speed front get user info")
        viewModel.updateUserInfo()
    }

    /**
     * Asks the service for its stats and tries once more when the first call returns null. Only an
     * explicit isRunning of true counts as running.
     */
    private fun isVpnServiceRunning(): Boolean {
        val stats = SimpleVpnService.getTrafficStats() ?: SimpleVpnService.getTrafficStats()
        return stats?.isRunning == true
    }

    /**
     * Marks the VPN as running and hides the progress. The speed icon turns a full circle every
     * 1000 ms, linearly and without end, until setStoppedUi cancels it.
     */
    private fun setSpeedingUi() {
        vpnRunning = true
        connecting = false
        serviceReady = false
        v_progress.visibility = View.GONE
        v_progress.progress = 0
        tv_speed_state.text = resources.getText(R.string.nav_host_speeding)
        iv_speed_bg.setImageDrawable(resources.getDrawable(R.mipmap.speed_on, null))
        rotateAnimator = ObjectAnimator.ofFloat(iv_speed_bg, "rotation", 0f, 360f).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    /**
     * Clears only vpnRunning, the text, the animation and the icon. connecting and the progress
     * bar are left to resetSpeedUi.
     */
    private fun setStoppedUi() {
        vpnRunning = false
        tv_speed_state.text = resources.getText(R.string.nav_host_stopped)
        rotateAnimator?.cancel()
        iv_speed_bg.setImageDrawable(resources.getDrawable(R.mipmap.speed_off, null))
    }

    /**
     * Shows the progress view and the connecting text while the start chain runs.
     */
    private fun setConnectingUi() {
        tv_speed_state.text = resources.getText(R.string.nav_host_connecting)
        v_progress.visibility = View.VISIBLE
        v_progress.progress = 100
        v_progress.setCurProgress(0)
    }

    /**
     * Ends a failed or cancelled connect. vpnRunning, the icon and the animator are left
     * untouched.
     */
    private fun resetSpeedUi() {
        connecting = false
        v_progress.visibility = View.GONE
        v_progress.progress = 0
        tv_speed_state.text = resources.getText(R.string.nav_host_stopped)
    }

    /**
     * Switches the mode views to direct without any guard. Callers check vpnRunning themselves.
     */
    private fun selectDirectMode() {
        tv_global.isSelected = false
        tv_direct.isSelected = true
        iv_add_flag.setImageDrawable(resources.getDrawable(R.mipmap.add_direct, null))
        tv_add_flag.text = resources.getText(R.string.nav_host_direct_add)
        tv_pattern_desc.text = resources.getText(R.string.nav_host_direct_desc)
    }

    /**
     * Reads the system config JSON stored in DataStore once and emits its recommended apps. When
     * the key is missing, Gson returns null for the null input and nothing is emitted, as also
     * happens when recommend_apps is null.
     */
    private fun showNotLoginApp() {
        launch {
            Gson()
                .fromJson(
                    MyApplication.instance.dataStore
                        .data.map { prefs -> prefs[stringPreferencesKey("data_store_system_config")] }.first(),
                    SystemConfigBean::class.java
                )?.recommend_apps?.let {
                    mainActivity?.appListFlow?.tryEmit(it)
                }
        }
    }

    /**
     * selectRoute starts at -1, which means no route is picked, and confirm does nothing until a
     * route is tapped. The Ref boxes let the adapter callback, the confirm listener and
     * loadRoutePops share the same selection and list.
     */
    private fun showAddAppDialog() {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_add_app, null)
        val dialog = BottomDialog()
        val adapter = RouteAdapter()
        val selectRoute = Ref.IntRef().apply { element = -1 }
        val routeList = Ref.ObjectRef<MutableList<RoutePop>>().apply { element = ArrayList() }
        dialog.setStyle(R.style.add_app_dialog)
        dialog.setContentView(view)
        dialog.enableShadow(true)
        dialog.setClickListener(R.id.btn_confirm) {
            if (selectRoute.element >= 0) {
                RoutePopConfirmListener(routeList, selectRoute, dialog)(it)
            }
        }
        dialog.setClickListener(R.id.btn_cancel) {
            dialog.dismiss()
        }
        adapter.setOnRouteClick {
            selectRoute.element = it
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_routes)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
        // The routes load in a coroutine, so the dialog appears first and fills in when
        // loadRoutePops finishes.
        launch {
            loadRoutePops(selectRoute, routeList, adapter)
        }
        dialog.show(mainActivity?.supportFragmentManager!!)
    }

    /**
     * Sends each launcher app as a {name, feature_code} pair for comparison. The loading dialog
     * shown here is hidden by the compareResult, compareError, batchAppsResult or addBatchError
     * observer.
     */
    internal fun uploadLocalApps() {
        mainActivity?.showLoading("")
        val apps = JsonArray()
        mainActivity?.getLauncherApps()?.forEach { (appName, appId) ->
            apps.add(JsonObject().apply {
                addProperty("name", appName)
                addProperty("feature_code", appId)
            })
        }
        viewModel.compareApps(apps)
    }

    /**
     * Type 1 opens the URL in the in-app web page and type 2 hands it to the system. Type 3 routes
     * by the code before the first ':' in place, so "L02:abc" runs the L02 branch with tag "abc".
     * Other types and codes do nothing.
     */
    private fun openAdItem(item: AdsItem?) {
        when (item?.type) {
            1 -> startActivity(
                Intent(context, CommonH5Activity::class.java).apply {
                    putExtra("url", item.url)
                }
            )
            2 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url)))
            3 -> {
                val place = item.place.split(":")
                when (place[0]) {
                    "W01" -> mainActivity?.openActivity(MyActivity::class.java)
                    "L01" -> {
                        // The app index screen is refused while the VPN runs.
                        if (vpnRunning) {
                            showToast(requireContext().resources.getString(R.string.nav_host_stop_hint))
                        } else {
                            activity?.supportFragmentManager?.beginTransaction()
                                ?.add(android.R.id.content, IndexFragment())
                                ?.addToBackStack("IndexFragment")?.commit()
                        }
                    }
                    "L02" -> {
                        if (User.getLoginToken().isEmpty()) {
                            mainActivity?.openActivity(LoginActivity::class.java)
                        } else if (vpnRunning) {
                            showToast(requireContext().resources.getString(R.string.nav_host_stop_hint))
                        } else {
                            val args = Bundle()
                            if (place.size > 1) args.putString("tag", place[1])
                            // Switches to direct mode and reloads the user's apps before opening
                            // the index screen. The optional tag after ':' is passed to it as an
                            // argument.
                            selectDirectMode()
                            viewModel.loadUserApps()


                            activity?.supportFragmentManager?.beginTransaction()
                                ?.add(android.R.id.content, IndexFragment().apply {
                                    arguments = args
                                })
                                ?.addToBackStack("IndexFragment")?.commit()
                        }
                    }
                    "V01" -> mainActivity?.openActivity(MemberActivity::class.java)
                    "R01" -> mainActivity?.openActivity(NewRegisterActivity::class.java)
                    "G01" -> mainActivity?.openActivity(LoginActivity::class.java)
                    "F01" -> mainActivity?.openActivity(WelfareCenterActivity::class.java)
                }
            }
        }
    }

    /**
     * Only logged-out users react to this tap, by being sent to login.
     */
    private fun onPhoneClick(view: View) {
        if (User.getLoginToken().isEmpty()) {
            mainActivity?.openActivity(LoginActivity::class.java)
        }
    }

    /**
     * While the VPN runs, the quick-launch grid opens. When stopped in direct mode, the app index
     * opens and the add is tracked. When stopped in global mode, nothing happens.
     */
    private fun onAddMoreClick(view: View) {
        if (User.getLoginToken().isEmpty()) {
            mainActivity?.openActivity(LoginActivity::class.java)
            return
        }
        if (vpnRunning) {
            activity?.supportFragmentManager?.beginTransaction()
                ?.add(android.R.id.content, AppGridFragment())
                ?.addToBackStack("QuickIntoFragment")?.commit()
        } else if (tv_direct.isSelected) {
            activity?.supportFragmentManager?.beginTransaction()
                ?.add(android.R.id.content, IndexFragment())
                ?.addToBackStack("IndexFragment")?.commit()
            activity?.trackEvent("speed-add")
            activity?.trackGaEvent(mapOf("eventCategory" to "speed-add", "eventAction" to "default"))
        }
    }

    /**
     * Quick icons launch apps only while the VPN runs. Otherwise a toast asks the user to speed up
     * first.
     */
    private fun onAppClick(appBean: AppBean) {
        if (User.getLoginToken().isEmpty()) {
            mainActivity?.openActivity(LoginActivity::class.java)
            return
        }
        if (vpnRunning) {
            launchApp(appBean)
        } else {
            showToast(requireContext().resources.getString(R.string.toast_nav_speed_into))
        }
    }

    private fun launchApp(appBean: AppBean?) {
        // When the launcher app map has no entry with this package name, the install toast shows.
        // A null map makes the comparison false, and the launch is attempted anyway.
        if (mainActivity?.getLauncherApps()?.values?.any { it == appBean?.package_name } == false) {
            showToast(requireContext().resources.getString(R.string.toast_nav_install_into))
            return
        }
        if (appBean != null) {
            try {
                val packageName = appBean.package_name
                if (packageName != null) {
                    // A NullPointerException raised while building or starting the launch intent
                    // shows the start-failure toast instead of crashing.
                    startActivity(mainActivity?.packageManager?.getLaunchIntentForPackage(packageName))
                }
            } catch (e: NullPointerException) {
                showToast(requireContext().resources.getString(R.string.toast_nav_start_app))
            }
        }
    }

    private fun onRenewalClick(view: View) {
        drawerLayout.closeDrawer(Gravity.START)
        mainActivity?.openActivity(MemberActivity::class.java)
    }

    /**
     * The message screen is started through the activity with requestCodeMessage. An OK result for
     * that code reloads the unread count in onActivityResult.
     */
    private fun onRemindClick(view: View) {
        if (User.getLoginToken().isEmpty()) {
            mainActivity?.openActivity(LoginActivity::class.java)
        } else {
            drawerLayout.closeDrawer(Gravity.START)
            mainActivity?.startActivityForResult(
                Intent(context, MessageNotificationActivity::class.java), requestCodeMessage
            )
        }
    }

    /**
     * Unregistering throws IllegalArgumentException when registerVpnReceiver returned early, so
     * that is ignored. Cancelling job stops every coroutine launched here, including the app list
     * collection.
     */
    override fun onDestroy() {
        try {
            activity?.unregisterReceiver(broadcastReceiver)
        } catch (_: IllegalArgumentException) {
        }
        job.cancel()
        super.onDestroy()
    }

    /**
     * These flags live in the companion, so they outlive the fragment and are shared with any code
     * that calls these functions. initView and onPreJudge rely on them surviving view recreation.
     */
    companion object {
        private var vpnRunning: Boolean = false

        private var connecting: Boolean = false

        private var serviceReady: Boolean = false

        fun isVpnRunning(): Boolean {
            return vpnRunning
        }

        fun setServiceReady(ready: Boolean) {
            serviceReady = ready
        }

        fun setVpnRunning(running: Boolean) {
            vpnRunning = running
        }
    }

    // The start chain's steps run on the main thread: they start the VPN and touch the views.
    private fun launchTask(block: suspend () -> Unit) = launch { try { block() } catch (e: Exception) { app.base.onError(e) } }

    // Entry points of the helper files in this package.
    internal fun getMainActivity(): MainActivity? = mainActivity
}
