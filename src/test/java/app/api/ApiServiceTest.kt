/*
 * Runs ApiService calls against a BackendServer that starts once for the class on a free port. Its
 * base URL reaches RetrofitClient through a system property that is set before any test runs and
 * cleared after all of them. Each test registers its own mobile through register, which asks for a
 * mobile code and reads it back from the server, so each login check meets a known account and no
 * test depends on another.
 */
package app.api

import app.net.RetrofitClient
import backend.BackendServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The API layer against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    /**
     * Made for each test instance, and JUnit creates instances only after start() has run.
     */
    private val api = ApiService.getInstance()

    private fun register(mobile: String, password: String) = runBlocking {
        api.getMobileCode(mapOf("mobile" to mobile, "country_code" to "86"))
        // server.lastCode reads the code that the getMobileCode call just before made the server
        // issue for this mobile.
        api.register(mapOf("type" to 1, "mobile" to mobile, "password" to password, "mobile_code" to server.lastCode(mobile)))
    }

    @Test
    fun loginAfterRegisterReturnsToken() = runBlocking {
        register("13800000001", "secret")
        val result = api.login(mapOf("type" to 1, "mobile" to "13800000001", "password" to "secret"))
        assertEquals(0, result.code)
        assertFalse(result.data?.token.isNullOrEmpty())
    }

    @Test
    fun wrongPasswordGivesServerCode() = runBlocking {
        register("13800000002", "secret")
        val result = api.login(mapOf("type" to 1, "mobile" to "13800000002", "password" to "wrong"))
        // A wrong password does not throw: code 10001 and its message come back inside the result.
        assertEquals(10001, result.code)
        assertEquals("wrong account or password", result.message)
    }

    @Test
    fun apiErrorCodeReachesCallerAsApiException() = runBlocking {
        try {
            // An empty id gets server code 443, and the API layer raises it as an ApiException
            // that carries that code.
            api.getUserInfo("")
            fail("no ApiException")
        } catch (e: ApiException) {
            assertEquals(443, e.code)
        }
    }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() {
            // Port 0 lets the system choose a free port, and baseUrl() reports it.
            server = BackendServer.start(0)
            System.setProperty(RetrofitClient.BACKEND_PROPERTY, server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.stop()
            System.clearProperty(RetrofitClient.BACKEND_PROPERTY)
        }
    }
}
