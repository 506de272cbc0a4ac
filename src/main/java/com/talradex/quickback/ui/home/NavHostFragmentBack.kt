/*
 * Drives the app's home screen for a VPN-based speed-up. The user picks global or direct mode,
 * sees up to five app icons, ads and a side drawer menu, and can start or stop SimpleVpnService. A
 * speed tap goes through onSpeedButtonClick and startSpeedDirect to viewModel.updateUserInfo. The
 * user observer, or the deviceList observer after bindDevices, then calls onSpeedOnDirect, then
 * prepareVpnService, then onActivityResult, which starts the service. The service reports back
 * through package-prefixed broadcasts, which switch the screen between idle, connecting and
 * speeding states. State is shared through the companion flags and through MainActivity's
 * appListFlow and nameSet, and onCreate must run before onActivityCreated because it creates the
 * job and caches mainActivity.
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
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import app.api.ApiService
import com.talradex.quickback.base.BaseActivity
import app.base.BaseVmFragment
import app.base.launchTask
import app.config.AppConfig
import app.config.getChannelId
import app.config.getGlobalAppId
import app.ui.BottomDialog
import app.event.UserInfoEvent
import com.talradex.quickback.model.AdsItem
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.SystemConfigBean
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogin
import com.talradex.quickback.model.UserEventLogout
import com.talradex.quickback.service.SimpleVpnService
import app.collect.ui.CollectJobFragment
import app.home.AppGridFragment
import app.home.IndexFragment
import app.home.IndexViewModel
import app.ui.adapter.menu.MenuAdapter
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
import app.util.ActivityUtil
import app.util.AdManager
import app.util.ImageLoader
import com.talradex.quickback.util.LogCat
import app.util.getLauncherApps
import app.util.logError
import app.util.readPreference
import app.util.singleClick
import app.util.showNormalDialog
import app.util.showToast
import app.util.trackEvent
import app.util.trackGaEvent
import app.util.trackGaPageView
import app.util.uploadException
import com.talradex.quickback.widget.FloatingView
import com.talradex.quickback.widget.ProgressRing
import com.talradex.quickback.widget.TitleBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import me.jessyan.autosize.AutoSizeCompat
import java.io.Serializable
import kotlin.coroutines.CoroutineContext

/**
 * A CoroutineScope bound to this fragment. Every launch here runs on the main thread under one Job
 * that onDestroy cancels, so coroutine bodies may touch views directly.
 */
class NavHostFragmentBack : BaseVmFragment<IndexViewModel>(), CoroutineScope {

    /**
     * Static flags, so a recreated fragment still sees the VPN state reached by an earlier
     * instance. They are written by the broadcast receiver, the state helpers and
     * onActivityResult, and read before every start, stop or mode switch.
     */
    companion object {
        /**
         * Set true by showSpeedingState and by a pong broadcast, set false by showIdleState, and
         * recomputed from the service's traffic stats in syncVpnState.
         */
        var vpnRunning = false
        /**
         * True from a start request until a started, stopped or error broadcast resets it through
         * showSpeedingState or showIdleState. While it is true, mode switches are refused and
         * onSpeedOnDirect takes its stop branch.
         */
        var vpnStarting = false
        /**
         * Set true after a start error and false on started or stopped. onSpeedButtonClick rejects
         * a new start while the background process is alive and this is false. initView restores
         * the speeding look only when it is false.
         */
        var vpnReady = false
        /**
         * Raised only around the stopSpeedAnimation call made when the user declines VPN consent,
         * and lowered right after it.
         */
        var vpnCancelled = false
    }

    private var menuAdapter: MenuAdapter? = null
    /**
     * The most recent list collected from appListFlow in initView. In direct mode onActivityResult
     * sends it to the service as the app selection, and onSpeedButtonClick scans it for apps with
     * is_recharge == 1.
     */
    internal var appList: List<AppBean>? = null
    /**
     * Filled in onCreate by casting the host activity, so the host must be a MainActivity or that
     * cast throws.
     */
    internal var mainActivity: MainActivity? = null
    /**
     * Created in onCreate and cancelled in onDestroy. Reading coroutineContext before onCreate
     * would touch an uninitialised lateinit and throw.
     */
    private lateinit var job: Job
    /**
     * Set when the userInfo observer pushes CollectJobFragment and locks the drawer.
     * onBackStackChanged clears it and unlocks the drawer once the back stack is empty again.
     */
    private var collectJobShown = false
    // The back-stack listener added with the current view; it goes with the view.
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    /**
     * Filled by showAdsByPosition according to each ad's place_position. Until ads load they stay
     * null, and handleAdClick(null) matches no branch and does nothing.
     */
    private var floatAd: AdsItem? = null
    private var bannerAd1: AdsItem? = null
    private var bannerAd2: AdsItem? = null
    private var bannerAd3: AdsItem? = null
    private var bannerAd4: AdsItem? = null
    /**
     * The endless rotation started in showSpeedingState. stopSpeedAnimation cancels whatever
     * animator this currently holds.
     */
    private var speedAnimator: ObjectAnimator? = null

    /**
     * Tells the two results apart in onActivityResult: 1 is the message screen and 2 is the system
     * VPN consent screen.
     */
    private val requestCodeMessage = 1
    private val requestCodeVpn = 2

    /**
     * Receives the VPN service's status broadcasts. Each action is the package name plus a suffix,
     * such as "<package>.vpn_started". registerVpnReceiver registers it and onDestroy unregisters
     * it. An action with no branch in the when, such as vpn_traffic_update, has no effect.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Without a context the package-prefixed action names cannot be built, so the
            // broadcast is dropped.
            val packageName = context?.packageName ?: return
            val userAny = User.user
            when (intent?.action) {
                "$packageName.vpn_stopped" -> {
                    // The "stopped" toast appears only if the VPN had been running. A stop that
                    // arrives while still starting resets the screen silently.
                    if (vpnRunning) {
                        val str = resources.getString(R.string.nav_host_accelerate_stop)
                        showToast(str)
                    }
                    vpnReady = false
                    showIdleState()
                    stopSpeedAnimation()
                    LogCat.stopLogcat()
                    LogCat.cancelSwitchLogFileTask()
                }

                "$packageName.vpn_started" -> {
                    // showSpeedingState sets vpnRunning, clears vpnStarting and vpnReady, and
                    // starts the rotation. The log-file switching task is scheduled only once the
                    // tunnel is up.
                    val str = resources.getString(R.string.nav_host_accelerate_success)
                    showToast(str)
                    showSpeedingState()
                    LogCat.deploySwitchLogFileTask()
                    activity?.trackEvent("speed-outcome",mapOf("outcome" to "success"))
                    // The same outcome goes to both trackers. The GA event also carries the
                    // current user id.
                    activity?.trackGaEvent(mapOf("eventCategory" to  "speed-outcome","userId" to userAny.id.toString(),"eventAction" to "success"))

                }

                "$packageName.vpn_start_err" -> {
                    // vpnReady = true marks the background process as free to accept another
                    // start, so the next speed tap is not blocked by the process check in
                    // onSpeedButtonClick.
                    vpnReady = true
                    showIdleState()
                    val message = intent!!.getStringExtra("message")
                    // The numeric code defaults to 0 and is appended to the GA action. For
                    // example, code 5 gives "fail_5".
                    val code = intent.getIntExtra("code", 0)
                    // When the broadcast carries no message, an empty string is uploaded.
                    uploadException(message ?: "")
                    showToast(message.toString())
                    activity?.trackEvent("speed-outcome",mapOf("outcome" to "fail"))
                    activity?.trackGaEvent(mapOf("eventCategory" to  "speed-outcome","userId" to userAny.id.toString(),"eventAction" to "fail_" + "${code}"))
                    stopSpeedAnimation()
                }

                "$packageName.vpn_start_err_dns" -> {
                    // A DNS failure resets the screen like other start errors, but shows no toast
                    // and reports a plain "fail" action.
                    vpnReady = true
                    showIdleState()
                    activity?.trackEvent("speed-outcome",mapOf("outcome" to "fail"))
                    activity?.trackGaEvent(mapOf("eventCategory" to  "speed-outcome","userId" to userAny.id.toString(),"eventAction" to "fail"))
                    stopSpeedAnimation()
                }

                "$packageName.vpn_start_err_config" -> {
                    // A configuration failure behaves exactly like the DNS failure branch above.
                    vpnReady = true
                    showIdleState()
                    activity?.trackEvent("speed-outcome",mapOf("outcome" to "fail"))
                    activity?.trackGaEvent(mapOf("eventCategory" to  "speed-outcome","userId" to userAny.id.toString(),"eventAction" to "fail"))
                    stopSpeedAnimation()
                }

                "$packageName.pong" -> {
                    // A pong only marks the VPN as running. It does not redraw the speed button.
                    vpnRunning = true
                }
            }
        }
    }

    /**
     * Re-read on every launch, so every coroutine joins the current job and is cancelled with it.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun getViewModelClass(): Class<IndexViewModel> = IndexViewModel::class.java

    override fun useEventBus(): Boolean = true

    /**
     * Routes an ad tap by its type. Type 1 opens the url in the in-app web page, type 2 hands the
     * url to any app that can view it, and type 3 treats place as an internal route. Any other
     * type, or a null ad, does nothing.
     */
    private fun handleAdClick(adsItem: AdsItem?) {
        when (adsItem?.type) {
            1 -> {
                val intent = Intent(context, CommonH5Activity::class.java)
                intent.putExtra("url", adsItem.url)
                startActivity(intent)
            }
            2 -> {
                val viewAction = Intent(Intent.ACTION_VIEW, Uri.parse(adsItem.url))
                startActivity(viewAction)
            }
            3 -> {
                // The place string has the form "KEY" or "KEY:arg". split always yields at least
                // one element, so place[0] exists. For example, "L02:games" gives the key "L02"
                // and the tag "games". An unknown key opens nothing.
                val place = adsItem.place.split(":")
                when (place[0]) {
                    "R01" -> mainActivity?.openActivity(NewRegisterActivity::class.java)
                    "G01" -> mainActivity?.openActivity(LoginActivity::class.java)
                    "F01" -> mainActivity?.openActivity(WelfareCenterActivity::class.java)
                    "W01" -> mainActivity?.openActivity(MyActivity::class.java)
                    "V01" -> mainActivity?.openActivity(MemberActivity::class.java)
                    "L01" -> {
                        // Opening the app picker is refused while the VPN runs, because changing
                        // the app list then would not reach the running service.
                        if (vpnRunning) {
                            val str = resources.getString(R.string.nav_host_stop_hint)
                            showToast(str)
                        } else {
                            activity?.supportFragmentManager?.beginTransaction()
                                ?.add(android.R.id.content, IndexFragment())
                                ?.addToBackStack("IndexFragment")
                                ?.commit()
                        }
                    }

                    "L02" -> {
                        // Needs a login and an idle VPN. It then switches the screen to direct
                        // mode, reloads the user's apps and pushes IndexFragment, passing the
                        // optional tag from the place string.
                        val userToken = User.loginToken
                        if (userToken.isNullOrEmpty()) {
                            mainActivity?.openActivity(LoginActivity::class.java)
                        } else if (vpnRunning) {
                            val str = resources.getString(R.string.nav_host_stop_hint)
                            showToast(str)
                        } else {
                            val bundle = Bundle()
                            if (place.size > 1) {
                                bundle.putString("tag", place[1])
                            }
                            // Direct mode must be selected before the picker opens.
                            // onSpeedButtonClick and onActivityResult read that selection to
                            // decide which apps the VPN covers.
                            switchToDirect()
                            viewModel.loadUserApps()
                            // Stops here if the fragment has already left its activity, since
                            // there is no fragment manager to push onto.
                            val hostActivity = activity ?: return
                            hostActivity.supportFragmentManager
                                .beginTransaction()
                                .add(android.R.id.content, IndexFragment().apply {
                                    arguments = bundle
                                })
                                .addToBackStack("IndexFragment")
                                .commit()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends every launcher app as {name, feature_code = package name} for server-side matching.
     * The loading dialog shown here is hidden by the compareResult, compareError, batchAppsResult or
     * addBatchError observers.
     */
    internal fun submitLocalApps() {
        mainActivity?.showLoading("")
        val local = JsonArray()
        // getLauncherApps gives launcher apps as label-to-package entries, and each entry becomes
        // one JSON object. With no apps, or no mainActivity, an empty array is still sent, so the
        // loading dialog is still hidden by an observer.
        mainActivity?.getLauncherApps()?.forEach { (name, packageName) ->
            val jsonObject = JsonObject()
            jsonObject.addProperty("name", name)
            jsonObject.addProperty("feature_code", packageName)
            local.add(jsonObject)
        }
        // The matches come back in the compareResult observer. What happens to them depends on
        // whether global or direct mode is selected at that moment.
        viewModel.compareApps(local)
    }

    /**
     * Runs on the main scope because readPreference is awaited there. With consent already stored,
     * local apps are submitted at once. Otherwise a dialog asks first: only its right button
     * submits, and its left action is null. Called from onActivityCreated and whenever global mode
     * is picked.
     */
    private fun loadAuthorizeState() {
        launch {
            val isAuthorized = readPreference<Boolean>("data_store_have_authorized")
            if (isAuthorized) {
                submitLocalApps()
            } else {
                mainActivity?.showNormalDialog(
                    resources.getString(R.string.dialog_identify_title),
                    resources.getString(R.string.dialog_identify_left_cancel),
                    resources.getString(R.string.dialog_identify_right_quit),
                    null,
                    {
                        submitLocalApps()
                    },
                    true
                )
            }
        }
    }

    /**
     * Wires every tap target on the current view. It must run after initView, which creates
     * menuAdapter; before that, the onMenuClick assignment would fall on null and menu taps would
     * do nothing. The view must exist, because several lookups use view!!.
     */
    private fun initListeners() {
        view?.findViewById<TitleBar>(R.id.title_bar)?.let { titleBar ->
            titleBar.setOnBackClickListener {
                // The title bar's back action is used to open the drawer from the left edge.
                view!!.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.START)
            }
            // Logged-out users go to login. Logged-in users see the invite page with saving
            // enabled, but only when mainActivity exists and has a root layout.
            titleBar.setOnMostRightClickListener {
                val mainActivity = mainActivity
                if (User.loginToken.isEmpty()) {
                    mainActivity?.openActivity(LoginActivity::class.java)
                } else if (mainActivity != null && mainActivity.getRootLayout() != null) {
                    val intent = Intent(titleBar.context, CommonH5Activity::class.java)
                    intent.putExtra(
                        "url",
                        "${ApiService.httpsPrefix}web.vendor.example/views/welfare/invite_friends"
                    )
                    intent.putExtra("supportSave", true)
                    startActivity(intent)
                }
            }
        }

        view?.findViewById<ImageView>(R.id.iv_floating_close)?.setOnClickListener { hideFloatingAd(it) }
        view?.findViewById<ImageView>(R.id.iv_floating)?.setOnClickListener { onFloatAdClick(it) }
        view?.findViewById<ImageView>(R.id.iv_ad_one)?.setOnClickListener { onAdOneClick(it) }
        view?.findViewById<ImageView>(R.id.iv_ad_two)?.setOnClickListener { onAdTwoClick(it) }
        view?.findViewById<ImageView>(R.id.iv_ad_three)?.setOnClickListener { onAdThreeClick(it) }
        view?.findViewById<ImageView>(R.id.iv_ad_four)?.setOnClickListener { onAdFourClick(it) }

        // The five icons map to indices 0 to 4 of the current app list. An icon past the end of a
        // shorter list ignores taps, because getOrNull returns null.
        view!!.findViewById<AppCompatImageView>(R.id.iv_app_1).singleClick {
            mainActivity?.appListFlow?.value?.getOrNull(0)?.let { onAppSelected(it) }
        }
        view!!.findViewById<AppCompatImageView>(R.id.iv_app_2).singleClick {
            mainActivity?.appListFlow?.value?.getOrNull(1)?.let { onAppSelected(it) }
        }
        view!!.findViewById<AppCompatImageView>(R.id.iv_app_3).singleClick {
            mainActivity?.appListFlow?.value?.getOrNull(2)?.let { onAppSelected(it) }
        }
        view!!.findViewById<AppCompatImageView>(R.id.iv_app_4).singleClick {
            mainActivity?.appListFlow?.value?.getOrNull(3)?.let { onAppSelected(it) }
        }
        view!!.findViewById<AppCompatImageView>(R.id.iv_app_5).singleClick {
            mainActivity?.appListFlow?.value?.getOrNull(4)?.let { onAppSelected(it) }
        }

        view!!.findViewById<AppCompatTextView>(R.id.tv_global).setOnClickListener { onGlobalClick(it) }
        view!!.findViewById<AppCompatTextView>(R.id.tv_direct).setOnClickListener { onDirectClick(it) }
        view!!.findViewById<AppCompatTextView>(R.id.tv_phone).setOnClickListener { onPhoneClick(it) }
        view?.findViewById<ImageView>(R.id.iv_nav_add_more)?.setOnClickListener { onAddMoreClick(it) }

        // Login is required before any start or stop logic runs.
        view!!.findViewById<AppCompatImageView>(R.id.iv_speed_bg).singleClick(1000L) {
            if (User.loginToken.isEmpty()) {
                mainActivity?.openActivity(LoginActivity::class.java)
            } else {
                onSpeedButtonClick()
            }
        }

        view!!.findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            // Each time the drawer opens, a logged-in user's info is refreshed and the userInfo
            // observer fills the header. Logged-out users instead see prompts to log in.
            override fun onDrawerOpened(drawerView: View) {
                if (User.loginToken.isNotEmpty()) {
                    viewModel.loadUserInfo()
                } else {
                    view?.findViewById<AppCompatTextView>(R.id.tv_vip_time)?.text = this@NavHostFragmentBack.resources.getText(R.string.text_login_immediately)
                    view?.findViewById<AppCompatTextView>(R.id.tv_phone)?.text = this@NavHostFragmentBack.resources.getText(R.string.text_login)
                }
            }

            override fun onDrawerClosed(drawerView: View) {}

            override fun onDrawerStateChanged(newState: Int) {}
        })

        view?.findViewById<AppCompatImageView>(R.id.iv_renewal)?.setOnClickListener { onRenewalClick(it) }
        // The adapter reports the clicked item's drawable id. The drawer closes first, then
        // onMenuItem dispatches on that id.
        menuAdapter?.onMenuClick = {
            view!!.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
            onMenuItem(it)
        }

        view?.findViewById<ImageView>(R.id.iv_remind)?.setOnClickListener { onRemindClick(it) }
        // The activity's fragment manager outlives this view, so the listener is kept in
        // backStackListener and removed in onDestroyView.
        activity?.supportFragmentManager?.let { fragmentManager ->
            backStackListener = FragmentManager.OnBackStackChangedListener {
                this.onBackStackChanged(fragmentManager)
            }.also { fragmentManager.addOnBackStackChangedListener(it) }
        }
    }

    /**
     * Keys are the drawable ids paired with each menu entry in initView. An id with no branch does
     * nothing.
     */
    private fun onMenuItem(item: Int) {
        when (item) {
            R.drawable.ic_prize -> mainActivity?.openActivity(WelfareCenterActivity::class.java)
            R.drawable.ic_reward -> mainActivity?.openActivity(MemberActivity::class.java)
            // The loaded share info opens the share panel (the shareInfo observer).
            R.drawable.ic_menu_share -> viewModel.loadShareInfo()
            R.drawable.ic_menu_upload -> {
                if (User.loginToken.isEmpty()) {
                    mainActivity?.openActivity(LoginActivity::class.java)
                } else {
                    mainActivity?.openActivity(UpLoadAppActivity::class.java)
                }
            }
            R.drawable.ic_menu_mine -> {
                if (User.loginToken.isEmpty()) {
                    mainActivity?.openActivity(LoginActivity::class.java)
                } else {
                    mainActivity?.openActivity(MyActivity::class.java)
                }
            }
            R.drawable.ic_menu_delete -> {
                if (User.loginToken.isEmpty()) {
                    mainActivity?.openActivity(LoginActivity::class.java)
                } else if (User.user.type == 2 || User.user.type == 3) {
                    showToast(this.resources.getString(R.string.toast_not_open))
                } else {
                    mainActivity?.openActivity(LogOffActivityOne::class.java)
                }
            }
            R.drawable.ic_menu_language -> mainActivity?.openActivity(LanguageActivity::class.java)
            R.drawable.ic_aboutus -> {
                // Without a host MainActivity the about screen is simply not opened.
                val mainActivity = mainActivity ?: return
                mainActivity.openActivity(CommonAboutActivity::class.java)
            }
            R.drawable.ic_menu_customer -> {
                val intent = Intent(context, CommonH5Activity::class.java)
                intent.putExtra("url", "web.vendor.example/views/welfare/contact_us")
                intent.putExtra("supportSave", true)
                startActivity(intent)
            }
        }
    }

    private fun onAdOneClick(view: View) = handleAdClick(bannerAd1)
    private fun onAdTwoClick(view: View) = handleAdClick(bannerAd2)
    private fun onAdThreeClick(view: View) = handleAdClick(bannerAd3)
    private fun onAdFourClick(view: View) = handleAdClick(bannerAd4)
    private fun onFloatAdClick(view: View) = handleAdClick(floatAd)

    /**
     * Hides the whole floating-ad container, not just its image. The clicked view is not used.
     */
    private fun hideFloatingAd(view: View) {
        this.view?.findViewById<FloatingView>(R.id.fv_ad)?.visibility = View.GONE
    }

    /**
     * The mode cannot change while the VPN is running or starting. Picking global resets the mode
     * widgets and re-runs the consent check, which may submit local apps again.
     */
    private fun onGlobalClick(view: View) {
        if (vpnRunning || vpnStarting) {
            showToast(this.resources.getString(R.string.nav_host_stop_hint))
        } else {
            this.view!!.findViewById<AppCompatTextView>(R.id.tv_global).isSelected = true
            this.view!!.findViewById<AppCompatTextView>(R.id.tv_direct).isSelected = false
            this.view!!.findViewById<AppCompatImageView>(R.id.iv_add_flag).setImageDrawable(resources.getDrawable(R.drawable.icon_global, null))
            this.view!!.findViewById<AppCompatTextView>(R.id.tv_add_flag).text = this.resources.getText(R.string.quick_intelligent)
            this.view!!.findViewById<AppCompatTextView>(R.id.tv_pattern_desc).text = this.resources.getText(R.string.aceter_tip_for_global)
            loadAuthorizeState()
        }
    }

    /**
     * After switching to direct mode, logged-out users see the recommended apps from the stored
     * system config, and logged-in users get their saved list through the userApps observer.
     */
    private fun onDirectClick(view: View) {
        if (vpnRunning || vpnStarting) {
            showToast(this.resources.getString(R.string.nav_host_stop_hint))
        } else {
            switchToDirect()
            if (User.loginToken.isEmpty()) {
                showNotLoginApp()
            } else {
                viewModel.loadUserApps()
            }
        }
    }

    /**
     * Only acts for logged-out users. With a token, a tap on the phone text does nothing.
     */
    private fun onPhoneClick(view: View) {
        val token = User.loginToken
        if (token.isEmpty()) {
            mainActivity?.openActivity(LoginActivity::class.java)
        }
    }

    /**
     * While the VPN runs, the grid of covered apps opens. While idle, only direct mode opens the
     * picker and records a "speed-add" event. Idle in global mode, nothing happens.
     */
    private fun onAddMoreClick(view: View) {
        if (User.loginToken.isEmpty()) {
            mainActivity?.openActivity(LoginActivity::class.java)
        } else if (vpnRunning) {
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.add(android.R.id.content, AppGridFragment())
                ?.addToBackStack("QuickIntoFragment")
                ?.commit()
        } else if (this.view!!.findViewById<AppCompatTextView>(R.id.tv_direct).isSelected) {
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.add(android.R.id.content, IndexFragment())
                ?.addToBackStack("IndexFragment")
                ?.commit()
            activity?.trackEvent("speed-add")
            activity?.trackGaEvent(mapOf("eventCategory" to  "speed-add","eventAction" to "default"))

        }
    }

    private fun onRenewalClick(view: View) {
        this.view!!.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
        mainActivity?.openActivity(MemberActivity::class.java)
    }

    /**
     * The drawer closes before the message screen starts. The request code lets onActivityResult
     * refresh the unread count when it returns RESULT_OK.
     */
    private fun onRemindClick(view: View) {
        if (User.loginToken.isEmpty()) {
            mainActivity?.openActivity(LoginActivity::class.java)
        } else {
            this.view!!.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
            mainActivity?.startActivityForResult(Intent(context, MessageNotificationActivity::class.java), requestCodeMessage)
        }
    }

    /**
     * Ignored for logged-out users. For example, when the guide fragment is popped and the back
     * stack count drops to 0, a drawer locked for that guide is unlocked. Other pops leave it
     * locked.
     */
    private fun onBackStackChanged(fragmentManager: FragmentManager) {
        if (User.loginToken.isEmpty()) return
        if (fragmentManager.backStackEntryCount == 0) {
            if (collectJobShown) {
                collectJobShown = false
                view?.findViewById<DrawerLayout>(R.id.drawerLayout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
        }
    }

    /**
     * Decides whether a tap may start the VPN. Direct mode needs at least one saved app in
     * nameSet. An idle VPN whose background process is alive but not ready makes the user wait.
     * With a positive expired_time (null counts as 0), the start goes ahead once consent is stored
     * or granted in a dialog. Otherwise any app with is_recharge == 1 blocks the start with a
     * dialog. If the VPN is already running, the tap stops it.
     */
    private fun onSpeedButtonClick() {
        var filteredList: ArrayList<AppBean>? = null
        val isDirect = view!!.findViewById<AppCompatTextView>(R.id.tv_direct).isSelected
        if (isDirect) {
            if (mainActivity?.nameSet.isNullOrEmpty()) {
                showToast(this.resources.getString(R.string.nav_host_add_hint))
                return
            }
        }

        if (!vpnRunning) {
            // The check looks for the app's ":bg" process. If it is alive while vpnReady is false,
            // a previous session is presumably still busy, so the tap only shows a wait toast.
            val rVpnProcess = ActivityUtil.isProcessRunning(requireContext(), "com.talradex.quickback:bg")
            if (rVpnProcess && !vpnReady) {
                showToast(this.resources.getString(R.string.nav_host_wait_moment))
                return
            }
        }

        if (!vpnRunning) {
            if ((User.user.expired_time ?: 0L) > 0L) {
                launch {
                    val authorized = readPreference<Boolean>("data_store_have_authorized")
                    if (authorized) {
                        startSpeedDirect()
                    } else {
                        // The left button starts right away. The right button submits local apps
                        // for matching instead of starting.
                        mainActivity?.showNormalDialog(
                            resources.getString(R.string.dialog_identify_title),
                            resources.getString(R.string.dialog_identify_left_text),
                            resources.getString(R.string.dialog_identify_right_text),
                            {
                                startSpeedDirect()
                            },
                            {
                                submitLocalApps()
                            },
                            true
                        )
                    }
                }
            } else {
                // For example, with three apps in appList and one of them marked is_recharge == 1,
                // filteredList holds one entry and the renewal dialog appears instead of a start.
                // A null or unmarked list starts directly.
                if (appList != null) {
                    filteredList = ArrayList()
                    appList?.forEach {
                        if (it.is_recharge == 1) {
                            filteredList.add(it)
                        }
                    }
                }

                if ((filteredList?.size ?: 0) == 0) {
                    startSpeedDirect()
                    return
                }
                // Both buttons leave this screen, for the welfare or member page. The VPN is not
                // started in either case.
                mainActivity?.showNormalDialog(
                    resources.getString(R.string.dialog_vip_expired_title),
                    resources.getString(R.string.dialog_vip_expired_left_text),
                    resources.getString(R.string.dialog_vip_expired_right_text),
                    {
                        startActivity(Intent(mainActivity, WelfareCenterActivity::class.java))
                    },
                    {
                        startActivity(Intent(mainActivity, MemberActivity::class.java))
                    },
                    true
                )
            }
        } else {
            onSpeedOnDirect()
        }
    }

    /**
     * This is a toggle. When idle it marks starting and asks for VPN permission; otherwise it
     * broadcasts stop_vpn. The user and deviceList observers reset vpnStarting to false first
     * so that they take the start branch.
     */
    private fun onSpeedOnDirect() {
        if (!vpnRunning && !vpnStarting) {
            vpnStarting = true
            // prepareVpnService may call onActivityResult synchronously, so the service can be
            // started before this call returns.
            prepareVpnService()
        } else {
            val context = context ?: return
            // The stop is asynchronous. The screen is reset only when the service answers with a
            // vpn_stopped broadcast.
            context.sendBroadcast(Intent("${context.packageName}.stop_vpn"))
        }
    }

    /**
     * Only the first stage of starting. It sets vpnStarting, shows the progress ring and asks the
     * view model to prepare. The VPN itself starts from the user or deviceList observer.
     */
    internal fun startSpeedDirect() {
        activity?.trackEvent("speed-button")
        val user = User.user
        activity?.trackGaEvent(mapOf("eventCategory" to  "speed-button","eventAction" to "default","userId" to user.id.toString()))

        vpnStarting = true
        showConnectingState()
        // The refreshed user arrives in the user observer, and a failure arrives in userError.
        viewModel.updateUserInfo()
    }

    /**
     * VpnService.prepare returns an intent only when the user has not yet granted VPN consent.
     * When it returns null, the consent-granted result is fed straight into onActivityResult, so
     * both paths meet there.
     */
    private fun prepareVpnService() {
        val prepareIntent = VpnService.prepare(getActivity())
        if (prepareIntent != null) {
            startActivityForResult(prepareIntent, requestCodeVpn)
        } else {
            onActivityResult(requestCodeVpn, Activity.RESULT_OK, null)
        }
    }

    /**
     * Relies on the service's static trafficStats. A null value counts as not running.
     */
    private fun isVpnServiceRunning(): Boolean {
        val trafficStats = SimpleVpnService.trafficStats ?: SimpleVpnService.trafficStats
        return trafficStats != null && trafficStats.isRunning
    }

    /**
     * Reads the system config JSON stored in DataStore, using only its current value. If the
     * config parses to null or has no recommend_apps, nothing is emitted and the icons stay as
     * they are.
     */
    private fun showNotLoginApp() {
        launch {
            val systemConfigBean = Gson().fromJson(
                AppConfig.dataStore(MyApplication.instance).data
                    .map { it[stringPreferencesKey("data_store_system_config")] ?: "" }
                    .first(),
                SystemConfigBean::class.java
            )
            val apps = systemConfigBean?.recommend_apps ?: return@launch
            // The emitted list goes to the initView collector, which redraws the icons and
            // replaces appList.
            mainActivity?.appListFlow?.tryEmit(apps)
        }
    }

    /**
     * Switches the flags to running and draws the connected look. The wave image turns 360 degrees
     * every 1000 ms, linearly and without end, until stopSpeedAnimation cancels it.
     */
    private fun showSpeedingState() {
        vpnRunning = true
        vpnStarting = false
        vpnReady = false
        view!!.findViewById<ProgressRing>(R.id.v_progress).let {
            it.visibility = View.GONE
            it.setProgress(0)
        }
        view!!.findViewById<AppCompatTextView>(R.id.tv_speed_state).text = this.resources.getText(R.string.text_connected)

        view!!.findViewById<AppCompatImageView>(R.id.iv_speed_bg).let {
            it.setImageDrawable(resources.getDrawable(R.drawable.ic_sound_wave, null))
            speedAnimator = ObjectAnimator.ofFloat(it, "rotation", 0f, 360f).apply {
                duration = 1000L
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                start()
            }
        }
    }

    /**
     * Resets only the running and starting flags, leaving vpnReady to the caller. It does not
     * cancel the rotation, so the receiver's branches follow it with stopSpeedAnimation.
     */
    private fun showIdleState() {
        vpnRunning = false
        vpnStarting = false
        view!!.findViewById<ProgressRing>(R.id.v_progress).let {
            it.visibility = View.GONE
            it.setProgress(0)
        }
        view!!.findViewById<AppCompatTextView>(R.id.tv_speed_state).text = this.resources.getText(R.string.click_to_connect)
        view!!.findViewById<AppCompatImageView>(R.id.iv_speed_bg).setImageDrawable(resources.getDrawable(R.drawable.bg_home_circle, null))
    }

    /**
     * Shows the progress ring and the connecting text. The flags are left alone, because callers
     * such as startSpeedDirect set vpnStarting themselves.
     */
    private fun showConnectingState() {
        view!!.findViewById<AppCompatTextView>(R.id.tv_speed_state).text = this.resources.getText(R.string.speed_off)

        view!!.findViewById<ProgressRing>(R.id.v_progress).let {
            it.visibility = View.VISIBLE
            it.setProgress(100)
            it.setCurProgress(0)
        }
    }

    /**
     * Registered on the host activity as not exported, so only broadcasts sent from within the app
     * itself are delivered. It does nothing when the fragment has no activity. onDestroy
     * unregisters it.
     */
    private fun registerVpnReceiver() {
        val hostActivity = activity ?: return
        val packageName = hostActivity.packageName ?: return
        ContextCompat.registerReceiver(hostActivity, broadcastReceiver, IntentFilter().apply {
            addAction("$packageName.vpn_stopped")
            addAction("$packageName.vpn_started")
            addAction("$packageName.vpn_start_err")
            addAction("$packageName.vpn_start_err_dns")
            addAction("$packageName.vpn_start_err_config")
            addAction("$packageName.vpn_traffic_update")
            addAction("$packageName.pong")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun launchApp(appBean: AppBean?) {
        // The toast appears only when the lookup answers false, meaning mainActivity exists and no
        // launcher app has this package. With a null mainActivity the check is skipped.
        if (mainActivity?.getLauncherApps()?.values?.any { it == appBean?.package_name } == false) {
            showToast(this.resources.getString(R.string.toast_nav_install_into))
            return
        }
        // A NullPointerException while starting the app shows the start-failed toast instead of
        // crashing.
        try {
            appBean?.package_name?.let {
                startActivity(mainActivity?.packageManager?.getLaunchIntentForPackage(it))
            }
        } catch (e: NullPointerException) {
            showToast(this.resources.getString(R.string.toast_nav_start_app))
        }
    }

    /**
     * Prepares the view and starts listening to the app list. Global mode is selected by default.
     * The drawer's navigation panel is sized to four fifths of the screen width; for example, a
     * 1080 px wide screen gives 864 px. If the VPN was left running and not ready, the speeding
     * look is restored.
     */
    private fun initView() {
        mainActivity?.let { AdManager.show(it, false) }
        view!!.findViewById<AppCompatTextView>(R.id.tv_global).isSelected = true
        view!!.findViewById<AppCompatImageView>(R.id.iv_add_flag).setImageDrawable(resources.getDrawable(R.drawable.icon_global, null))
        view!!.findViewById<AppCompatTextView>(R.id.tv_add_flag).text = this.resources.getText(R.string.quick_intelligent)

        view?.findViewById<NavigationView>(R.id.nv)?.let {
            it.layoutParams = it.layoutParams.apply {
                width = MyApplication.instance.resources.displayMetrics.widthPixels * 4 / 5
            }
        }

        if (vpnRunning && !vpnReady) {
            showSpeedingState()
        }

        // Fixed size and no change animations suit a menu whose entries never change. The cast
        // assumes the default item animator is a SimpleItemAnimator.
        view?.findViewById<RecyclerView>(R.id.rv_menu)?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(MyApplication.instance, LinearLayoutManager.VERTICAL, false)
            recyclerView.setHasFixedSize(true)
            (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

            // A null entry separates the two groups of menu items
            val items = arrayListOf(
                Pair(R.drawable.ic_prize, recyclerView.resources.getString(R.string.title_prize)),
                Pair(R.drawable.ic_reward, recyclerView.resources.getString(R.string.menu_invite)),
                Pair(R.drawable.ic_menu_share, recyclerView.resources.getString(R.string.menu_share)),
                Pair(R.drawable.ic_menu_mine, recyclerView.resources.getString(R.string.menu_mine)),
                null,
                Pair(R.drawable.ic_menu_customer, recyclerView.resources.getString(R.string.ad_customer)),
                Pair(R.drawable.ic_aboutus, recyclerView.resources.getString(R.string.menu_about)),
                Pair(R.drawable.ic_menu_upload, recyclerView.resources.getString(R.string.whitelist_upload)),
                Pair(R.drawable.ic_menu_delete, recyclerView.resources.getString(R.string.ad_fragment_store)),
                Pair(R.drawable.ic_menu_language, recyclerView.resources.getString(R.string.ad_fragment_setting))
            )

            // Created here and wired in initListeners, which is why initView must run first.
            menuAdapter = MenuAdapter()
            menuAdapter?.setItems(items)
            recyclerView.adapter = menuAdapter
        }

        // Runs in this fragment's scope, so it stops when onDestroy cancels the job.
        launch {
            mainActivity?.appListFlow?.collect { appBeans ->
                appList = appBeans
                val appIcons = arrayOf(R.id.iv_app_1, R.id.iv_app_2, R.id.iv_app_3, R.id.iv_app_4, R.id.iv_app_5)
                // At most five icons are updated. For example, a three-app list updates icons 1 to
                // 3, and icons 4 and 5 keep whatever they showed before.
                appBeans.take(appIcons.size).forEachIndexed { index, appBean ->
                    val iconView = view?.findViewById<AppCompatImageView>(appIcons[index]) ?: return@forEachIndexed
                    ImageLoader.loadImage(MyApplication.instance, appBean.logo, null, iconView)
                }
            }
        }
    }

    /**
     * Cancelling also halts the image at whatever angle the rotation had reached.
     */
    private fun stopSpeedAnimation() {
        speedAnimator?.cancel()
        if (!vpnReady && vpnCancelled) {
        }
    }

    /**
     * After a fragment is recreated, the running flag is re-read from the service's traffic stats
     * and any half-finished start is forgotten.
     */
    private fun syncVpnState() {
        vpnRunning = isVpnServiceRunning()
        vpnStarting = false
        view!!.findViewById<ProgressRing>(R.id.v_progress).setProgress(0)
    }

    /**
     * Only changes widgets. The selected state of tv_global or tv_direct is itself the mode
     * setting, read by onSpeedButtonClick, onAddMoreClick, compareResult, onActivityResult,
     * onUserLogin and onUserLogout.
     */
    private fun switchToDirect() {
        view!!.findViewById<AppCompatTextView>(R.id.tv_global).isSelected = false
        view!!.findViewById<AppCompatTextView>(R.id.tv_direct).isSelected = true
        view!!.findViewById<AppCompatImageView>(R.id.iv_add_flag).setImageDrawable(resources.getDrawable(R.drawable.icon_remote, null))
        view!!.findViewById<AppCompatTextView>(R.id.tv_add_flag).text = this.resources.getText(R.string.quick_add)
        view!!.findViewById<AppCompatTextView>(R.id.tv_pattern_desc).text = this.resources.getText(R.string.aceter_tip_for_adding)
    }

    /**
     * Apps open only while the VPN runs. When idle, a toast asks the user to start the speed-up
     * first, and logged-out users are sent to login.
     */
    private fun onAppSelected(appBean: AppBean?) {
        if (User.loginToken.isEmpty()) {
            mainActivity?.openActivity(LoginActivity::class.java)
        } else if (vpnRunning) {
            launchApp(appBean)
        } else {
            showToast(this.resources.getString(R.string.toast_nav_speed_into))
        }
    }

    /**
     * The order matters: the receiver is registered before any broadcast can change the screen,
     * and initView creates menuAdapter before initListeners wires it. The load calls come before
     * the observers below. LiveData still gives each new observer its latest value once the owner
     * is active. Observers owned by requireActivity() outlive this view.
     */
    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        registerVpnReceiver()
        initView()
        initListeners()
        syncVpnState()
        loadAuthorizeState()
        viewModel.loadAds()

        // Logged-out users get the recommended apps and a drawer locked shut, which onUserLogin
        // later unlocks.
        if (User.loginToken.isNotEmpty()) {
            viewModel.loadShareInfo()
            viewModel.loadUserApps()
            viewModel.loadUserInfo()
            viewModel.loadUnreadCount()
        } else {
            showNotLoginApp()
            view?.findViewById<DrawerLayout>(R.id.drawerLayout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        // The host is assumed to be a BaseActivity, which opens the share panel.
        viewModel.shareInfo.observe(viewLifecycleOwner) { shareInfo ->
            (activity as BaseActivity).showShare(shareInfo)
        }

        // Replaces the saved ids in nameSet with the loaded apps' ids as strings, then emits the
        // list, which redraws the icons and updates appList.
        viewModel.userApps.observe(requireActivity()) { apps ->
            mainActivity?.nameSet?.clear()
            mainActivity?.nameSet?.addAll(apps.map { it.id.toString() })
            mainActivity?.appListFlow?.tryEmit(apps)
        }

        viewModel.ads.observe(viewLifecycleOwner) { adsList ->
            showAdsByPosition(adsList)
        }

        // In global mode the matched apps are shown directly. In direct mode they are added to the
        // user's list up to the free slots.
        viewModel.compareResult.observe(viewLifecycleOwner) { apps ->
            if (view!!.findViewById<AppCompatTextView>(R.id.tv_global).isSelected) {
                mainActivity?.hideLoading()
                if (apps != null) {
                    mainActivity?.appListFlow?.tryEmit(apps.toMutableList())
                }
            } else {
                val user = User.user
                // The free slots are owned plus remaining quota minus apps already saved. For
                // example, 5 + 2 − 4 gives 3, so at most three new matches are sent.
                val remaining = user.appOwnNum + user.appLastNum - (mainActivity?.nameSet?.size ?: 0)
                if (remaining <= 0) {
                    mainActivity?.hideLoading()
                    showToast(this.resources.getString(R.string.dialog_identify_no_support))
                } else {
                    // Apps already on the user's list are skipped. batchAppsResult reloads the list
                    // and hides the loading dialog.
                    val selected = apps.filter { !it.is_my_app }.take(remaining)
                    if (selected.isNotEmpty()) {
                        viewModel.addUserBatchApps(selected.map { it.id }.toIntArray())
                    } else {
                        mainActivity?.hideLoading()
                    }
                }
            }
        }

        viewModel.compareError.observe(viewLifecycleOwner) {
            mainActivity?.hideLoading()
        }

        // A successful batch add reloads the user's apps, which refreshes nameSet and the icons
        // through the userApps observer.
        viewModel.batchAppsResult.observe(viewLifecycleOwner) {
            viewModel.loadUserApps()
            mainActivity?.hideLoading()
        }

        viewModel.addBatchError.observe(viewLifecycleOwner) {
            mainActivity?.hideLoading()
        }

        // An unfinished guide pushes CollectJobFragment over everything and locks the drawer until
        // the back stack empties. The header then shows a masked username and the VIP expiry, and
        // the user is saved.
        viewModel.userInfo.observe(requireActivity()) { userInfo ->
            if (userInfo.isGuildFinished == false) {
                collectJobShown = true
                view?.findViewById<DrawerLayout>(R.id.drawerLayout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                activity?.supportFragmentManager
                    ?.beginTransaction()
                    ?.add(android.R.id.content, CollectJobFragment())
                    ?.addToBackStack("CollectJobFragment")
                    ?.commit()
            }

            view?.findViewById<AppCompatTextView>(R.id.tv_phone)?.let { phoneTextView ->
                phoneTextView.text = when (userInfo.type) {
                    1 -> {
                        // Phone-type names keep their first three and last characters. For
                        // example, "13812345678" becomes "138****5678".
                        userInfo.username?.replaceRange(3, 7, "****").toString()
                    }
                    2 -> {
                        // Email-type names keep the first character and everything from '@'
                        // onward. For example, "user@host" becomes "u****@host".
                        userInfo.username?.replaceRange(1, userInfo.username!!.indexOf('@'), "****").toString()
                    }
                    else -> {
                        userInfo.username
                    }
                }
            }

            view?.findViewById<AppCompatTextView>(R.id.tv_vip_time)?.let {
                it.text = User.user.user_resource?.expired_at.toString()
            }
            launchTask {
                User.setUser(userInfo)
            }
            view?.findViewById<ConstraintLayout>(R.id.cl_vip)?.visibility = View.VISIBLE
        }

        viewModel.unreadCount.observe(requireActivity()) { unreadCount ->
            if (unreadCount > 0) {
                view?.findViewById<AppCompatImageView>(R.id.iv_remind)?.setImageResource(R.drawable.iv_unread_red_dot)
            } else {
                view?.findViewById<AppCompatImageView>(R.id.iv_remind)?.setImageResource(R.drawable.iv_read_red_dot)
            }
        }

        // The auth code response is read as JSON and its "id" becomes the user's authCodeId.
        // optString yields "" when there is no id. Clearing vpnStarting makes onSpeedOnDirect take
        // its start branch instead of broadcasting a stop.
        viewModel.deviceList.observe(requireActivity()) { authCodeResponse ->
            if (authCodeResponse != null) {
                val authCodeId = JSONObject(authCodeResponse.toString()).optString("id")
                launchTask {
                    val user = User.user.apply {
                        this.authCodeId = authCodeId
                    }
                    User.setUser(user)
                    vpnStarting = false
                    onSpeedOnDirect()
                }
            }
        }

        viewModel.bindDevicesError.observe(requireActivity()) {
            stopSpeedAnimation()
        }

        // A null or "0" authCodeId means no auth code yet, so one is requested first and the start
        // continues in the deviceList observer.
        viewModel.user.observe(requireActivity()) { user ->
            if (user.authCodeId == null || user.authCodeId == "0") {
                viewModel.bindDevices()
            } else {
                // The user is saved before starting because onActivityResult reads
                // User.user.authCodeId when it builds the service intent.
                launchTask {
                    User.setUser(user)
                    vpnStarting = false
                    onSpeedOnDirect()
                }
            }
        }

        viewModel.userError.observe(viewLifecycleOwner) {
            stopSpeedAnimation()
        }
    }

    /**
     * Routes each ad by place_position. A later ad with the same position replaces an earlier one,
     * and unknown positions are ignored. Each delivery of the list that contains an install ad
     * shows its bottom dialog again.
     */
    private fun showAdsByPosition(adsList: List<AdsItem>?) {
        if (!adsList.isNullOrEmpty()) {
            adsList.forEach { adsItem ->
                when (adsItem.place_position) {
                    "mobile_acce.banner1" -> {
                        bannerAd1 = adsItem
                        ImageLoader.loadImage(MyApplication.instance, adsItem.logo, null,
                            view!!.findViewById<AppCompatImageView>(R.id.iv_ad_one)
                        )
                    }
                    "mobile_acce.banner2" -> {
                        bannerAd2 = adsItem
                        ImageLoader.loadImage(MyApplication.instance, adsItem.logo, null,
                            view!!.findViewById<AppCompatImageView>(R.id.iv_ad_two)
                        )
                    }
                    "mobile_acce.banner3" -> {
                        bannerAd3 = adsItem
                        ImageLoader.loadImage(MyApplication.instance, adsItem.logo, null,
                            view!!.findViewById<AppCompatImageView>(R.id.iv_ad_three)
                        )
                    }
                    "mobile_acce.banner4" -> {
                        bannerAd4 = adsItem
                        ImageLoader.loadImage(MyApplication.instance, adsItem.logo, null,
                            view!!.findViewById<AppCompatImageView>(R.id.iv_ad_four)
                        )
                    }
                    "mobile_acce.float" -> {
                        floatAd = adsItem
                        // The floating container starts hidden and becomes visible only when a
                        // float ad arrives. hideFloatingAd hides it again.
                        view!!.findViewById<FloatingView>(R.id.fv_ad).visibility = View.VISIBLE
                        ImageLoader.loadGifImage(MyApplication.instance, adsItem.logo,
                            view!!.findViewById<AppCompatImageView>(R.id.iv_floating)
                        )
                    }
                    "mobile_install.float" -> {
                        val dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_install_pop, null)
                        val ivDialog = dialogView.findViewById<ImageView>(R.id.iv_dialog)
                        ImageLoader.loadImage(MyApplication.instance, adsItem.logo, null, ivDialog)

                        val installDialog = BottomDialog()
                        installDialog.setAnimStyle(R.style.Base_Animation_BottomDialog)
                        installDialog.setContentView(dialogView)
                        installDialog.setOutCancel(true)
                        installDialog.setClickListener(R.id.iv_dialog) {
                            handleAdClick(adsItem)
                        }
                        installDialog.setClickListener(R.id.iv_close) {
                            installDialog.dismiss()
                        }
                        // Shown on the host activity's fragment manager, which requires
                        // mainActivity to be set.
                        installDialog.show(mainActivity?.supportFragmentManager!!)
                    }
                }
            }
        }
    }

    /**
     * Runs before any coroutine is launched, so job is ready before coroutineContext is read. It
     * also caches the host as MainActivity for every later call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdManager.init(getContext() as MainActivity, null)
        job = Job()
        mainActivity = activity as MainActivity
        activity?.trackEvent("speed-number",mapOf("channel-id" to getChannelId()))
        val user = User.user
        activity?.trackGaPageView(mapOf("documentTitle" to "speed-number","userId" to user.id.toString()))

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Density is adjusted for the container's resources before inflating, so the layout is
        // measured at the adjusted density.
        AutoSizeCompat.autoConvertDensityOfGlobal(container?.resources)
        return inflater.inflate(R.layout.activity_navhost_second, container, false)
    }

    override fun onDestroyView() {
        // Removing the listener here keeps onBackStackChanged from running against a view that no
        // longer exists.
        backStackListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, for example when registerVpnReceiver found no activity. That case is
            // ignored.
            activity?.unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
        }
        // Cancels every coroutine launched in this scope, including the app-list collector started
        // in initView.
        job.cancel()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoEvent) {
        // Other UserInfoEvent types are ignored.
        if (event.type == "updateuserinfoevent") {
            viewModel.loadUserInfo()
        }
    }

    /**
     * A consent-granted result builds the SimpleVpnService intent. Global mode sends is_global =
     * true and a one-element list holding an AppBean made from getGlobalAppId(), with empty or
     * zero other fields. Direct mode sends the user's apps from appList. Both modes also pass the
     * auth code id, the API endpoints and the login token.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logError("requestCode:$requestCode resultCode:$resultCode")
        when (requestCode) {
            requestCodeMessage -> {
                when (resultCode) {
                    Activity.RESULT_OK -> viewModel.loadUnreadCount()
                }
            }
            requestCodeVpn -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val service = Intent(getActivity(), SimpleVpnService::class.java)
                        if (view!!.findViewById<AppCompatTextView>(R.id.tv_global).isSelected) {
                            service.putExtra("is_global", true)
                            val selectApps = ArrayList<AppBean>()
                            selectApps.add(
                                AppBean(
                                    "",
                                    emptyList(),
                                    "",
                                    getGlobalAppId().toInt(),
                                    "",
                                    emptyList(),
                                    "",
                                    "",
                                    "",
                                    false,
                                    0,
                                    false,
                                    ArrayList(),
                                    "",
                                    0,
                                    ""
                                )
                            )
                            service.putExtra("appx", selectApps)
                        } else {
                            service.putExtra("is_global", false)
                            service.putExtra("appx", appList as Serializable)
                        }
                        service.putExtra("authCodeId", User.user.authCodeId)
                        service.putExtra("baseUrl", ApiService.baseUrl)
                        service.putExtra("dnsServer", ApiService.dnsHost)
                        service.putExtra("routeApi", ApiService.routeBoxUrl)
                        service.putExtra("token", User.loginToken)
                        getActivity()?.startService(service)
                        // vpnStarting stays true until the service's started, stopped or error
                        // broadcast resets it.
                        vpnStarting = true
                    }
                    Activity.RESULT_CANCELED -> {
                        vpnCancelled = true
                        // Declining consent only cancels the rotation, and vpnCancelled is raised
                        // just for that call.
                        stopSpeedAnimation()
                        vpnCancelled = false
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogin(userLoginEvent: UserEventLogin) {
        viewModel.loadShareInfo()
        if (view!!.findViewById<AppCompatTextView>(R.id.tv_direct).isSelected) {
            viewModel.loadUserApps()
        }
        viewModel.loadUserInfo()
        viewModel.loadUnreadCount()
        view?.findViewById<DrawerLayout>(R.id.drawerLayout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogout(userLogoutEvent: UserEventLogout) {
        // In global mode with consent stored, local apps are submitted again. In every other case
        // the recommended apps from the stored config are shown.
        launch {
            if (view!!.findViewById<AppCompatTextView>(R.id.tv_global).isSelected) {
                val authorized = readPreference<Boolean>("data_store_have_authorized")
                if (authorized) {
                    submitLocalApps()
                    return@launch
                }
            }
            showNotLoginApp()
        }

        view?.findViewById<DrawerLayout>(R.id.drawerLayout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Any running VPN is asked to stop, because it was started with the logged-out user's
        // token.
        context?.sendBroadcast(
            Intent("${context?.packageName}.stop_vpn")
        )
        // Emits an emptied copy of the first replayed list, so appList becomes empty. The icons
        // keep their images, because the collector only redraws slots that have entries.
        val appBeans = mainActivity?.appListFlow?.replayCache?.get(0)?.toMutableList()
        appBeans?.clear()

        mainActivity?.appListFlow?.tryEmit(appBeans!!)
    }
}
