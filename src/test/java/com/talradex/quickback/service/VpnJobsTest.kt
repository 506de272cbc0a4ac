package com.talradex.quickback.service

import testsupport.toastText
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import app.api.ApiService
import app.net.RetrofitClient
import app.util.Crypto
import backend.BackendServer
import com.talradex.quickback.R
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.speeder.SpeederFragment
import com.talradex.quickback.util.LogCatNew
import cymetix.Cymetix
import cymetix.ShadowVpnServiceBuilder
import app.event.ToggleVpnEvent
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.ByteArrayInputStream
import java.io.Serializable
import java.time.Duration
import java.util.zip.ZipInputStream

/** The speed-up jobs (VPN service with the engine stand-in, speeder screen, probe, logs) against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val api = ApiService.getInstance()
    private val received = ArrayList<Intent>()
    private var service: ServiceController<SimpleVpnService>? = null
    private val chat = AppBean(id = 102, name = "Chat Box", area = "sg", feature_code = "com.example.chatbox", type = 1)
    private val arena = AppBean(id = 103, name = "Game Arena", area = "jp", feature_code = "com.example.arena", type = 1)

    @Before
    fun listen() {
        SpeederFragment.vpnRunning = false
        SpeederFragment.vpnStarting = false
        SpeederFragment.restFinished = false
        // Consent given (Robolectric's default answer is the consent screen).
        ShadowVpnService.setPrepareResult(null)
        val filter = IntentFilter()
        listOf("vpn_started", "vpn_stopped", "vpn_start_err", "vpn_traffic_update").forEach { filter.addAction("${app.packageName}.$it") }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.chatbox" })
    }

    @After
    fun stopEngine() {
        Cymetix.stop()
        idle()
        service?.destroy()
    }

    private fun actions(name: String) = received.filter { it.action == "${app.packageName}.$name" }

    /** Idles the main looper; a service that stopped itself is destroyed, as the system does. */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
    }

    private fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out; received " + received.map { it.action!!.substringAfterLast('.') + it.getIntExtra("code", 0) + it.getStringExtra("message") })
    }

    /** Delivers a start intent as the system does: to the running service, else to a new one. */
    private fun deliver(intent: Intent) {
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(SimpleVpnService::class.java, intent).create().startCommand(0, 1)
        idle()
    }

    /** A signed-in member (as the login screen leaves it) with a bound device; answers the device's auth code id. */
    private fun signIn(mobile: String, bindDevice: Boolean = true): String? = runBlocking {
        api.getMobileCode(mapOf("mobile" to mobile, "type" to "1", "country_code" to "+86"))
        api.register(mapOf("type" to 1, "country_code" to "+86", "mobile" to mobile, "password" to Crypto.encrypt("pw"), "mobile_code" to server.lastCode(mobile)))
        val login = api.login(mapOf("type" to 1, "mobile" to mobile, "password" to Crypto.encrypt("pw"))).data!!
        User.setLoginToken(login.token!!)
        val id = if (bindDevice) (api.registerDevice(mapOf("os_type" to 1, "imei" to "imei-$mobile")).data as Map<*, *>)["id"].toString() else null
        User.setUser(login.user!!.apply { authCodeId = id })
        id
    }

    /** The start intent with the extras the screens send. */
    private fun startIntent(apps: List<AppBean>, authCodeId: String?, global: Boolean = false) =
        Intent(app, SimpleVpnService::class.java)
            .putExtra("appx", ArrayList(apps) as Serializable)
            .putExtra("authCodeId", authCodeId)
            .putExtra("baseUrl", ApiService.baseUrl)
            .putExtra("dnsServer", ApiService.dnsHost)
            .putExtra("routeApi", ApiService.routeBoxUrl)
            .putExtra("token", User.loginToken)
            .putExtra("is_global", global)

    private fun stopVpn() {
        app.sendBroadcast(Intent("${app.packageName}.stop_vpn"))
        waitUntil { service == null }
    }

    @Test
    fun allowListHoldsTheChosenInstalledAppsOrAllButThisAppInGlobalMode() {
        val code = signIn("13700000002")
        deliver(startIntent(listOf(chat, arena), code))
        waitUntil { actions("vpn_started").size == 1 }
        assertEquals(listOf("com.example.chatbox"), ShadowVpnServiceBuilder.getAllowedApplications())
        stopVpn()
        deliver(startIntent(listOf(AppBean(id = 900)), code, global = true))
        waitUntil { actions("vpn_started").size == 2 }
        assertEquals(emptyList<String>(), ShadowVpnServiceBuilder.getAllowedApplications())
        assertEquals(listOf(app.packageName), ShadowVpnServiceBuilder.getDisallowedApplications())
    }

    @Test
    fun speederScreenStartsOnToggleAfterAnErrorShowsTheRunAndStops() {
        signIn("13700000004", bindDevice = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.nameSet.add("102")
        activity.appListFlow.value = listOf(chat, arena)
        val fragment = SpeederFragment()
        activity.supportFragmentManager.beginTransaction().add(R.id.data_container, fragment).commitNow()
        val view = fragment.requireView()
        val title = view.findViewById<TextView>(R.id.tv_title)

        // No consent yet: the consent screen opens; granted there but refused by the system, the start fails.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        EventBus.getDefault().post(ToggleVpnEvent())
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        deliver(shadowOf(app).nextStartedService)
        waitUntil { toastText() == "加速失败" }
        assertEquals(5, actions("vpn_start_err").single().getIntExtra("code", 0))

        ShadowVpnService.setPrepareResult(null)
        EventBus.getDefault().post(ToggleVpnEvent())
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(listOf(102), (started.getSerializableExtra("appx") as List<*>).map { (it as AppBean).id })
        deliver(started)
        waitUntil { toastText() == "加速成功" }
        assertTrue(SpeederFragment.vpnRunning)
        assertEquals(View.VISIBLE, view.findViewById<Chronometer>(R.id.cm_speeder_time).visibility)
        waitUntil { title.text.toString() == "正在加速：Chat Box" }

        EventBus.getDefault().post(ToggleVpnEvent())
        waitUntil { toastText() == "加速停止" && service == null }
        assertEquals(View.INVISIBLE, view.findViewById<Chronometer>(R.id.cm_speeder_time).visibility)
        assertEquals("加速：Chat Box ", title.text.toString())
    }

    @Test
    fun probePlanIsProbedAndUploadedWhileRunning() {
        val code = signIn("13700000005")
        deliver(startIntent(listOf(chat), code))
        // Earlier runs' probes upload to the same stand-in: this device's result is looked for.
        val mine = { server.records("probe-results").map { it.asJsonObject["data"].asJsonArray[0].asJsonObject }.filter { it["device_id"].asString == code } }
        waitUntil(15) { mine().isNotEmpty() }
        val result = mine()[0]
        assertEquals("127.0.0.1:${server.port()}", result["destination"].asString)
        assertEquals(2, result["type"].asInt)
        assertEquals(0, result["packets_lost"].asInt)
        stopVpn()
    }

    @Test
    fun logsAreWrittenCapturedWithTheTunnelAndUploaded() {
        signIn("13700000006")
        val code = User.user.authCodeId
        // As the splash screen does: the day's files are made and the app's output goes to its log.
        LogCatNew.initLogFiles()
        LogCatNew.log("speed front get user info")
        val goLog = LogCatNew.getLogFile()!!
        deliver(startIntent(listOf(chat), code).putExtra("logfile", goLog.path))
        waitUntil { actions("vpn_started").size == 1 }
        stopVpn()
        assertTrue(goLog.readText().contains("GoLog started on fd"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        LogCatNew.uploadLogFile(activity)
        waitUntil { server.records("app-upload-logs").size() == 1 }
        val path = server.records("app-upload-logs")[0].asJsonObject["data"].asJsonObject["path"].asString
        val names = HashMap<String, String>()
        ZipInputStream(ByteArrayInputStream(server.file(path))).use { zip ->
            generateSequence { zip.nextEntry }.forEach { names[it.name] = zip.readBytes().toString(Charsets.UTF_8) }
        }
        assertTrue(names.filterKeys { it.startsWith("log/logapp/ApLog_") }.values.single().contains("speed front get user info"))
        assertTrue(names.filterKeys { it == "log/logcat/" + goLog.name }.values.single().contains("GoLog stopped"))
        waitUntil { toastText() == app.getString(R.string.my_upload_hint) }
    }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() {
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
