/*
 * Drives MainActivity and its NavHostFragment under Robolectric against a local BackendServer,
 * covering consent, upgrade offers, push entry, mode switching, the speed button, quick icons,
 * ads, the drawer and login and logout. The server starts once per class, and each test's @Before
 * clears the login, token, VPN flag, stored preferences and login-active flag, so every test
 * begins signed out. Tests arrange server state through ApiService calls and the shared DataStore,
 * then tap views, idle the main looper and read started activities, services, broadcasts and
 * toasts from the application shadow. Static flags on NavHostFragment and AppConfig.userToken
 * outlive a test, so they are reset rather than assumed.
 */
package com.talradex.quickback.ui.home

import testsupport.offMain
import testsupport.string
import testsupport.settleUserStore
import testsupport.signIn
import testsupport.startBackend
import testsupport.tap
import testsupport.toastText
import testsupport.waitUntil
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.net.RetrofitClient
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiService
import app.collect.ui.CollectJobFragment
import app.config.AppConfig
import app.home.IndexFragment
import app.util.getPreference
import backend.BackendServer
import com.google.gson.Gson
import com.talradex.quickback.R
import com.talradex.quickback.model.AdsItem
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogin
import com.talradex.quickback.model.UserEventLogout
import com.talradex.quickback.service.SimpleVpnService
import com.talradex.quickback.service.UpdateService
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.main.PushActivity
import com.talradex.quickback.ui.member.MemberActivity
import com.talradex.quickback.ui.my.MyActivity
import com.talradex.quickback.ui.register.NewRegisterActivity
import com.talradex.quickback.ui.splash.SplashActivity
import com.talradex.quickback.ui.web.CommonH5Activity
import com.talradex.quickback.ui.welfare.WelfareCenterActivity
import com.talradex.quickback.ui.language.LanguageActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import app.common.lib.ui.login.AccountLoginFragment
import app.home.AppGridFragment
import com.talradex.quickback.ui.addapp.AddAppActivity
import com.talradex.quickback.ui.message.MessageNotificationActivity
import java.io.File
import java.time.Duration

/** The home and main-screen jobs through MainActivity and NavHostFragment, against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    /**
     * Used to arrange server-side state directly, such as member details, user apps and rewards,
     * without going through the screens.
     */
    private val api = ApiService.getInstance()
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The application's shadow records started activities and services, sent broadcasts and the
     * package manager state the tests inspect.
     */
    private val app get() = shadowOf(ctx)

    @Before
    fun signedOut() {
        // Wrapped in offMain, as every User write in this file is.
        offMain { User.clearLoginUser() }
        // This flag is set on the class rather than on an instance, so a test that left it true
        // would change which branch the next test's taps take.
        NavHostFragment.setVpnRunning(false)
        // An empty token means none; several tests assert the exact token a flow leaves behind.
        AppConfig.userToken = ""
        // Consent is cleared so the consent dialog appears again. The system config is removed so
        // the mode switch has no recommended apps unless a test stores them itself, as the
        // mode-switch test does.
        store { it[booleanPreferencesKey("data_store_have_authorized")] = false; it.remove(stringPreferencesKey("data_store_system_config")) }
        // Cleared so a LoginActivity state from an earlier test does not carry over.
        LoginActivity.setLoginActive(false)
    }

    /** The home screens of the test go, and their subscribers with them. */
    @After
    fun closeHome() {
        // Each controller built by main() is driven through pause, stop and destroy in that order,
        // so its subscribers unregister before the next test posts events.
        homes.forEach { it.pause().stop().destroy() }
        // Runs only after the activities are gone, so nothing still alive writes to the user
        // store.
        settleUserStore()
    }

    /**
     * Filled only by main(); an activity built some other way would not be torn down by closeHome.
     */
    private val homes = ArrayList<org.robolectric.android.controller.ActivityController<MainActivity>>()

    /**
     * Applies one suspending DataStore edit off the main thread; the lambda sets or removes keys
     * on the MutablePreferences, and everything changed in one call is committed together.
     */
    private fun store(edit: (androidx.datastore.preferences.core.MutablePreferences) -> Unit) {
        offMain { AppConfig.getDataStore2(ctx).edit { edit(it) } }
    }

    private fun main(): Pair<MainActivity, NavHostFragment> {
        // setup() runs create, start, postCreate, resume and visible. The controller is kept so
        // that closeHome can destroy it.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().also { homes += it }.get()
        // Runs the work posted during setup, so fragments are attached and their first observers
        // have fired before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        // data_container must hold a NavHostFragment; anything else fails the cast with
        // ClassCastException.
        return act to act.supportFragmentManager.findFragmentById(R.id.data_container) as NavHostFragment
    }

    /** The shown dialog holding a view with [id]. */
    private fun dialogWith(act: androidx.fragment.app.FragmentActivity, id: Int): View? =
        act.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .mapNotNull { it.view?.findViewById<View>(id) }.firstOrNull()

    /**
     * nextStartedActivity takes the intent off the queue, so each call returns the next one or
     * null; waits use peekNextStartedActivity so that this call can still consume the intent.
     */
    private fun started(): String? = app.nextStartedActivity?.component?.className

    /**
     * Gson leaves fields absent from the JSON at their defaults, so {"id":102} yields a bean with
     * only its id set.
     */
    private fun app(json: String): AppBean = Gson().fromJson(json, AppBean::class.java)

    /**
     * The speed button is tapped through its background view.
     */
    private fun tapSpeed(act: MainActivity) = tap(act.findViewById(R.id.iv_speed_bg))

    /** Draws a second of frames, as the screen does: the drawer's slide settles. */
    private fun frames(act: MainActivity) {
        // The decor view is drawn into a bitmap of its own size; createBitmap throws if the width
        // or height is zero, so this needs a laid-out window.
        val screen = act.window.decorView
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.width, screen.height, android.graphics.Bitmap.Config.ARGB_8888))
        // Sixty steps of 16 ms advance the clock by 960 ms, drawing after each step, which is what
        // lets the drawer's slide finish.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            screen.draw(canvas)
        }
    }

    /** The user has been through the collect onboarding. */
    private fun guideDone() = runBlocking { api.updateMemberDetails(mapOf("job_ids" to listOf(1), "interest_ids" to listOf(1))) }

    /**
     * For example, addMyApps(101, 102) sends app_ids [101, 102] and blocks until the server
     * answers.
     */
    private fun addMyApps(vararg ids: Int) = runBlocking { api.createUserApp(mapOf("app_ids" to ids.toList())) }

    /** Installs a launcher app the way the phone lists it. */
    private fun install(pkg: String) {
        // The activity name is the package plus ".Main", so install("a.b") registers a.b/a.b.Main.
        val c = ComponentName(pkg, "$pkg.Main")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(c)
        // The MAIN action with the LAUNCHER category is what makes the app show up in a query for
        // launcher activities.
        shadowOf(ctx.packageManager).addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Counts every broadcast of "<packageName>.<action>" sent so far in the test, so the count is
     * cumulative; for example, "stop_vpn" matches "<packageName>.stop_vpn".
     */
    private fun broadcasts(action: String) = app.broadcastIntents.count { it.action == "${ctx.packageName}.$action" }

    @Test
    fun consentThenMainShowsUserAdsShareAndOnboarding() {
        // Signs this number in on the server before any screen is built.
        signIn(server, "13900001001")
        // Marked as not the first open, with the guide flag set, so the splash goes on to the
        // consent dialog.
        store { it[booleanPreferencesKey("data_store_is_first_open")] = false; it[booleanPreferencesKey("data_store_is_guide")] = true }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Polls until the consent dialog's agree button exists, since the dialog is shown
        // asynchronously.
        waitUntil { dialogWith(splash, R.id.btn_agree) != null }
        dialogWith(splash, R.id.btn_agree)!!.performClick()
        // Peeks rather than takes, so started() on the next line still receives the intent.
        waitUntil { app.peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started())
        assertEquals("900", AppConfig.userToken)

        // The home screen is built by hand, because Robolectric only records the intent the splash
        // started.
        val (act, nf) = main()
        // The drawer's user, the share sheet and the collect onboarding (guide not finished).
        waitUntil { act.findViewById<TextView>(R.id.tv_phone).text.toString() == "139****1001" }
        // With no job or interest ids stored, the collect onboarding fragment is added.
        waitUntil { act.supportFragmentManager.fragments.any { it is CollectJobFragment } }
        // At this point the drawer is still locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, act.findViewById<DrawerLayout>(R.id.drawerLayout).getDrawerLockMode(android.view.Gravity.START))
        waitUntil { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        // The stand-in's first banner is in-app code W01.
        waitUntil { nf.viewModel.ads.value != null }
        // The first banner's code routes to MyActivity.
        act.findViewById<View>(R.id.iv_ad_one).performClick()
        assertEquals(MyActivity::class.java.name, started())
    }

    @Test
    fun newerVersionShowsTheDialogAndUpdateServiceDownloads() {
        // No setup is needed here; the version the server reports is enough to bring up the
        // upgrade dialog.
        val (act, _) = main()
        waitUntil { dialogWith(act, R.id.upgrade) != null }
        dialogWith(act, R.id.upgrade)!!.performClick()
        // Takes the service intent the upgrade button started.
        val intent = app.nextStartedService
        assertEquals(UpdateService::class.java.name, intent.component?.className)
        // Robolectric does not run started services, so the service is built from that same
        // intent, and onStartCommand runs with flags 0 and start id 1.
        Robolectric.buildService(UpdateService::class.java, intent).create().startCommand(0, 1)
        // The download lands at update/update.apk under the app's external files directory.
        val file = File(ctx.getExternalFilesDir(null), "update/update.apk")
        waitUntil { file.exists() }
        // The file holds exactly the body the server serves for that path.
        assertEquals("stand-in file static/quickback-1.0.1.apk", file.readText())
    }

    @Test
    fun offlineTheStoredUpgradeIsOffered() {
        // 1.0.10 is newer than 1.0.9: the parts compare as numbers.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).versionName = "1.0.9"
        // The stored version is the only source the offer can come from, since the network is cut
        // below.
        store { it[stringPreferencesKey("data_store_latest_version")] = "1.0.10" }
        // With a null active network, the app sees itself as offline.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Port 1 on loopback refuses connections, so every request fails; the finally block puts
        // the shared server back even if an assertion fails.
        System.setProperty(RetrofitClient.BACKEND_PROPERTY, "http://127.0.0.1:1/")
        try {
            val (act, _) = main()
            waitUntil { dialogWith(act, R.id.upgrade) != null }
            // Only the stored version can show it (the server is out of reach); upgrading needs the network.
            dialogWith(act, R.id.upgrade)!!.performClick()
            // Tapping upgrade while offline only shows the network error toast.
            assertEquals(string(R.string.toast_net_err), toastText())
            // No download service is started.
            assertNull(app.nextStartedService)
        } finally {
            System.setProperty(RetrofitClient.BACKEND_PROPERTY, server.baseUrl())
        }
    }

    @Test
    fun pushClickStoresTheTerminalConfigAndOpensMain() {
        // The push payload arrives as a JSON "body" extra holding a msg_id.
        Robolectric.buildActivity(PushActivity::class.java, Intent().putExtra("body", "{\"msg_id\":\"1\"}")).setup()
        // Reads a fresh snapshot of the DataStore on every call, so waitUntil sees the config once
        // it has been written.
        val config = { runBlocking { AppConfig.getDataStore2(ctx).data.first()[stringPreferencesKey("data_store_system_config")] } }
        // The token, the stored config and the started activity arrive asynchronously and in no
        // fixed order, so one wait checks all three.
        waitUntil { AppConfig.userToken == "900" && config()?.contains("recommend_apps") == true && app.peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started())
    }

    @Test
    fun modeSwitchShowsRecommendedAppsAndIsRefusedWhileRunning() {
        // The terminal config is fetched and stored before main(), so the activity reads
        // recommended apps when it starts.
        store { it[stringPreferencesKey("data_store_system_config")] = Gson().toJson(runBlocking { api.getTerminal() }.data) }
        val (act, _) = main()
        act.findViewById<View>(R.id.tv_direct).performClick()
        // Direct mode lists the recommended apps from the stored config, in the order ids 101, 102
        // and 103.
        waitUntil { act.appListFlow.value.map { it.id } == listOf(101, 102, 103) }
        // While the VPN is running, switching mode is refused with a hint, and the global tab
        // stays unselected.
        NavHostFragment.setVpnRunning(true)
        act.findViewById<View>(R.id.tv_global).performClick()
        assertEquals(string(R.string.nav_host_stop_hint), toastText())
        assertFalse(act.findViewById<View>(R.id.tv_global).isSelected)
        // Logged out, the speed button goes to login.
        NavHostFragment.setVpnRunning(false)
        tapSpeed(act)
        assertEquals(LoginActivity::class.java.name, started())
    }

    @Test
    fun consentUploadsInstalledAppsAndTheQuotaLimitsTheBatchAdd() {
        // The same launcher registration as install() performs, done inline for two packages.
        signIn(server, "13900001002")
        val pm = shadowOf(ctx.packageManager)
        for (pkg in listOf("com.example.chatbox", "com.example.arena")) {
            val c = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val (act, nf) = main()
        // The installed-apps consent dialog; confirming it uploads the launcher apps.
        waitUntil { dialogWith(act, R.id.tv_confirm) != null }
        dialogWith(act, R.id.tv_confirm)!!.performClick()
        // Global mode: the matched apps become the quick apps, and the consent is stored.
        waitUntil { act.appListFlow.value.map { it.id }.sorted() == listOf(102, 103) }
        assertTrue(runBlocking { getPreference<Boolean>("data_store_have_authorized") })
        // Direct mode with the quota used: the toast, nothing added.
        act.findViewById<View>(R.id.tv_direct).performClick()
        // With both quota counters at zero, a new match result is turned away.
        offMain { User.setUser(User.getUser().apply { appOwnNum = 0; appLastNum = 0 }) }
        // Setting compareResult directly fires the fragment's observer, as a real comparison
        // would.
        nf.viewModel.compareResult.value = listOf(app("""{"id":102}"""))
        assertEquals(string(R.string.dialog_identify_no_support), toastText())
        // With quota left the matched apps are added and the list reloaded.
        offMain { User.setUser(User.getUser().apply { appOwnNum = 1 }) }
        nf.viewModel.compareResult.value = listOf(app("""{"id":102}"""), app("""{"id":103}"""))
        waitUntil { act.appListFlow.value.map { it.id } == listOf(102) }
    }

    @Test
    fun routePickerMarksSavesAndGlobalStartSendsTheChoice() {
        signIn(server, "13900001004")
        // A known token is set before the screen starts, so the change after confirming a route
        // can be seen.
        AppConfig.userToken = "901"
        val (act, nf) = main()
        // Measuring and laying out the list makes it bind holders; without this,
        // findViewHolderForAdapterPosition returns null.
        val menu = act.findViewById<RecyclerView>(R.id.rv_menu).apply { measure(0, 0); layout(0, 0, 1000, 3000) }
        // Menu position 10 opens the route picker.
        menu.findViewHolderForAdapterPosition(10)!!.itemView.performClick()
        // Waits until the dialog's adapter holds the three routes loaded from the server.
        waitUntil { dialogWith(act, R.id.rv_routes)?.let { (it as RecyclerView).adapter!!.itemCount == 3 } == true }
        val routes = dialogWith(act, R.id.rv_routes) as RecyclerView
        routes.measure(0, 0); routes.layout(0, 0, 1000, 3000)
        val row = { i: Int -> routes.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<android.widget.CompoundButton>(R.id.item) }
        // Row 1 starts checked, marking the route that is currently saved.
        assertTrue(row(1).isChecked)
        row(2).performClick()
        // Confirming row 2 saves it, and the token asserted next changes to match.
        dialogWith(act, R.id.btn_confirm)!!.performClick()
        assertEquals("902", AppConfig.userToken)
        // Global start: the saved route goes to the service as the one app.
        nf.onActivityResult(2, android.app.Activity.RESULT_OK, null)
        val sent = app.nextStartedService
        assertEquals(SimpleVpnService::class.java.name, sent.component?.className)
        // The "appx" extra carries a single AppBean whose id is the saved route's.
        assertEquals(902, (sent.getSerializableExtra("appx") as List<*>).filterIsInstance<AppBean>().single().id)
        // Other drawer entries open their screens; the route picker is refused while running.
        menu.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(MemberActivity::class.java.name, started())
        menu.findViewHolderForAdapterPosition(9)!!.itemView.performClick()
        assertEquals(LanguageActivity::class.java.name, started())
        NavHostFragment.setVpnRunning(true)
        // Once the VPN is running, position 10 only shows the stop hint.
        menu.findViewHolderForAdapterPosition(10)!!.itemView.performClick()
        assertEquals(string(R.string.nav_host_stop_hint), toastText())
    }

    @Test
    fun adsOpenTheirTargetsByTypeAndCode() {
        val (act, nf) = main()
        // Builds an ad from JSON with a placement, a type, an optional place code and a url.
        fun ad(pos: String, type: Int, place: String, url: String = "") =
            Gson().fromJson("""{"place_position":"$pos","type":$type,"place":"$place","url":"$url"}""", AdsItem::class.java)
        // The placements fill the four banner slots: type 1 opens the in-app page with the url,
        // type 2 opens the url through ACTION_VIEW, and type 3 routes by place code.
        nf.viewModel.ads.value = listOf(
            ad("mobile_acce.banner1", 1, "", "portal.example/a"), ad("mobile_acce.banner2", 2, "", "https://news.example/"),
            ad("mobile_acce.banner3", 3, "R01"), ad("mobile_acce.banner4", 3, "V01"),
        )
        act.findViewById<View>(R.id.iv_ad_one).performClick()
        val page = app.nextStartedActivity
        assertEquals(CommonH5Activity::class.java.name, page.component?.className)
        assertEquals("portal.example/a", page.getStringExtra("url"))
        act.findViewById<View>(R.id.iv_ad_two).performClick()
        assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity.action)
        act.findViewById<View>(R.id.iv_ad_three).performClick()
        assertEquals(NewRegisterActivity::class.java.name, started())
        act.findViewById<View>(R.id.iv_ad_four).performClick()
        assertEquals(MemberActivity::class.java.name, started())
        // The floating ad routes the same way; the stand-in's install pop-up (L02) asks a logged-out user to log in.
        nf.viewModel.ads.value = listOf(ad("mobile_acce.float", 3, "V01"))
        act.findViewById<View>(R.id.iv_floating).performClick()
        assertEquals(MemberActivity::class.java.name, started())
        // The install pop-up appears on its own; for a logged-out user, tapping it opens login.
        waitUntil { dialogWith(act, R.id.iv_install_float) != null }
        dialogWith(act, R.id.iv_install_float)!!.performClick()
        assertEquals(LoginActivity::class.java.name, started())
    }

    @Test
    fun speedButtonGatesThenStartsAndStops() {
        signIn(server, "13900001005")
        // A null prepare result makes VpnService.prepare return null, so no permission activity
        // gets in the way of starting.
        ShadowVpnService.setPrepareResult(null)
        val (act, _) = main()
        waitUntil { dialogWith(act, R.id.tv_cancel) != null }
        // Dismisses the consent dialog so that later taps reach the home screen.
        tap(dialogWith(act, R.id.tv_cancel)!!)
        // Direct mode with no app picked.
        tap(act.findViewById(R.id.tv_direct))
        tapSpeed(act)
        // Direct mode with an empty selection only shows the add-apps hint.
        assertEquals(string(R.string.nav_host_add_hint), toastText())
        // Expired, with a recharge app picked: the welfare/member dialog (expiry gate).
        addMyApps(103)
        tap(act.findViewById(R.id.tv_direct))
        waitUntil { act.nameSet == setOf("103") }
        tapSpeed(act)
        waitUntil { dialogWith(act, R.id.tv_confirm) != null }
        // With no time left, the dialog shows the expired title, and confirming it opens the
        // member screen.
        assertEquals(string(R.string.dialog_vip_expired_title), (dialogWith(act, R.id.title) as TextView).text.toString())
        tap(dialogWith(act, R.id.tv_confirm)!!)
        assertEquals(MemberActivity::class.java.name, started())
        // With time earned: "start anyway", the device is bound and the service gets the picked app.
        offMain { api.claimShareReward(); User.setUser(api.getUserInfo("").data!!) }
        tapSpeed(act)
        waitUntil { dialogWith(act, R.id.tv_cancel) != null }
        // tv_cancel is the "start anyway" action in this dialog.
        dialogWith(act, R.id.tv_cancel)!!.performClick()
        waitUntil { app.peekNextStartedService() != null }
        val start = app.nextStartedService
        assertEquals(listOf(103), (start.getSerializableExtra("appx") as List<*>).map { (it as AppBean).id })
        // The service receives the bound authCodeId, which is checked to be a positive number.
        assertEquals(User.getUser().authCodeId, start.getStringExtra("authCodeId"))
        assertTrue(User.getUser().authCodeId!!.toInt() > 0)
        // The service reports it runs: the button spins; a tap asks it to stop.
        ctx.sendBroadcast(Intent("${ctx.packageName}.vpn_started"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(string(R.string.nav_host_speeding), act.findViewById<TextView>(R.id.tv_speed_state).text.toString())
        tapSpeed(act)
        // While running, a tap sends exactly one stop broadcast and does not start another
        // service.
        assertEquals(1, broadcasts("stop_vpn"))
    }

    @Test
    fun quickIconsShowMyAppsLaunchWhileRunningAndAddMoreOpensThePickers() {
        signIn(server, "13900001003")
        addMyApps(101, 102)
        // Only chatbox is installed, so the two quick icons differ in whether they can launch.
        install("com.example.chatbox")
        val (act, _) = main()
        // My apps are the main list from the start: two icons, the other slots hidden.
        waitUntil { act.appListFlow.value.map { it.id } == listOf(101, 102) }
        val icons = listOf(R.id.iv_app_1, R.id.iv_app_2, R.id.iv_app_3, R.id.iv_app_4, R.id.iv_app_5).map { act.findViewById<View>(it) }
        // Five slots hold two apps, so the last three are hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE), icons.map { it.visibility })
        tap(icons[1])
        // When not running, tapping an icon only prompts the user to speed up first.
        assertEquals(string(R.string.toast_nav_speed_into), toastText())
        NavHostFragment.setVpnRunning(true)
        tap(icons[1])
        // When running, the second icon launches the installed package.
        assertEquals("com.example.chatbox", app.nextStartedActivity.component?.packageName)
        tap(icons[0])
        // The first icon's app is not installed, so only a toast is shown.
        assertEquals(string(R.string.toast_nav_install_into), toastText())
        // Add more: the grid while running, the app index in direct mode.
        tap(act.findViewById(R.id.iv_nav_add_more))
        assertTrue(act.supportFragmentManager.fragments.any { it is AppGridFragment })
        NavHostFragment.setVpnRunning(false)
        act.supportFragmentManager.popBackStackImmediate()
        tap(act.findViewById(R.id.tv_direct))
        tap(act.findViewById(R.id.iv_nav_add_more))
        assertTrue(act.supportFragmentManager.fragments.any { it is IndexFragment })
    }

    @Test
    fun pickedAppsShowTheSpeederWhichStartsThem() {
        signIn(server, "13900001007")
        // Time is granted first, so that starting later needs no expiry dialog.
        offMain { api.claimShareReward(); User.setUser(api.getUserInfo("").data!!) }
        ShadowVpnService.setPrepareResult(null)
        val (act, _) = main()
        // Running: add more, the grid's all-apps picker, one app, its speed button.
        NavHostFragment.setVpnRunning(true)
        tap(act.findViewById(R.id.iv_nav_add_more))
        NavHostFragment.setVpnRunning(false)
        tap(act.supportFragmentManager.fragments.filterIsInstance<AppGridFragment>().single().requireView().findViewById(R.id.title_bar_most_right))
        waitUntil { app.peekNextStartedActivity() != null }
        // The picker activity is built from the intent the grid started, as the system would
        // launch it.
        val pick = Robolectric.buildActivity(AddAppActivity::class.java, app.nextStartedActivity).setup().get()
        val grid = pick.findViewById<RecyclerView>(R.id.rv_app_list)
        waitUntil { grid.findViewHolderForAdapterPosition(0) != null }
        tap(grid.findViewHolderForAdapterPosition(0)!!.itemView)
        // The adapter's selection must hold exactly one id after one tap.
        val picked = pick.findViewById<RecyclerView>(R.id.rv_app_list).adapter!!.let { (it as app.addapp.AppSelectAdapter).selectedIds.single() }
        tap(pick.findViewById(R.id.bt_goto_speed))
        waitUntil { pick.isFinishing }
        // The pick joins my apps and is the selection; the speeder shows and starts the service with its full record.
        waitUntil { act.speederFragment.isVisible }
        assertFalse(act.supportFragmentManager.fragments.any { it is AppGridFragment })
        assertEquals(setOf(picked.toString()), act.nameSet)
        waitUntil { app.peekNextStartedService() != null }
        val sent = (app.nextStartedService.getSerializableExtra("appx") as List<*>).map { it as AppBean }
        assertEquals(listOf(picked), sent.map { it.id })
        // The service receives the full app record, with a non-empty feature_code, not only its
        // id.
        assertTrue(sent.single().feature_code.isNotEmpty())
    }

    @Test
    fun drawerLoadsTheUserAndOpensRenewalMessagesAndInvite() {
        signIn(server, "13900001006")
        // Finishing onboarding keeps the collect flow from covering the drawer.
        guideDone()
        val (act, _) = main()
        // The remind icon switches to its "on" resource once the unread count loads.
        waitUntil { shadowOf(act.findViewById<ImageView>(R.id.iv_remind).drawable).createdFromResId == R.mipmap.remind_on }
        // Time earned meanwhile shows when the drawer opens.
        runBlocking { api.claimShareReward() }
        tap(act.findViewById(R.id.title_bar_back))
        frames(act)
        assertTrue(act.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(android.view.Gravity.START))
        waitUntil { act.findViewById<TextView>(R.id.tv_vip_time).text.isNotEmpty() }
        assertEquals("139****1006", act.findViewById<TextView>(R.id.tv_phone).text.toString())
        tap(act.findViewById(R.id.iv_renewal))
        assertEquals(MemberActivity::class.java.name, started())
        tap(act.findViewById(R.id.iv_remind))
        assertEquals(MessageNotificationActivity::class.java.name, started())
        tap(act.findViewById(R.id.title_bar_most_right))
        // The right title-bar button opens the invite page, whose url ends with the invite path.
        assertTrue(app.nextStartedActivity.getStringExtra("url")!!.endsWith("/views/welfare/invite_friends"))
    }

    @Test
    fun loginUnlocksAndReloadsThenALogoutLocksAndEmpties() {
        signIn(server, "13900001008")
        guideDone()
        addMyApps(102)
        // The server keeps this user's data while the app is signed out locally.
        offMain { User.clearLoginUser() }
        val (act, _) = main()
        val drawer = act.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Locked closed while signed out.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(android.view.Gravity.START))
        tapSpeed(act)
        // The login screen is built from the intent the speed button started.
        val login = Robolectric.buildActivity(LoginActivity::class.java, app.nextStartedActivity).setup().get()
        val tab = login.supportFragmentManager.fragments.filterIsInstance<AccountLoginFragment>().single().requireView()
        tab.findViewById<EditText>(R.id.et_account).setText("13900001008")
        tab.findViewById<EditText>(R.id.et_password).setText("pw")
        // Login is sent only with the agreement box ticked.
        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        tap(tab.findViewById(R.id.btn_login))
        waitUntil { login.isFinishing }
        // The login event: user info, unread count and the drawer.
        waitUntil { act.findViewById<TextView>(R.id.tv_phone).text.toString() == "139****1008" }
        // The login event unlocks the drawer and reloads the user info.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(android.view.Gravity.START))
        tap(act.findViewById(R.id.tv_direct))
        waitUntil { act.appListFlow.value.map { it.id } == listOf(102) }
        // The session ends on the server: the next request answers 443 and the app logs out.
        runBlocking { api.logout("") }
        tap(act.findViewById(R.id.title_bar_back))
        // Opening the drawer sends that request, and its answer triggers the logout.
        frames(act)
        waitUntil { drawer.getDrawerLockMode(android.view.Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED }
        // The logout empties the list, sends one stop broadcast and clears the stored token.
        assertEquals(emptyList<AppBean>(), act.appListFlow.value)
        assertEquals(1, broadcasts("stop_vpn"))
        assertEquals("", User.getLoginToken())
    }

    @Test
    fun aQuickIconTappedAsALogoutEmptiesTheListIsIgnored() {
        signIn(server, "13900001010")
        guideDone()
        addMyApps(102)
        val (act, _) = main()
        val icon = act.findViewById<View>(R.id.iv_app_1)
        waitUntil { icon.visibility == View.VISIBLE }
        // Advances the main clock 600 ms before the logout is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The tap lands before the emptied list has hidden the icon.
        EventBus.getDefault().post(UserEventLogout())
        // Clears the view's last-click time tag, so the tap is not dropped by a guard keyed on
        // that tag.
        icon.setTag(R.id.view_click_last_time, null)
        // performClick returns true, meaning a listener ran; yet no activity starts, because the
        // list is already empty.
        assertTrue(icon.performClick())
        assertNull(started())
    }

    companion object {
        /**
         * Shared by every test in the class and set in startServer before any test runs.
         */
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun startServer() {
            // Starts once for the class; tests set and restore the backend property against its
            // baseUrl.
            server = startBackend()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }
}
