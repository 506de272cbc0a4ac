/*
 * Starts the BackendServer and prepares accounts on it through the app's own ApiService. register
 * asks the server for an SMS code and registers with the code it recorded; signIn also logs in and
 * stores the token and user as the login screen does. Store writes go through offMain, which runs
 * them on a worker thread while the test thread keeps the main looper turning.
 */
package testsupport

import app.api.ApiService
import app.net.RetrofitClient
import app.util.Crypto
import backend.BackendServer
import com.talradex.quickback.model.LoginBean
import com.talradex.quickback.model.User
import kotlinx.coroutines.runBlocking

// The back-end stand-in and the signed-in user that the job tests share.

/** Starts the stand-in on a free loopback port and points the app at it. */
fun startBackend(): BackendServer =
    BackendServer.start(0).also { System.setProperty(RetrofitClient.BACKEND_PROPERTY, it.baseUrl()) }

/** A new phone account (password "pw") registered with its SMS code, with [inviteCode] if one is given. */
fun register(server: BackendServer, mobile: String, inviteCode: String? = null) = runBlocking {
    val api = ApiService.getInstance()
    // Makes the server record a code for this number; the answer itself is ignored.
    api.getMobileCode(mapOf("mobile" to mobile, "type" to "1", "country_code" to "+86"))
    api.register(mapOf("type" to 1, "country_code" to "+86", "mobile" to mobile, "password" to Crypto.encrypt("pw"),
        "mobile_code" to server.lastCode(mobile), "invite_code" to inviteCode))
}

/** A new phone account (password "pw"), signed in the way the login screen stores it. */
fun signIn(server: BackendServer, mobile: String): LoginBean = offMain {
    val api = ApiService.getInstance()
    register(server, mobile)
    // !! throws at once if the login answer has no data, token or user.
    val login = api.login(mapOf("type" to 1, "mobile" to mobile, "password" to Crypto.encrypt("pw"))).data!!
    User.setLoginToken(login.token!!)
    User.setUser(login.user!!)
    login
}

/**
 * Runs [block] (it writes the app's store) on another thread while the main looper runs. An edit that a screen
 * began on the main dispatcher makes its change there, and the store takes edits in turn: a test that blocked
 * the main thread on its own edit would wait for that one forever.
 */
fun <T> offMain(block: suspend () -> T): T {
    var result: Result<T>? = null
    // Exceptions are caught into result on the worker and rethrown here by getOrThrow, so they
    // fail the test on its own thread.
    val worker = kotlin.concurrent.thread { result = runCatching { runBlocking { block() } } }
    // waitUntil runs the main looper while waiting, so edits that a screen began there can finish
    // first.
    waitUntil { !worker.isAlive }
    return result!!.getOrThrow()
}

/**
 * For an @After of classes that start MainActivity: runs the main looper until the app's pending user-store edit
 * is done (one left half-run by a finished test leaves the store unanswered for the next test).
 */
fun settleUserStore() = offMain { User.setOrgId(User.getOrgId()) }
