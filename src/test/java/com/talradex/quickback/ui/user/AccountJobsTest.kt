/*
 * Drives the account screens under Robolectric as a user would, against one BackendServer that the
 * whole class shares. It covers login, WeChat sign-in, registration, password reset and change,
 * log-off, language, messages and the forced sign-out. Each test starts signed out. Screens open
 * through open(), which records their controllers so closeScreens can destroy them and
 * settleUserStore can finish any user-store edit they left. next() takes each started intent from
 * the shadow application's queue, asserts the expected screen and builds it from that intent. The
 * tests also call the server directly through ApiService to check results, and offline() points
 * the app at an address where nothing listens so its requests fail.
 */
package com.talradex.quickback.ui.user

import testsupport.offMain
import testsupport.string
import testsupport.settleUserStore
import testsupport.signIn
import testsupport.startBackend
import testsupport.tap
import testsupport.toastText
import testsupport.waitUntil
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiService
import app.common.lib.ui.login.AccountLoginFragment
import app.common.lib.ui.login.PhoneLoginFragment
import app.lib.core.ui.industry.PrimaryRegisterFragment
import app.lib.core.ui.industry.SecondaryRegisterFragment
import app.net.RetrofitClient
import app.util.Crypto
import app.util.DeviceIdProvider
import app.util.LanguageSettings
import backend.BackendServer
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.talradex.quickback.R
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogout
import com.talradex.quickback.ui.countrycode.ChooseCountryCodeActivity
import com.talradex.quickback.ui.language.LanguageActivity
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.message.MessageDetailActivity
import com.talradex.quickback.ui.message.MessageNotificationActivity
import com.talradex.quickback.ui.my.MyActivity
import com.talradex.quickback.ui.register.NewRegisterActivity
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The account jobs from the main screen, through their screens, against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Used to check the server's answers, such as login codes and unread counts, apart from the
     * screens.
     */
    private val api = ApiService.getInstance()
    /**
     * A getter, so each use asks for the shadow of the current application.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Every controller opened in a test, in opening order, so closeScreens can tear them down
     * newest first.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun signedOut() {
        offMain { User.clearLoginUser() }
        LoginActivity.setLoginActive(false)
    }

    /** Closes the screens (their scopes stop) and lets the user store finish what they asked. */
    @After
    fun closeScreens() {
        // runCatching ignores a throw from any one controller, for example a screen the test
        // already finished, so the rest still close.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        settleUserStore()
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /**
     * Logs in directly with type 1 and the encrypted password and returns only the answer's code.
     * The tests take 0 as accepted and expect 10001 for a password that no longer works.
     */
    private fun code(mobile: String, password: String) =
        runBlocking { api.login(mapOf("type" to 1, "mobile" to mobile, "password" to Crypto.encrypt(password))).code }

    /** Runs [block] with the app's requests sent to a stand-in that has stopped (they fail to connect). */
    private fun offline(block: () -> Unit) {
        // A server started on a free port and stopped at once leaves a base URL with nothing
        // listening. The finally restores the class's shared server even when block throws.
        System.setProperty(RetrofitClient.BACKEND_PROPERTY, BackendServer.start(0).apply { stop() }.baseUrl())
        try { block() } finally { System.setProperty(RetrofitClient.BACKEND_PROPERTY, server.baseUrl()) }
    }

    /**
     * Counts messages with is_read 0 on page 1 of up to 50 items, enough for all the messages the
     * messages test sends.
     */
    private fun unread() = runBlocking { api.getMessages(1, 50).data!!.items.count { it.is_read == 0 } }

    /**
     * idle() runs the main-looper work the home screen posted while starting, before the test taps
     * anything.
     */
    private fun main(): MainActivity = open(MainActivity::class.java)
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /** Opens the screen the app started last, as the system would. */
    private inline fun <reified T : Activity> next(): T {
        // nextStartedActivity removes the intent from the queue. The assert makes a wrong screen
        // fail here, and passing the intent on keeps its extras for the new screen.
        val intent = app.nextStartedActivity
        assertEquals(T::class.java.name, intent?.component?.className)
        return open(T::class.java, intent)
    }

    /** Taps entry [position] of the home drawer's menu. */
    private fun menu(main: MainActivity, position: Int) {
        // RecyclerView creates row views only in a layout pass, which nothing here triggers on its
        // own. measure(0, 0) gives unspecified specs, and the 1000 by 3000 layout creates holders
        // for the rows that fit. A row beyond that height gives null, and the !! throws.
        val rv = main.findViewById<RecyclerView>(R.id.rv_menu).apply { measure(0, 0); layout(0, 0, 1000, 3000) }
        tap(rv.findViewHolderForAdapterPosition(position)!!.itemView)
    }

    private fun row(rv: RecyclerView, position: Int): View {
        // 5000 tall so that deeper rows get holders too, such as row 10 of the message list.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 5000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * single() throws unless exactly one fragment of T is attached, and requireView() throws if it
     * has no view yet. The tab's fragment must therefore exist once setup() returns.
     */
    private inline fun <reified T : Fragment> tab(a: FragmentActivity): View =
        a.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The login screen as a signed-out user reaches it from home (the drawer's phone line). */
    private fun loginFromHome(): LoginActivity {
        tap(main().findViewById(R.id.tv_phone))
        return next()
    }

    @Test
    fun loginNeedsTheAgreementShowsTheRefusalAndLogsIn() {
        // Registers and signs in, then clears only the local sign-in. The server knows the number
        // and the password "pw" while the app starts signed out.
        signIn(server, "13900000001")
        offMain { User.clearLoginUser() }
        val login = loginFromHome()
        val account = tab<AccountLoginFragment>(login)
        account.type(R.id.et_account, "13900000001")
        account.type(R.id.et_password, "wrong-pw")
        tap(account.findViewById(R.id.btn_login))
        // No wait is needed: the agreement toast is already shown when tap returns.
        assertEquals(string(R.string.login_confirm_protocol), toastText())

        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        tap(account.findViewById(R.id.btn_login))
        // With the box checked, the wrong password reaches the server, whose refusal text comes
        // back as the toast.
        waitUntil { toastText() == "wrong account or password" }

        // The phone tab is another fragment of the same screen, so the agreement box stays
        // checked.
        val phone = tab<PhoneLoginFragment>(login)
        phone.type(R.id.et_phone, "13900000001")
        phone.type(R.id.et_password, "pw")
        tap(phone.findViewById(R.id.btn_login))
        waitUntil { login.isFinishing }
        // A successful login leaves both a token and an org id stored.
        assertTrue(User.loginToken.isNotEmpty())
        assertTrue(User.getOrgId().isNotEmpty())
    }

    @Test
    fun weChatSignInLogsInAndTheSameDeviceGetsTheSameAccount() {
        // Each call opens a fresh home and login screen and returns the home screen, whose drawer
        // shows the signed-in name.
        fun signInByWeChat(): MainActivity {
            val home = main()
            tap(home.findViewById(R.id.tv_phone))
            val login = next<LoginActivity>()
            login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
            tap(login.findViewById(R.id.iv_wx_chat))
            waitUntil { login.isFinishing && User.loginToken.isNotEmpty() }
            return home
        }
        val home = signInByWeChat()
        // The drawer's phone line shows a name beginning with wx_ after this sign-in.
        waitUntil { home.findViewById<TextView>(R.id.tv_phone).text.startsWith("wx_") && User.getUser().id != 0 }
        val account = User.getUser().id
        val shown = home.findViewById<TextView>(R.id.tv_phone).text.toString()

        offMain { User.clearLoginUser() }
        val again = signInByWeChat()
        waitUntil { again.findViewById<TextView>(R.id.tv_phone).text.toString() == shown && User.getUser().id != 0 }
        // The second sign-in, after only local data was cleared, must give the same user id and
        // shown name as the first.
        assertEquals(account, User.getUser().id)
    }

    @Test
    fun registerByPhoneAndByMailThenTheLinksLeadBackToLogin() {
        tap(loginFromHome().findViewById(R.id.bt_register))
        // Peeked rather than taken, so next() below still finds the intent and it can be reused to
        // reopen the register screen twice.
        val toRegister = app.peekNextStartedActivity()
        val reg = next<NewRegisterActivity>()
        val tabs = reg.findViewById<TabLayout>(R.id.tab)
        // The first tab is titled G33 and holds the phone form; the second is titled G23 and holds
        // the mail form.
        assertEquals(listOf(string(R.string.G33), string(R.string.G23)), (0..1).map { tabs.getTabAt(it)!!.text.toString() })

        val phone = tab<PrimaryRegisterFragment>(reg)
        phone.type(R.id.et_phone, "13900000011")
        tap(phone.findViewById(R.id.tv_get_code))
        waitUntil { toastText() == string(R.string.sms_code_send) }
        // lastCode is the code the server sent to that number. It is read only after the sent
        // toast, so it already exists.
        phone.type(R.id.et_code, server.lastCode("13900000011"))
        phone.type(R.id.et_password, "pw1")
        tap(phone.findViewById(R.id.btn_register))
        waitUntil { reg.isFinishing }
        assertTrue(User.loginToken.isNotEmpty())

        offMain { User.clearLoginUser() }
        // The same intent reopens registration while signed out; this time the mail tab's fragment
        // is used.
        val again = open(NewRegisterActivity::class.java, toRegister)
        val mail = tab<SecondaryRegisterFragment>(again)
        mail.type(R.id.et_email, "new@mail.example")
        tap(mail.findViewById(R.id.tv_get_code))
        waitUntil { toastText() == string(R.string.email_code_send) }
        mail.type(R.id.et_code, server.lastCode("new@mail.example"))
        mail.type(R.id.et_password, "pw2")
        tap(mail.findViewById(R.id.btn_register))
        waitUntil { again.isFinishing }
        assertTrue(User.loginToken.isNotEmpty())

        // A third copy of the screen only checks that tv_back starts LoginActivity.
        val third = open(NewRegisterActivity::class.java, toRegister)
        tap(third.findViewById(R.id.tv_back))
        next<LoginActivity>()
    }

    @Test
    fun aFailedRegisterOrItsLoginResetsTheCodeCountdown() {
        // Opened without an intent, directly on its phone tab.
        val phone = tab<PrimaryRegisterFragment>(open(NewRegisterActivity::class.java))
        val getCode = phone.findViewById<TextView>(R.id.tv_get_code)
        // The button's text before any countdown, which the test expects back after each failure.
        val idle = getCode.text.toString()
        fun failing(mobile: String, fail: (View) -> Unit) {
            phone.type(R.id.et_phone, mobile)
            tap(getCode)
            waitUntil { toastText() == string(R.string.sms_code_send) }
            phone.type(R.id.et_code, server.lastCode(mobile))
            phone.type(R.id.et_password, "pw")
            fail(phone.findViewById(R.id.btn_register))
            // The countdown counts as reset when the button is enabled again and shows its first
            // text.
            waitUntil { getCode.isEnabled && getCode.text.toString() == idle }
        }
        // First case: the register request itself cannot connect, and the app shows this toast.
        failing("13900000012") { offline { tap(it); waitUntil { toastText() == "网络连接失败" } } }
        // The account is made; the login that follows it fails.
        failing("13900000013") {
            it.performClick()
            // Up to 501 tries, 20 ms apart, until a direct login with "pw" answers 0, which shows
            // the account exists. Only then are requests cut off, so the app's own login after
            // registering is the one to fail. If no try succeeds, the loop just ends and the wait
            // below decides.
            for (i in 0..500) if (code("13900000013", "pw") == 0) break else Thread.sleep(20)
            offline { waitUntil { toastText() == "网络连接失败" } }
        }
    }

    @Test
    fun forgottenPasswordPicksTheCountrySendsThePhoneAndResets() {
        signIn(server, "13900000021")
        offMain { User.clearLoginUser() }
        tap(tab<PhoneLoginFragment>(loginFromHome()).findViewById(R.id.tv_forget_password))
        val forget = next<ForgetPasswordActivity>()

        tap(forget.findViewById(R.id.tv_country_code))
        val toPicker = app.peekNextStartedActivity()
        val picker = next<ChooseCountryCodeActivity>()
        // Row 1 of the country list. Whatever country it is, the code it returns is read back from
        // the result below.
        tap(row(picker.findViewById(R.id.rv_country), 1))
        waitUntil { picker.isFinishing }
        // Robolectric does not pass results between activities. The picker's result is handed to
        // the forget screen with toPicker, the intent that started the picker.
        val picked = shadowOf(picker).resultIntent
        shadowOf(forget).receiveResult(toPicker, Activity.RESULT_OK, picked)
        // The field must show "+" and the returned code, e.g. 44 becomes "+44".
        assertEquals("+${picked.getIntExtra("country_code", 0)}", forget.findViewById<TextView>(R.id.tv_country_code).text.toString())

        forget.findViewById<EditText>(R.id.et_phone).setText("13900000021")
        tap(forget.findViewById(R.id.tv_get_phone_verify_code))
        // No toast is checked here; a code recorded by the server shows that the request arrived.
        waitUntil { server.lastCode("13900000021") != null }
        forget.findViewById<EditText>(R.id.et_phone_verify_code).setText(server.lastCode("13900000021"))
        forget.findViewById<EditText>(R.id.et_password).setText("new-pw")
        forget.findViewById<EditText>(R.id.et_password_confirm).setText("new-pw")
        tap(forget.findViewById(R.id.btn_reset_password))
        waitUntil { forget.isFinishing }
        // After the reset, the old password gives 10001 and the new one 0.
        assertEquals(10001, code("13900000021", "pw"))
        assertEquals(0, code("13900000021", "new-pw"))
    }

    @Test
    fun changePasswordBySmsLogsOutAndOpensLogin() {
        signIn(server, "13900000031")
        // Drawer entry 3 must start MyActivity; next() asserts it.
        menu(main(), 3)
        tap(next<MyActivity>().findViewById(R.id.tv_my_change_password))
        val reset = next<ResetPsdActivity>()
        tap(reset.findViewById(R.id.tv_get_phone_verify_code))
        waitUntil { toastText() == string(R.string.sms_code_send) }
        // "000" is a wrong code: the server's refusal comes back as a toast, and the screen stays
        // open.
        reset.findViewById<EditText>(R.id.et_phone_verify_code).setText("000")
        reset.findViewById<EditText>(R.id.et_password).setText("pw2")
        reset.findViewById<EditText>(R.id.et_password_confirm).setText("pw2")
        tap(reset.findViewById(R.id.btn_reset_password))
        waitUntil { toastText() == "verification code is wrong" }
        assertFalse(reset.isFinishing)
        // With the real code, the same form succeeds and the screen finishes.
        reset.findViewById<EditText>(R.id.et_phone_verify_code).setText(server.lastCode("13900000031"))
        tap(reset.findViewById(R.id.btn_reset_password))
        waitUntil { reset.isFinishing }
        assertEquals("", User.loginToken)
        // generateSequence drains the started-activity queue until it gives null. Both
        // MainActivity and LoginActivity must be among the intents, in any order.
        val started = generateSequence { app.nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.containsAll(listOf(MainActivity::class.java.name, LoginActivity::class.java.name)))
        assertEquals(10001, code("13900000031", "pw"))
        assertEquals(0, code("13900000031", "pw2"))
    }

    @Test
    fun codeCountdownIsResetWhenTheRequestFails() {
        // A phone user without a number: the SMS request cannot be built and fails.
        offMain { User.setUser(User(username = "nobody", type = 1, mobile = null)) }
        // Opened directly, with the numberless phone user stored above.
        val activity = open(ResetPsdActivity::class.java)
        val button = activity.findViewById<TextView>(R.id.tv_get_phone_verify_code)
        val idle = button.text.toString()
        button.performClick()
        // The failure is reported (a toast), and the countdown stops: time passes, the text stays.
        waitUntil { toastText() != null }
        // Three seconds of looper clock: a countdown still running would have disabled the button
        // or changed its text by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(button.isEnabled)
        assertEquals(idle, button.text.toString())
    }

    @Test
    fun logOffGoesReasonThenCodeThenDeregister() {
        signIn(server, "13900000002")
        // Drawer entry 8 must start the first log-off step.
        menu(main(), 8)
        val one = next<LogOffActivityOne>()
        one.findViewById<EditText>(R.id.et_logoff_reason).setText("moving on")
        tap(one.findViewById(R.id.btn_logoff_next))
        // Without the protocol checked, Next shows this toast and starts nothing.
        assertEquals(string(R.string.logoff_confirm_hint), toastText())
        assertNull(app.nextStartedActivity)
        tap(one.findViewById<CheckedTextView>(R.id.ctv_logoff_protocol))
        tap(one.findViewById(R.id.btn_logoff_next))

        val two = next<LogOffActivityTwo>()
        // Opening the second step sends the code by itself; no tap is needed for the success
        // toast.
        waitUntil { toastText() == string(R.string.logoff_send_success) }
        two.findViewById<EditText>(R.id.edit_code).setText(server.lastCode("13900000002"))
        tap(two.findViewById(R.id.btn_logoff_quit))
        // Peeked so that next() still opens step three. The reason typed in step one must reach it
        // through step two.
        val toThree: Intent = app.peekNextStartedActivity()
        assertEquals("moving on", toThree.getStringExtra("reason"))

        val three = next<LogOffActivityThree>()
        tap(three.findViewById(R.id.btn_logoff_confirm))
        waitUntil { three.isFinishing }
        assertEquals("", User.loginToken)
        // Once deregistered, the account's password gives 10001 instead of 0.
        assertEquals(10001, code("13900000002", "pw"))
    }

    @Test
    fun languageChoiceRestartsMainAndTheBuiltTextsFollowIt() {
        // Chooses a language row from the drawer's entry 9 and returns the agreement text of a
        // login screen built afterwards.
        fun pick(row: Int): String {
            menu(main(), 9)
            tap(row(next<LanguageActivity>().findViewById(R.id.rv_language), row))
            val restart = app.nextStartedActivity
            assertEquals(MainActivity::class.java.name, restart.component?.className)
            // Exactly these two flags: MainActivity starts in a new task and the old task is
            // cleared.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
            val restarted = open(MainActivity::class.java, restart)
            // The restarted screen must use the locale that LanguageSettings now reports.
            assertEquals(LanguageSettings.getLocale().language, restarted.resources.configuration.locales[0].language)
            return open(LoginActivity::class.java)
                .findViewById<TextView>(R.id.tv_user_agreement).text.toString()
        }
        // Row 0 gives Chinese text and "zh"; row 1 gives English text and "en".
        assertTrue(pick(0).startsWith("已阅读并同意"))
        assertEquals("zh", LanguageSettings.getLocale().language)
        assertTrue(pick(1).startsWith("Please read and agree"))
        assertEquals("en", LanguageSettings.getLocale().language)
    }

    @Test
    fun messagesPageOpenMarkReadAndClearTheHomeCount() {
        signIn(server, "13900000061")
        // Ten type-1 notices without a link, then one type-2 message with a link, sent last so it
        // lists first.
        repeat(10) { server.sendMessage("13900000061", 1, "Notice $it", "text $it", "") }
        server.sendMessage("13900000061", 2, "Offer", "see the page", "https://service.example/offer")
        val home = main()
        val remind = home.findViewById<ImageView>(R.id.iv_remind)
        // createdFromResId names the resource the icon's drawable came from; it becomes remind_on
        // once home has seen unread messages.
        waitUntil { remind.drawable?.let { shadowOf(it).createdFromResId } == R.mipmap.remind_on }
        tap(remind)
        val toMessages = app.peekNextStartedActivity()
        val list = next<MessageNotificationActivity>()
        // next() has just added the list screen's controller, so last() is that screen, kept for
        // the lifecycle steps below.
        val listScreen = opened.last()
        val rv = list.findViewById<RecyclerView>(R.id.rv_message)
        // The first page fills with ten rows.
        waitUntil { rv.adapter!!.itemCount == 10 }
        // A failed load of the second page loads that page the next time.
        val srl = list.findViewById<SmartRefreshLayout>(R.id.srl)
        offline {
            // autoLoadMore returns true when it starts a load. Offline, that page request fails,
            // and the two seconds of clock let the load run.
            assertTrue(srl.autoLoadMore())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            waitUntil { toastText() == "网络连接失败" }
        }
        // Back online, three more seconds let the failed load end before the next load is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(srl.autoLoadMore())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Twelve rows means that the failed second page was asked for again, not skipped.
        waitUntil { rv.adapter!!.itemCount == 12 }

        // Newest first: the link (type 2) opens its page, the notice (type 1) its detail.
        tap(row(rv, 0))
        // Row 0 is the link message: tapping it starts an intent whose data is its link.
        assertEquals("https://service.example/offer", app.nextStartedActivity.dataString)
        // Newest first, rows 1 to 10 are Notice 9 down to Notice 0. Row 10 is Notice 0, whose
        // detail must show "text 0".
        tap(row(rv, 10))
        val detail = next<MessageDetailActivity>()
        waitUntil { detail.findViewById<TextView>(R.id.tv_message_content).text.toString() == "text 0" }
        // The server's unread count must fall to 10 after the two rows were opened.
        waitUntil { unread() == 10 }

        tap(list.findViewById(R.id.title_bar_right_text))
        // After all are marked read, nothing is unread and the list reloads to its first ten rows.
        waitUntil { unread() == 0 && rv.adapter!!.itemCount == 10 }
        // Coming back to the refreshed list: the opened row's old place (10) is no longer in it.
        listScreen.pause().stop().restart().resume()
        // The list is finished and its result code delivered to home by hand, with the intent that
        // opened it. Home must then switch its icon to remind_off.
        list.finish()
        shadowOf(home).receiveResult(toMessages, shadowOf(list).resultCode, null)
        waitUntil { remind.drawable?.let { shadowOf(it).createdFromResId } == R.mipmap.remind_off }
    }

    @Test
    fun code443SignsOutOnceAndOpensLogin() {
        signIn(server, "13900000081")
        // The session ends on the server (signed out elsewhere); home's next requests answer 443.
        runBlocking { api.logout(DeviceIdProvider.getDeviceId()) }
        // An anonymous subscriber. EventBus finds its @Subscribe method by reflection and counts
        // every UserEventLogout posted while it is registered.
        val logouts = object {
            var count = 0
            @Subscribe fun on(e: UserEventLogout) { count++ }
        }
        EventBus.getDefault().register(logouts)
        main()
        // Waits until some screen was started and the stored token is empty.
        waitUntil { app.peekNextStartedActivity() != null && User.loginToken.isEmpty() }
        EventBus.getDefault().unregister(logouts)
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component?.className)
        // The queue must hold nothing else: a single login screen even if several of home's
        // requests answer 443.
        assertNull(app.nextStartedActivity)
        // One logout event only.
        assertEquals(1, logouts.count)
    }

    companion object {
        /**
         * One server for the whole class; offline() sets the app back to it after each cut-off.
         */
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() {
            // startBackend also points the app at the new server.
            server = startBackend()
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
