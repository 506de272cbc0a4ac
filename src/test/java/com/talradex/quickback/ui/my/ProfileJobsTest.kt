/*
 * Drives the app's profile, account and onboarding screens under Robolectric against a
 * BackendServer shared by the class. Screens are reached either by building them directly or by
 * following the intents the app starts. drawer() taps a home menu row, next() pops the started
 * intent and builds that activity from it, and myList() returns the list that a MyActivity entry
 * shows inside an AlertDialog. Every home screen is kept in homes and shut down after each test.
 * The ClickGuard's private last-click time is set to zero before each test, so a click from one
 * test cannot block the next. Results are checked on screen and read back from the server through
 * ApiService, a raw HTTP request in answer(), or server.records.
 */
package com.talradex.quickback.ui.my

import testsupport.offMain
import testsupport.dialogOf
import testsupport.register
import testsupport.rowOf
import testsupport.string
import testsupport.settleUserStore
import testsupport.signIn
import testsupport.startBackend
import testsupport.waitUntil
import testsupport.tap
import testsupport.toastText
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiService
import app.collect.ui.CollectInterestFragment
import app.collect.ui.CollectJobFragment
import app.collect.ui.RecommendAppsFragment
import app.common.core.dialog.DropDownDialog
import app.event.UserInfoEvent
import app.industry.IndustryDialog
import app.ui.BottomDialog
import app.util.ClickGuard
import backend.BackendServer
import com.talradex.quickback.R
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.device.BuyDevicesActivity
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.my.orders.MyOredersActivity
import com.talradex.quickback.ui.my.orders.OrderRecordActivity
import com.talradex.quickback.ui.my.uploadapp.UpLoadAppActivity
import com.talradex.quickback.ui.speeder.SpeederFragment
import com.talradex.quickback.ui.user.ResetPsdActivity
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

/** The profile and onboarding jobs through their screens, against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * The singleton API layer; tests call it inside runBlocking to set up data and to read server
     * state back.
     */
    private val api = ApiService.getInstance()
    /**
     * A getter, so it always returns the shadow of the current test's application.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** The test clock starts over in every test; the edit screen's click guard keeps its last click. */
    @Before
    fun clickGuardForgetsTheLastTest() =
        ClickGuard::class.java.getDeclaredField("last").run { isAccessible = true; setLong(null, 0L) }

    private val homes = mutableListOf<ActivityController<MainActivity>>()

    /** The home screen as the app starts it (closed after the test). */
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { homes += it }.get()

    /** The store's pending writes finish; the home screens close (they would answer the next test's events). */
    @After
    fun storeSettlesAndHomesClose() {
        settleUserStore()
        // Homes are shut down in the order pause, stop, destroy, as an activity lifecycle
        // requires.
        homes.forEach { it.pause().stop().destroy() }
    }

    /**
     * Two overloads: this one looks a view up in an activity, the next one inside a single view
     * such as a row from rowOf.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Pops one intent and returns its class name, or null when the queue is empty.
     */
    private fun started(): String? = app.nextStartedActivity?.component?.className

    /** The screen the app last started, created from the app's own intent. */
    private inline fun <reified T : Activity> next(): T {
        // The intent is consumed here, so a later next() or started() sees the one after it.
        val intent = app.nextStartedActivity
        assertEquals(T::class.java.name, intent?.component?.className)
        // The activity is built from the app's own intent, so extras such as res_pack reach the
        // screen.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** The home screen, its drawer entry at [position] tapped (3 my, 6 about, 7 upload). */
    private fun drawer(position: Int) {
        // Builds a new home on every call; home() adds it to homes.
        val main = home()
        // Measured and laid out at 1000 by 3000 so that view holders exist for the rows, up to row
        // 7, that findViewHolderForAdapterPosition looks up.
        val menu = main.findViewById<RecyclerView>(R.id.rv_menu).apply { measure(0, 0); layout(0, 0, 1000, 3000) }
        // Drains the intents the home started during setup, so next() sees only the one from the
        // tap.
        while (app.nextStartedActivity != null) Unit
        tap(menu.findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /** Picks a child in the two-level picker: [parent] on the left, then [child] on the right. */
    private fun pick(picker: IndustryDialog, parent: Int, child: Int) {
        // The right list shows the children of the tapped left row, so the parent must be tapped
        // first.
        tap(rowOf(picker.dialog!!.findViewById(R.id.rv_left), parent))
        tap(rowOf(picker.dialog!!.findViewById(R.id.rv_right), child))
    }

    @Test
    fun myPageOpensEachMyScreenAndNeedsALogin() {
        // The login is cleared off the main thread, through offMain.
        offMain { User.clearLoginUser() }
        val out = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        // Without a login, MyActivity finishes at once and starts LoginActivity.
        assertTrue(out.isFinishing)
        assertEquals(LoginActivity::class.java.name, started())

        signIn(server, "13900000101")
        drawer(3)
        val my = next<MyActivity>()
        assertEquals("13900000101", text(my, R.id.tv_my_name))
        // Each entry maps to the screen its tap starts; started() pops one intent per tap, so each
        // check sees only its own tap.
        mapOf(
            R.id.tv_my_service to MyServiceActivity::class.java, R.id.tv_my_orders to MyOredersActivity::class.java,
            R.id.tv_my_edit_info to EditInfoActivity::class.java, R.id.tv_my_change_password to ResetPsdActivity::class.java,
            R.id.tv_my_contact_us to ContactUsActivity::class.java, R.id.tv_my_recharge_records to OrderRecordActivity::class.java,
        ).forEach { (id, screen) ->
            tap(my.findViewById(id))
            assertEquals(screen.name, started())
        }
    }

    /** The my page from the drawer, [entry] tapped; the list its dialog then shows, laid out. */
    private fun myList(entry: Int): RecyclerView {
        drawer(3)
        tap(next<MyActivity>().findViewById(entry))
        // The first child of the dialog's custom container, or null until the dialog shows or when
        // that child is not a RecyclerView.
        fun list() = ShadowAlertDialog.getLatestAlertDialog()?.findViewById<ViewGroup>(android.R.id.custom)?.getChildAt(0) as? RecyclerView
        waitUntil { list() != null }
        // Laid out at 1000 by 2000 so rowOf can find rows in it.
        return list()!!.apply { measure(0, 0); layout(0, 0, 1000, 2000) }
    }

    /** What the stand-in answers to [path] for a bearer of [token], as the app's API layer would ask it. */
    private fun answer(path: String, token: String): JSONObject {
        // A plain HttpURLConnection under api/app/, outside the app's API layer, so the request
        // carries only the token passed in.
        val c = URL(server.baseUrl() + "api/app/" + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        return JSONObject(c.inputStream.reader().readText())
    }

    @Test
    fun myDevicesListsTheBoundDevices() = runBlocking {
        signIn(server, "13900000111")
        // Two devices are registered before the list opens; the model strings, trailing slash
        // included, are exactly what the rows must show.
        api.registerDevice(mapOf("os_type" to 1, "imei" to "imei-a", "device_model" to "Pixel 7/"))
        api.registerDevice(mapOf("os_type" to 3, "imei" to "imei-b", "device_model" to "iPhone 15/"))
        val rv = myList(R.id.tv_my_devices)
        // Rows appear in registration order.
        assertEquals(listOf("Pixel 7/", "iPhone 15/"), (0..1).map { text(rowOf(rv, it), R.id.device_item_type) })
    }

    @Test
    fun invitationRecordsListTheUsersWhoSignedUpWithTheInviteCode() = runBlocking {
        signIn(server, "13900000112")
        // The invite code is read straight from the server with the signed-in token.
        val invite = answer("users/invite-info", User.loginToken).getJSONObject("data").getString("invite_code")
        listOf("13900000113", "13900000114").forEach { register(server, it, invite) }
        val rv = myList(R.id.tv_my_invitation_records)
        assertEquals(listOf("13900000113", "13900000114"), (0..1).map { text(rowOf(rv, it), R.id.tv_mobile) })
        // The reward text on row 1 is "1440" followed by the invite_time_minute string.
        assertEquals("1440" + string(R.string.invite_time_minute), text(rowOf(rv, 1), R.id.tv_reward))
    }

    @Test
    fun logOutEndsTheSessionClearsTheUserAndTheHomeShowsLoggedOut() {
        signIn(server, "13900000115")
        // The token is kept before logout, so it can be sent again afterwards.
        val token = User.loginToken
        drawer(3)
        val my = next<MyActivity>()
        tap(my.findViewById(R.id.tv_my_logout))
        assertTrue(my.isFinishing)
        // The local session is cleared asynchronously, so the test waits for an empty token and
        // user id 0.
        waitUntil { User.loginToken.isEmpty() && User.getUser().id == 0 }
        // The home that drawer(3) built is the last entry in homes.
        val drawer = homes.last().get().findViewById<DrawerLayout>(R.id.drawerLayout)
        // Once logged out, the home locks its start drawer closed.
        waitUntil { drawer.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED }
        // Sent again after logout, the old token gets code 443 from the devices path.
        assertEquals(443, answer("devices", token).getInt("code"))
    }

    @Test
    fun myServiceShowsNothingThenTheBoughtPackageAndProlongs() = runBlocking {
        signIn(server, "13900000102")
        val empty = Robolectric.buildActivity(MyServiceActivity::class.java).setup().get()
        // Waits until no view with id vs_empty_none is found, then expects vs_empty to be present.
        waitUntil { empty.findViewById<View>(R.id.vs_empty_none) == null }
        assertNotNull(empty.findViewById<View>(R.id.vs_empty))

        // Coins from a paid recharge buy a package.
        server.markRechargePaid(api.createRecharge(mapOf("pay_type" to 1, "pay_package_id" to 21)).data!!.id!!)
        val order = api.createUserOrder(mapOf("app_packages" to listOf(11), "type" to 1)).data!!
        // Code 0 means the coin payment for the order went through.
        assertEquals(0, api.getOrderPayment(order.id!!).code)

        val service = Robolectric.buildActivity(MyServiceActivity::class.java).setup().get()
        // The package count shows 1 once the bought order has loaded.
        waitUntil { service.findViewById<TextView>(R.id.tv_num_package)?.text?.toString() == "1" }
        assertEquals("Basic pack", rowOf(service.findViewById(R.id.rv), 0).findViewById<TextView>(R.id.tv_name).text.toString())
        // The three buttons each start a screen, and each check pops that tap's intent.
        tap(service.findViewById(R.id.bind_package))
        assertEquals(MainActivity::class.java.name, started())
        tap(service.findViewById(R.id.bind_device))
        assertEquals(BuyDevicesActivity::class.java.name, started())
        tap(service.findViewById(R.id.prolong_time))
        val prolong = app.nextStartedActivity
        assertEquals(BuyAuthTimeActivity::class.java.name, prolong.component?.className)
        // The res_pack extra holds one entry, the single bought package.
        assertEquals(1, (prolong.getSerializableExtra("res_pack") as List<*>).size)
    }

    /** Edit info once its saved details have come back (the nickname is the last value it shows). */
    private fun editInfo(mobile: String): EditInfoActivity {
        // Sets a nickname through the API first; when the screen shows it, the saved details have
        // loaded, so later picks are not overwritten by that load.
        runBlocking { api.updateMemberInfo(mapOf("nickname" to "N$mobile")) }
        val edit = Robolectric.buildActivity(EditInfoActivity::class.java).setup().get()
        waitUntil { text(edit, R.id.tv_nick) == "N$mobile" }
        return edit
    }

    @Test
    fun editInfoSavesSexBirthdayAndAreaAndShowsThemOnTheNextOpen() {
        signIn(server, "13900000103")
        val edit = editInfo("13900000103")
        tap(edit.findViewById(R.id.cl_sex))
        // Child 1 of the dropdown sets the woman string.
        tap(dialogOf<DropDownDialog>(edit).requireView().findViewById<LinearLayout>(R.id.dd_items).getChildAt(1))
        assertEquals(string(R.string.woman), text(edit, R.id.tv_sex))
        tap(edit.findViewById(R.id.cl_birthday))
        // Confirms the picker's preset date, so the test only checks the format of the date.
        tap(dialogOf<BottomDialog>(edit).requireView().findViewById(R.id.tv_sure))
        val birthday = text(edit, R.id.tv_birthday)
        // The birthday is the assertion's message, so a failure shows the value that did not
        // match.
        assertTrue(birthday, birthday.matches(Regex("\\d{4}-\\d{1,2}-\\d{1,2}")))
        tap(edit.findViewById(R.id.cl_area))
        // Parent 0 and child 1 give the "Guangdong-Shenzhen" area shown next.
        pick(dialogOf(edit), 0, 1)
        assertEquals("Guangdong-Shenzhen", text(edit, R.id.tv_area))
        tap(edit.findViewById(R.id.tv_commit))
        waitUntil { edit.isFinishing }

        // A fresh screen loads the details from the server, so matching values prove they were
        // saved.
        val again = editInfo("13900000103")
        assertEquals("Guangdong-Shenzhen", text(again, R.id.tv_area))
        assertEquals(string(R.string.woman), text(again, R.id.tv_sex))
        assertEquals(birthday, text(again, R.id.tv_birthday))
    }

    @Test
    fun editInfoSendsOnlyTheFieldsThatHaveAValue() {
        // The server-side user id, used to pick this user's record out of everything the server
        // stored.
        val user = signIn(server, "13900000104").user!!.id
        val edit = editInfo("13900000104")
        tap(edit.findViewById(R.id.cl_sex))
        tap(dialogOf<DropDownDialog>(edit).requireView().findViewById<LinearLayout>(R.id.dd_items).getChildAt(0))
        tap(edit.findViewById(R.id.tv_commit))
        waitUntil { edit.isFinishing }
        // The last member-details record whose user_id is this user's.
        val sent = server.records("member-details").map { it.asJsonObject }.last { it["user_id"].asInt == user }
        // Only sex was given a value, so it is the only field sent, as the string "1".
        assertEquals("""{"sex":"1"}""", sent["data"].toString())
    }

    @Test
    fun upgradeNeedsTheFourFieldsInOrder() {
        signIn(server, "13900000105")
        val up = Robolectric.buildActivity(UpgradeEnterpriseActivity::class.java).setup().get()
        val commit = up.findViewById<View>(R.id.btn_commit_on_trial)
        // Each tap after filling one more field shows a different toast; the test stops at the
        // employee size field.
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
    fun upgradeFromTheSpeederPostsTheUserEventAndTheSuccessPageReturns() = runBlocking {
        signIn(server, "13900000106")
        // Collects the type of every UserInfoEvent posted while it is registered.
        val events = object {
            val seen = mutableListOf<String>()
            @Subscribe fun on(e: UserInfoEvent) { seen += e.type }
        }
        // The speeder screen as the home shows it; its upgrade icon opens the form.
        val main = home()
        val speeder = SpeederFragment()
        // Added to the content view and committed now, so its view exists for the tap below.
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, speeder).commitNow()
        // Drains the home's own intents, so next() sees the form started by the icon.
        while (app.nextStartedActivity != null) Unit
        tap(speeder.requireView().findViewById(R.id.iv_goto_update))
        val up = next<UpgradeEnterpriseActivity>()

        // Registered only after the form opens, so events from the home and sign-in are not
        // counted.
        EventBus.getDefault().register(events)
        up.findViewById<EditText>(R.id.tv_name_text).setText("Acme")
        up.findViewById<EditText>(R.id.tv_enterprise_text).setText("it@acme.example")
        tap(up.findViewById(R.id.tv_industry_text))
        pick(dialogOf(up), 0, 1)
        assertEquals("Internet-E-commerce", text(up, R.id.tv_industry_text))
        tap(up.findViewById(R.id.tv_size_text))
        val sizes = dialogOf<app.core.common.dialog.SizeSelectionDialog>(up).requireView().findViewById<LinearLayout>(R.id.dd_items)
        // The size options load asynchronously; the test waits for all three.
        waitUntil { sizes.childCount == 3 }
        tap(sizes.getChildAt(2))
        assertEquals("500+", text(up, R.id.tv_size_text))
        tap(up.findViewById(R.id.btn_commit_on_trial))
        // Peeks without consuming, so next() can still build the success screen from this intent.
        waitUntil { app.peekNextStartedActivity() != null }
        EventBus.getDefault().unregister(events)
        // Exactly one event, of type "updateuserinfoevent".
        assertEquals(listOf("updateuserinfoevent"), events.seen)
        // The server has recorded the application.
        assertEquals(true, api.getUserInfo("").data!!.applyStatus)

        val done = next<CommitSuccessActivity>()
        // Waits for the image to load into iv_ke_fu.
        waitUntil { done.findViewById<ImageView>(R.id.iv_ke_fu).drawable != null }
        tap(done.findViewById(R.id.btn_back_personal))
        // The back button closes both the success screen and the form.
        assertTrue(done.isFinishing && up.isFinishing)
    }

    @Test
    fun contactUsShowsTheServiceQrCode() {
        // No sign-in is needed; the test only waits for the QR image to load.
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        waitUntil { contact.findViewById<ImageView>(R.id.iv_wx_code).drawable != null }
    }

    @Test
    fun uploadAppFromTheDrawerSendsTheSuggestionAndConfirms() {
        signIn(server, "13900000107")
        drawer(7)
        val upload = next<UpLoadAppActivity>()
        // An empty submit is refused with a toast and sends nothing.
        tap(upload.findViewById(R.id.tv_upload_submit))
        assertEquals(string(R.string.upload_app_empty), toastText())
        upload.findViewById<EditText>(R.id.et_upload_app).setText("Some Game")
        tap(upload.findViewById(R.id.tv_upload_submit))
        waitUntil { upload.isFinishing }
        assertEquals(string(R.string.upload_app_done), toastText())
        // The server's feedback records contain the submitted name.
        assertTrue(server.records("feedbacks").toString().contains("Some Game"))
    }

    @Test
    fun aboutFromTheDrawerShowsTheAppNameAndVersion() {
        drawer(6)
        val about = next<CommonAboutActivity>()
        // A local app, the real application, hides the class's shadow property of the same name.
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.applicationInfo.loadLabel(app.packageManager).toString(), text(about, R.id.tv_about_name))
        // versionName can be null, and orEmpty turns that into an empty string.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
        assertEquals(app.getString(R.string.about_version, version), text(about, R.id.tv_about_version))
    }

    /** The home screen of a user whose guide is not finished: it pushes the job picker itself. */
    private fun onboarding(mobile: String): MainActivity {
        signIn(server, mobile)
        val main = home()
        // A new user's home pushes CollectJobFragment by itself; the wait makes sure it is there
        // before the steps begin.
        waitUntil { main.supportFragmentManager.fragments.any { it is CollectJobFragment } }
        return main
    }

    private inline fun <reified T : androidx.fragment.app.Fragment> shown(main: MainActivity): View {
        // Waits until a visible fragment of type T exists; single() fails when there are two of
        // that type.
        waitUntil { main.supportFragmentManager.fragments.any { it is T && it.isVisible } }
        return main.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()
    }

    @Test
    fun onboardingSavesJobAndInterestsAddsAnAppAndEndsAtHome() = runBlocking {
        val main = onboarding("13900000108")
        val job = shown<CollectJobFragment>(main)
        // Next without a pick shows the job hint and stays on the step.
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
        // Waits until the server's app list for the user includes app 101.
        waitUntil { runBlocking { api.getUserApps().data!!.any { it.id == 101 } } }
        tap(apps.findViewById(R.id.bt_next))
        // Finishing the guide pops every step, leaving the back stack empty while the home stays
        // open.
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        // The server now reports the guide as finished.
        assertEquals(true, api.getUserInfo("").data!!.isGuildFinished)
        assertFalse(main.isFinishing)

        // The next start shows the user (the same answer decides the onboarding) and no job picker.
        val again = home()
        // The masked mobile shows once the user info has loaded.
        waitUntil { text(again, R.id.tv_phone) == "139****0108" }
        assertFalse(again.supportFragmentManager.fragments.any { it is CollectJobFragment })
    }

    @Test
    fun onboardingStepsGoJobThenInterestsThenAppsAndBackKeepsThePicks() {
        val main = onboarding("13900000109")
        val job = shown<CollectJobFragment>(main)
        tap(rowOf(job.findViewById(R.id.rv_job), 0))
        tap(job.findViewById(R.id.bt_next))
        val interests = shown<CollectInterestFragment>(main)
        // While the interests step shows, the job step is hidden but still in the fragment
        // manager.
        assertFalse(main.supportFragmentManager.fragments.filterIsInstance<CollectJobFragment>().single().isVisible)
        tap(interests.findViewById(R.id.tv_back))
        shown<CollectJobFragment>(main)
        // The job view kept from before still works after going back, and its pick still stands.
        tap(job.findViewById(R.id.bt_next))

        val again = shown<CollectInterestFragment>(main)
        tap(rowOf(again.findViewById(R.id.rv_interest), 1))
        tap(again.findViewById(R.id.bt_next))
        val apps = shown<RecommendAppsFragment>(main)
        tap(apps.findViewById(R.id.tv_back))
        val back = shown<CollectInterestFragment>(main)
        // Back from the apps step shows the interests again with row 1 still checked.
        waitUntil { rowOf(back.findViewById(R.id.rv_interest), 1).findViewById<View>(R.id.iv_interest_check).visibility == View.VISIBLE }
    }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() { server = startBackend() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
