/*
 * Drives BaseExt.onError with API exceptions, HTTP errors and a network failure, and checks what
 * each one leaves behind: a toast, a started LoginActivity, a posted UserEventLogout or Bugly user
 * data. The test object subscribes itself to EventBus around every test and counts logouts. setUp
 * marks login as inactive so that each test's first 443 can open the login screen. Assertions idle
 * the main looper first, because the handling posts work to it.
 */
package app.base

import testsupport.toastText
import android.os.Looper
import android.widget.TextView
import app.api.ApiException
import app.util.ActivityStack
import app.net.RetrofitClient
import com.sun.net.httpserver.HttpServer
import com.talradex.quickback.R
import com.talradex.quickback.model.UserEventLogout
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.my.CommonAboutActivity
import com.tencent.bugly.crashreport.CrashReport
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import testsupport.waitUntil
import java.net.ConnectException
import java.net.InetSocketAddress

/** The shared handling of API errors (BaseExt.onError). */
@RunWith(RobolectricTestRunner::class)
class BaseExtTest {
    /**
     * Filled by onLogout as events are posted; tests count the entries to check that each handled
     * 443 posts exactly one logout.
     */
    private val logouts = mutableListOf<UserEventLogout>()

    @Subscribe
    fun onLogout(event: UserEventLogout) {
        logouts.add(event)
    }

    @Before
    fun setUp() {
        EventBus.getDefault().register(this)
        // Each test starts with login marked inactive, so the first 443 of the test may open the
        // login screen.
        LoginActivity.setLoginActive(false)
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    @Test
    fun code443LogsOutOnceAndOpensLogin() {
        // An activity on the stack lets the 443 handling open login and post the logout.
        Robolectric.buildActivity(CommonAboutActivity::class.java).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        onError(ApiException(443, "token invalid"))
        onError(ApiException(443, "token invalid"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component?.className)
        // The second 443 started no further activity and posted no second logout.
        assertNull(app.nextStartedActivity)
        assertEquals(1, logouts.size)
    }

    @Test
    fun code443WithNoActivityOpenOnlyClearsTheUserAndALaterOneOpensLogin() {
        // Empties ActivityStack by removing the top activity until topActivity() gives null.
        while (true) ActivityStack.remove(ActivityStack.topActivity() ?: break)
        onError(ApiException(443, "token invalid"))
        shadowOf(Looper.getMainLooper()).idle()
        // With no activity open, the 443 posted no logout, yet it left the next 443 free to open
        // login.
        assertEquals(0, logouts.size)
        Robolectric.buildActivity(CommonAboutActivity::class.java).setup()
        onError(ApiException(443, "token invalid"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
        assertEquals(1, logouts.size)
    }

    @Test
    fun errorBodiesThatAreNotJsonShowTheStatusLine() {
        fun error(code: Int, body: String) =
            HttpException(Response.error<Any>(code, body.toResponseBody("text/html".toMediaType())))
        // A non-JSON or empty body falls back to the HTTP status line.
        onError(error(500, "<html><body>Internal Server Error</body></html>"))
        assertTrue(toastText()!!.startsWith("HTTP 500"))
        onError(error(401, ""))
        assertTrue(toastText()!!.startsWith("HTTP 401"))
        // A 422 with an HTML body is read for field errors too; this call only needs to return
        // without throwing.
        onError(error(422, "<html></html>"))
    }

    @Test
    fun http422ShowsTheFirstFieldError() {
        // Only the first message of the first field is shown, here the email's, and the mobile
        // error is ignored.
        val body = """{"code":422,"data":{"fields":{"email":["has already been taken"],"mobile":["x"]}}}"""
            .toResponseBody("application/json".toMediaType())
        onError(HttpException(Response.error<Any>(422, body)))
        assertEquals("has already been taken", toastText())
    }

    @Test
    fun aNetworkFailureIsReportedWhenTheGatewayAnswersAnErrorPage() {
        // The location gateway the report asks first answers with an error page, not JSON.
        val page = "<html>502 Bad Gateway</html>".toByteArray()
        // A local HttpServer on a free port answers every path with 502 and an HTML page, in the
        // role of the gateway.
        val gateway = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(502, page.size.toLong()); ex.responseBody.use { it.write(page) } }
            start()
        }
        // The property points the report's requests at this server for this test only; finally
        // clears it and stops the server even when the wait times out.
        System.setProperty(RetrofitClient.BACKEND_PROPERTY, "http://127.0.0.1:${gateway.address.port}/")
        try {
            onError(ConnectException("connection refused"))
            // The report finishes off the calling thread, so the test polls until Bugly's user
            // data holds the expected errorMsg.
            waitUntil { CrashReport.getUserData(RuntimeEnvironment.getApplication(), "errorMsg") == "网络连接失败" }
        } finally {
            System.clearProperty(RetrofitClient.BACKEND_PROPERTY)
            gateway.stop(0)
        }
    }

    @Test
    fun otherApiCodeShowsItsMessage() {
        // Any code other than 443 shows the exception's message as a toast.
        onError(ApiException(10002, "not enough coins"))
        assertEquals("not enough coins", toastText())
    }
}
