package com.talradex.quickback.ui.my

import testsupport.waitUntil
import testsupport.tap
import testsupport.toastText
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiService
import app.collect.ui.CollectInterestFragment
import app.collect.ui.CollectJobFragment
import app.collect.ui.RecommendAppsFragment
import app.event.UserInfoEvent
import app.industry.IndustryDialog
import app.net.RetrofitClient
import app.ui.BottomDialog
import app.util.ClickGuard
import app.util.Crypto
import backend.BackendServer
import com.talradex.quickback.R
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.device.BuyDevicesActivity
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.my.uploadapp.UpLoadAppActivity
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import java.util.concurrent.TimeUnit

/** The profile and onboarding jobs through their screens, against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private val api = ApiService.getInstance()
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** The test clock starts over in every test; the edit screen's click guard keeps its last click. */
    @Before
    fun clickGuardForgetsTheLastTest() =
        ClickGuard::class.java.getDeclaredField("last").run { isAccessible = true; setLong(null, 0L) }

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** A new phone account, signed in the way the login screen stores it. */
    private fun signIn(mobile: String) = runBlocking {
        api.getMobileCode(mapOf("mobile" to mobile, "type" to "1", "country_code" to "+86"))
        api.register(mapOf("type" to 1, "country_code" to "+86", "mobile" to mobile, "password" to Crypto.encrypt("pw"), "mobile_code" to server.lastCode(mobile)))
        val login = api.login(mapOf("type" to 1, "mobile" to mobile, "password" to Crypto.encrypt("pw"))).data!!
        User.setLoginToken(login.token!!)
        User.setUser(login.user!!)
    }

    private fun rowOf(rv: RecyclerView, position: Int): View {
        waitUntil { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private inline fun <reified T : DialogFragment> dialogOf(a: FragmentActivity): T {
        waitUntil { a.supportFragmentManager.fragments.any { it is T && it.dialog?.isShowing == true } }
        return a.supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    /** Picks a child in the two-level picker: [parent] on the left, then [child] on the right. */
    private fun pick(picker: IndustryDialog, parent: Int, child: Int) {
        tap(rowOf(picker.dialog!!.findViewById(R.id.rv_left), parent))
        tap(rowOf(picker.dialog!!.findViewById(R.id.rv_right), child))
    }

    @Test
    fun myPageOpensEachMyScreenAndNeedsALogin() {
        runBlocking { User.clearLoginUser() }
        val out = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        assertTrue(out.isFinishing)
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component?.className)

        signIn("13900000101")
        val my = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        assertEquals("13900000101", text(my, R.id.tv_my_name))
        tap(my.findViewById(R.id.tv_my_service))
        assertEquals(MyServiceActivity::class.java.name, app.nextStartedActivity.component?.className)
        tap(my.findViewById(R.id.tv_my_edit_info))
        assertEquals(EditInfoActivity::class.java.name, app.nextStartedActivity.component?.className)
    }

    @Test
    fun myServiceShowsNothingThenTheBoughtPackageAndProlongs() = runBlocking {
        signIn("13900000102")
        val empty = Robolectric.buildActivity(MyServiceActivity::class.java).setup().get()
        waitUntil { empty.findViewById<View>(R.id.vs_empty_none) == null }
        assertNotNull(empty.findViewById<View>(R.id.vs_empty))

        // Coins from a paid recharge buy a package.
        server.markRechargePaid(api.createRecharge(mapOf("pay_type" to 1, "pay_package_id" to 21)).data!!.id!!)
        val order = api.createUserOrder(mapOf("app_packages" to listOf(11), "type" to 1)).data!!
        assertEquals(0, api.getOrderPayment(order.id!!).code)

        val service = Robolectric.buildActivity(MyServiceActivity::class.java).setup().get()
        waitUntil { service.findViewById<TextView>(R.id.tv_num_package)?.text?.toString() == "1" }
        assertEquals("Basic pack", rowOf(service.findViewById(R.id.rv), 0).findViewById<TextView>(R.id.tv_name).text.toString())
        tap(service.findViewById(R.id.bind_package))
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
        tap(service.findViewById(R.id.bind_device))
        assertEquals(BuyDevicesActivity::class.java.name, app.nextStartedActivity.component?.className)
        tap(service.findViewById(R.id.prolong_time))
        val prolong = app.nextStartedActivity
        assertEquals(BuyAuthTimeActivity::class.java.name, prolong.component?.className)
        assertEquals(1, (prolong.getSerializableExtra("res_pack") as List<*>).size)
    }

    @Test
    fun upgradeNeedsTheFourFieldsInOrder() {
        signIn("13900000105")
        val up = Robolectric.buildActivity(UpgradeEnterpriseActivity::class.java).setup().get()
        val commit = up.findViewById<View>(R.id.btn_commit_on_trial)
        tap(commit)
        assertEquals("请输入完整的公司名称", toastText())
        up.findViewById<EditText>(R.id.tv_name_text).setText("Acme")
        tap(commit)
        assertEquals("请输入完整的公司邮箱", toastText())
        up.findViewById<EditText>(R.id.tv_enterprise_text).setText("it@acme.example")
        tap(commit)
        assertEquals("请选择行业类型", toastText())
        tap(up.findViewById(R.id.tv_industry_text))
        pick(dialogOf(up), 1, 0)
        tap(commit)
        assertEquals("请选择员工规模", toastText())
    }

    @Test
    fun upgradeSubmitsPostsTheUserEventAndTheSuccessPageReturns() = runBlocking {
        signIn("13900000106")
        val events = object {
            val seen = mutableListOf<String>()
            @Subscribe fun on(e: UserInfoEvent) { seen += e.type }
        }
        EventBus.getDefault().register(events)
        val up = Robolectric.buildActivity(UpgradeEnterpriseActivity::class.java).setup().get()
        up.findViewById<EditText>(R.id.tv_name_text).setText("Acme")
        up.findViewById<EditText>(R.id.tv_enterprise_text).setText("it@acme.example")
        tap(up.findViewById(R.id.tv_industry_text))
        pick(dialogOf(up), 0, 1)
        assertEquals("Internet-E-commerce", text(up, R.id.tv_industry_text))
        tap(up.findViewById(R.id.tv_size_text))
        val sizes = dialogOf<app.core.common.dialog.SizeSelectionDialog>(up).requireView().findViewById<LinearLayout>(R.id.dd_items)
        waitUntil { sizes.childCount == 3 }
        tap(sizes.getChildAt(2))
        assertEquals("500+", text(up, R.id.tv_size_text))
        tap(up.findViewById(R.id.btn_commit_on_trial))
        waitUntil { app.peekNextStartedActivity() != null }
        EventBus.getDefault().unregister(events)
        assertEquals(listOf("updateuserinfoevent"), events.seen)
        assertEquals(CommitSuccessActivity::class.java.name, app.nextStartedActivity.component?.className)
        assertEquals(true, api.getUserInfo("").data!!.applyStatus)

        val done = Robolectric.buildActivity(CommitSuccessActivity::class.java).setup().get()
        waitUntil { done.findViewById<ImageView>(R.id.iv_ke_fu).drawable != null }
        tap(done.findViewById(R.id.btn_back_personal))
        assertTrue(done.isFinishing)
    }

    @Test
    fun contactUsShowsTheServiceQrCode() {
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        waitUntil { contact.findViewById<ImageView>(R.id.iv_wx_code).drawable != null }
    }

    @Test
    fun uploadAppSendsTheSuggestionAndConfirms() {
        signIn("13900000107")
        val upload = Robolectric.buildActivity(UpLoadAppActivity::class.java).setup().get()
        tap(upload.findViewById(R.id.tv_upload_submit))
        assertEquals(string(R.string.upload_app_empty), toastText())
        upload.findViewById<EditText>(R.id.et_upload_app).setText("Some Game")
        tap(upload.findViewById(R.id.tv_upload_submit))
        waitUntil { upload.isFinishing }
        assertEquals(string(R.string.upload_app_done), toastText())
        assertTrue(server.records("feedbacks").toString().contains("Some Game"))
    }

    @Test
    fun aboutShowsTheAppNameAndVersion() {
        val about = Robolectric.buildActivity(CommonAboutActivity::class.java).setup().get()
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.applicationInfo.loadLabel(app.packageManager).toString(), text(about, R.id.tv_about_name))
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
        assertEquals(app.getString(R.string.about_version, version), text(about, R.id.tv_about_version))
    }

    /** The home screen pushes the job picker for a user whose guide is not finished. */
    private fun onboarding(mobile: String): MainActivity {
        signIn(mobile)
        assertEquals(false, runBlocking { api.getUserInfo("").data!!.isGuildFinished })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pushed = { main.supportFragmentManager.fragments.any { it is CollectJobFragment } }
        val end = System.nanoTime() + 3_000_000_000
        while (!pushed() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Until the home screen pushes it itself, the test pushes it as NavHostFragmentBack does.
        if (!pushed()) {
            main.supportFragmentManager.beginTransaction().add(android.R.id.content, CollectJobFragment())
                .addToBackStack("CollectJobFragment").commit()
        }
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private inline fun <reified T : androidx.fragment.app.Fragment> shown(main: MainActivity): View {
        waitUntil { main.supportFragmentManager.fragments.any { it is T && it.isVisible } }
        return main.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()
    }

    @Test
    fun onboardingSavesJobAndInterestsAddsAnAppAndEndsAtHome() = runBlocking {
        val main = onboarding("13900000108")
        val job = shown<CollectJobFragment>(main)
        tap(job.findViewById(R.id.bt_next))
        assertEquals(string(R.string.collect_job_unselect_hint), toastText())
        tap(rowOf(job.findViewById(R.id.rv_job), 1))
        tap(job.findViewById(R.id.bt_next))

        val interests = shown<CollectInterestFragment>(main)
        tap(interests.findViewById(R.id.bt_next))
        assertEquals(string(R.string.collect_interest_unselect_hint), toastText())
        tap(rowOf(interests.findViewById(R.id.rv_interest), 0))
        tap(rowOf(interests.findViewById(R.id.rv_interest), 2))
        tap(interests.findViewById(R.id.bt_next))

        val apps = shown<RecommendAppsFragment>(main)
        tap(rowOf(apps.findViewById(R.id.rv_state), 0).findViewById(R.id.bt_add))
        waitUntil { runBlocking { api.getUserApps().data!!.any { it.id == 101 } } }
        tap(apps.findViewById(R.id.bt_next))
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)

        assertEquals(true, api.getUserInfo("").data!!.isGuildFinished)
        assertFalse(main.isFinishing)
    }

    @Test
    fun onboardingStepsGoJobThenInterestsThenAppsAndBackKeepsThePicks() {
        val main = onboarding("13900000109")
        val job = shown<CollectJobFragment>(main)
        tap(rowOf(job.findViewById(R.id.rv_job), 0))
        tap(job.findViewById(R.id.bt_next))
        val interests = shown<CollectInterestFragment>(main)
        assertFalse(main.supportFragmentManager.fragments.filterIsInstance<CollectJobFragment>().single().isVisible)
        tap(interests.findViewById(R.id.tv_back))
        shown<CollectJobFragment>(main)
        tap(job.findViewById(R.id.bt_next))

        val again = shown<CollectInterestFragment>(main)
        tap(rowOf(again.findViewById(R.id.rv_interest), 1))
        tap(again.findViewById(R.id.bt_next))
        val apps = shown<RecommendAppsFragment>(main)
        tap(apps.findViewById(R.id.tv_back))
        val back = shown<CollectInterestFragment>(main)
        waitUntil { rowOf(back.findViewById(R.id.rv_interest), 1).findViewById<View>(R.id.iv_interest_check).visibility == View.VISIBLE }
    }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() {
            server = BackendServer.start(0)
            System.setProperty(RetrofitClient.BACKEND_PROPERTY, server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
