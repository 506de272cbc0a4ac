package com.talradex.quickback.ui.user

import testsupport.toastText
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import app.api.ApiService
import app.common.lib.ui.login.AccountLoginFragment
import app.net.RetrofitClient
import app.util.Crypto
import backend.BackendServer
import com.talradex.quickback.R
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.login.LoginActivity
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The account jobs through their screens, against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val api = ApiService.getInstance()
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun signedOut() = runBlocking { User.clearLoginUser() }

    /** Runs the main looper until [done] holds (the requests run on background threads). */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** A phone account made the way the register screen makes it (the password encrypted). */
    private fun register(mobile: String, password: String) = runBlocking {
        api.getMobileCode(mapOf("mobile" to mobile, "type" to "1", "country_code" to "+86"))
        api.register(mapOf("type" to 1, "country_code" to "+86", "mobile" to mobile, "password" to Crypto.encrypt(password), "mobile_code" to server.lastCode(mobile)))
    }

    private fun login(mobile: String, password: String) = runBlocking {
        api.login(mapOf("type" to 1, "mobile" to mobile, "password" to Crypto.encrypt(password)))
    }

    @Test
    fun loginNeedsTheAgreementShowsAWrongPasswordThenLogsIn() {
        register("13900000001", "right-pw")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val tab = activity.supportFragmentManager.fragments.filterIsInstance<AccountLoginFragment>().single().requireView()
        tab.findViewById<EditText>(R.id.et_account).setText("13900000001")
        tab.findViewById<EditText>(R.id.et_password).setText("wrong-pw")

        tab.findViewById<TextView>(R.id.btn_login).performClick()
        assertEquals(string(R.string.login_confirm_protocol), toastText())

        activity.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        tab.findViewById<TextView>(R.id.btn_login).performClick()
        waitUntil { toastText() == "wrong account or password" }
        assertFalse(activity.isFinishing)
        assertEquals("", User.loginToken)

        tab.findViewById<EditText>(R.id.et_password).setText("right-pw")
        tab.findViewById<TextView>(R.id.btn_login).performClick()
        waitUntil { activity.isFinishing }
        assertTrue(User.loginToken.isNotEmpty())
    }

    @Test
    fun codeCountdownIsResetWhenTheRequestFails() = runBlocking {
        // A phone user without a number: the SMS request cannot be built and fails.
        User.setUser(User(username = "nobody", type = 1, mobile = null))
        val activity = Robolectric.buildActivity(ResetPsdActivity::class.java).setup().get()
        val button = activity.findViewById<TextView>(R.id.tv_get_phone_verify_code)
        val idle = button.text.toString()
        button.performClick()
        // The failure is reported (a toast), and the countdown stops: time passes, the text stays.
        waitUntil { toastText() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(button.isEnabled)
        assertEquals(idle, button.text.toString())
    }

    @Test
    fun logOffGoesReasonThenCodeThenDeregister() = runBlocking {
        register("13900000002", "pw")
        val signedIn = login("13900000002", "pw")
        User.setLoginToken(signedIn.data!!.token!!)
        User.setUser(signedIn.data!!.user!!)

        val one = Robolectric.buildActivity(LogOffActivityOne::class.java).setup().get()
        one.findViewById<EditText>(R.id.et_logoff_reason).setText("moving on")
        one.findViewById<TextView>(R.id.btn_logoff_next).performClick()
        assertEquals(string(R.string.logoff_confirm_hint), toastText())
        assertNull(app.nextStartedActivity)
        one.findViewById<CheckedTextView>(R.id.ctv_logoff_protocol).performClick()
        one.findViewById<TextView>(R.id.btn_logoff_next).performClick()
        val toTwo = app.nextStartedActivity
        assertEquals(LogOffActivityTwo::class.java.name, toTwo.component?.className)

        val two = Robolectric.buildActivity(LogOffActivityTwo::class.java, toTwo).setup().get()
        waitUntil { toastText() == string(R.string.logoff_send_success) }
        two.findViewById<EditText>(R.id.edit_code).setText(server.lastCode("13900000002"))
        two.findViewById<TextView>(R.id.btn_logoff_quit).performClick()
        val toThree: Intent = app.nextStartedActivity
        assertEquals(LogOffActivityThree::class.java.name, toThree.component?.className)
        assertEquals("moving on", toThree.getStringExtra("reason"))

        val three = Robolectric.buildActivity(LogOffActivityThree::class.java, toThree).setup().get()
        three.findViewById<TextView>(R.id.btn_logoff_confirm).performClick()
        waitUntil { three.isFinishing }
        assertEquals("", User.loginToken)
        assertEquals(10001, login("13900000002", "pw").code)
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
