package com.talradex.quickback.ui.home

import testsupport.toastText
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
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
import app.net.RetrofitClient
import app.util.Crypto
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
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
import java.io.File
import java.time.Duration

/** The home and main-screen jobs through MainActivity and NavHostFragment, against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val api = ApiService.getInstance()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val app get() = shadowOf(ctx)

    @Before
    fun signedOut() {
        runBlocking { User.clearLoginUser() }
        NavHostFragment.setVpnRunning(false)
        AppConfig.userToken = ""
        store { it[booleanPreferencesKey("data_store_have_authorized")] = false }
    }

    private fun store(edit: (androidx.datastore.preferences.core.MutablePreferences) -> Unit) {
        runBlocking { AppConfig.getDataStore2(ctx).edit { edit(it) } }
    }

    /** Runs the main looper (and its clock) until [done] holds; the requests run on other threads. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun string(id: Int) = ctx.getString(id)

    private fun signIn(mobile: String) = runBlocking {
        api.getMobileCode(mapOf("mobile" to mobile, "type" to "1", "country_code" to "+86"))
        api.register(mapOf("type" to 1, "country_code" to "+86", "mobile" to mobile, "password" to Crypto.encrypt("pw"), "mobile_code" to server.lastCode(mobile)))
        val data = api.login(mapOf("type" to 1, "mobile" to mobile, "password" to Crypto.encrypt("pw"))).data!!
        User.setLoginToken(data.token!!)
        User.setUser(data.user!!)
    }

    private fun main(): Pair<MainActivity, NavHostFragment> {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return act to act.supportFragmentManager.findFragmentById(R.id.data_container) as NavHostFragment
    }

    /** The shown dialog holding a view with [id]. */
    private fun dialogWith(act: androidx.fragment.app.FragmentActivity, id: Int): View? =
        act.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .mapNotNull { it.view?.findViewById<View>(id) }.firstOrNull()

    private fun started(): String? = app.nextStartedActivity?.component?.className

    private fun app(json: String): AppBean = Gson().fromJson(json, AppBean::class.java)

    @Test
    fun consentThenMainShowsUserAdsShareAndOnboarding() {
        signIn("13900001001")
        store { it[booleanPreferencesKey("data_store_is_first_open")] = false; it[booleanPreferencesKey("data_store_is_guide")] = true }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { dialogWith(splash, R.id.btn_agree) != null }
        dialogWith(splash, R.id.btn_agree)!!.performClick()
        waitUntil { app.peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started())
        assertEquals("900", AppConfig.userToken)

        val (act, nf) = main()
        // The drawer's user, the share sheet and the collect onboarding (guide not finished).
        waitUntil { act.findViewById<TextView>(R.id.tv_phone).text.toString() == "139****1001" }
        waitUntil { act.supportFragmentManager.fragments.any { it is CollectJobFragment } }
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, act.findViewById<DrawerLayout>(R.id.drawerLayout).getDrawerLockMode(android.view.Gravity.START))
        waitUntil { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        // The stand-in's first banner is in-app code W01.
        waitUntil { nf.viewModel.ads.value != null }
        act.findViewById<View>(R.id.iv_ad_one).performClick()
        assertEquals(MyActivity::class.java.name, started())
    }

    @Test
    fun newerVersionShowsTheDialogAndUpdateServiceDownloads() {
        val (act, _) = main()
        waitUntil { dialogWith(act, R.id.upgrade) != null }
        dialogWith(act, R.id.upgrade)!!.performClick()
        val intent = app.nextStartedService
        assertEquals(UpdateService::class.java.name, intent.component?.className)
        Robolectric.buildService(UpdateService::class.java, intent).create().startCommand(0, 1)
        val file = File(ctx.getExternalFilesDir(null), "update/update.apk")
        waitUntil { file.exists() }
        assertEquals("stand-in file static/quickback-1.0.1.apk", file.readText())
    }

    @Test
    fun pushClickStoresTheTerminalConfigAndOpensMain() {
        Robolectric.buildActivity(PushActivity::class.java, Intent().putExtra("body", "{\"msg_id\":\"1\"}")).setup()
        waitUntil { AppConfig.userToken == "900" && app.peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started())
        val config = runBlocking { AppConfig.getDataStore2(ctx).data.first()[stringPreferencesKey("data_store_system_config")] }
        assertTrue(config!!.contains("recommend_apps"))
    }

    @Test
    fun modeSwitchShowsRecommendedAppsAndIsRefusedWhileRunning() {
        store { it[stringPreferencesKey("data_store_system_config")] = Gson().toJson(runBlocking { api.getTerminal() }.data) }
        val (act, _) = main()
        act.findViewById<View>(R.id.tv_direct).performClick()
        waitUntil { act.appListFlow.value.map { it.id } == listOf(101, 102, 103) }
        NavHostFragment.setVpnRunning(true)
        act.findViewById<View>(R.id.tv_global).performClick()
        assertEquals(string(R.string.nav_host_stop_hint), toastText())
        assertFalse(act.findViewById<View>(R.id.tv_global).isSelected)
        // Logged out, the speed button goes to login.
        NavHostFragment.setVpnRunning(false)
        act.findViewById<View>(R.id.iv_speed_bg).performClick()
        assertEquals(LoginActivity::class.java.name, started())
    }

    @Test
    fun consentUploadsInstalledAppsAndTheQuotaLimitsTheBatchAdd() {
        signIn("13900001002")
        val pm = shadowOf(ctx.packageManager)
        for (pkg in listOf("com.example.chatbox", "com.example.arena")) {
            val c = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val (act, nf) = main()
        waitUntil { dialogWith(act, R.id.tv_confirm) != null }
        dialogWith(act, R.id.tv_confirm)!!.performClick()
        // Global mode: the matched apps become the quick apps, and the consent is stored.
        waitUntil { act.appListFlow.value.map { it.id }.sorted() == listOf(102, 103) }
        assertTrue(runBlocking { getPreference<Boolean>("data_store_have_authorized") })
        // Direct mode with the quota used: the toast, nothing added.
        act.findViewById<View>(R.id.tv_direct).performClick()
        runBlocking { User.setUser(User.getUser().apply { appOwnNum = 0; appLastNum = 0 }) }
        nf.viewModel.compareResult.value = listOf(app("""{"id":102}"""))
        assertEquals(string(R.string.dialog_identify_no_support), toastText())
        // With quota left the matched apps are added and the list reloaded.
        runBlocking { User.setUser(User.getUser().apply { appOwnNum = 1 }) }
        nf.viewModel.compareResult.value = listOf(app("""{"id":102}"""), app("""{"id":103}"""))
        waitUntil { act.appListFlow.value.map { it.id } == listOf(102) }
    }

    @Test
    fun routePickerMarksSavesAndGlobalStartSendsTheChoice() {
        signIn("13900001004")
        AppConfig.userToken = "901"
        val (act, nf) = main()
        val menu = act.findViewById<RecyclerView>(R.id.rv_menu).apply { measure(0, 0); layout(0, 0, 1000, 3000) }
        menu.findViewHolderForAdapterPosition(10)!!.itemView.performClick()
        waitUntil { dialogWith(act, R.id.rv_routes)?.let { (it as RecyclerView).adapter!!.itemCount == 3 } == true }
        val routes = dialogWith(act, R.id.rv_routes) as RecyclerView
        routes.measure(0, 0); routes.layout(0, 0, 1000, 3000)
        val row = { i: Int -> routes.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<android.widget.CompoundButton>(R.id.item) }
        assertTrue(row(1).isChecked)
        row(2).performClick()
        dialogWith(act, R.id.btn_confirm)!!.performClick()
        assertEquals("902", AppConfig.userToken)
        // Global start: the saved route goes to the service as the one app.
        nf.onActivityResult(2, android.app.Activity.RESULT_OK, null)
        val sent = app.nextStartedService
        assertEquals(SimpleVpnService::class.java.name, sent.component?.className)
        assertEquals(902, (sent.getSerializableExtra("appx") as List<*>).filterIsInstance<AppBean>().single().id)
        // Other drawer entries open their screens; the route picker is refused while running.
        menu.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(MemberActivity::class.java.name, started())
        menu.findViewHolderForAdapterPosition(9)!!.itemView.performClick()
        assertEquals(LanguageActivity::class.java.name, started())
        NavHostFragment.setVpnRunning(true)
        menu.findViewHolderForAdapterPosition(10)!!.itemView.performClick()
        assertEquals(string(R.string.nav_host_stop_hint), toastText())
    }

    @Test
    fun adsOpenTheirTargetsByTypeAndCode() {
        val (act, nf) = main()
        fun ad(pos: String, type: Int, place: String, url: String = "") =
            Gson().fromJson("""{"place_position":"$pos","type":$type,"place":"$place","url":"$url"}""", AdsItem::class.java)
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
    }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = BackendServer.start(0)
            System.setProperty(RetrofitClient.BACKEND_PROPERTY, server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }
}
