/*
 * Exercises SimpleVpnService and the screens that drive it, running on the Cymetix engine against
 * a BackendServer shared by the class. Start intents come either from what a screen asked the
 * system to start or from startIntent. deliver hands each one to the service, building the service
 * on the first start and swapping in a HeldTimer so each speed step runs only when tick() is
 * called. A receiver registered before every test records the service's broadcasts, which
 * actions() reads back by name, and reaped() destroys a service that stopped itself. After each
 * test the engine stops, the service and every home are destroyed and the user store is settled,
 * so no state reaches the next test.
 */
package com.talradex.quickback.service

import testsupport.offMain
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiService
import app.home.AppGridFragment
import app.util.ProbeUtils
import app.util.setAuthorized
import backend.BackendServer
import com.talradex.quickback.R
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.addapp.AddAppActivity
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.my.MyActivity
import com.talradex.quickback.ui.my.UpgradeEnterpriseActivity
import com.talradex.quickback.ui.speeder.SpeederFragment
import com.talradex.quickback.util.LogCatNew
import cymetix.Cymetix
import cymetix.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import testsupport.settleUserStore
import testsupport.signIn
import testsupport.startBackend
import testsupport.tap
import testsupport.toastText
import testsupport.waitUntil
import java.io.ByteArrayInputStream
import java.io.Serializable
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.zip.ZipInputStream

/**
 * The speed-up jobs (VPN service with the engine stand-in, speeder screen, probe, logs) against the
 * back-end stand-in. The service's 5 s speed step runs when the test ticks its timer (no wall-clock waits).
 */
@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every broadcast the receiver got, in arrival order.
     */
    private val received = ArrayList<Intent>()
    /**
     * Null while no service runs: deliver creates it and reaped clears it.
     */
    private var service: ServiceController<SimpleVpnService>? = null
    /**
     * Every main screen built, so that stopEngine can destroy them all.
     */
    private val homes = ArrayList<ActivityController<MainActivity>>()
    private val chat = AppBean(id = 102, name = "Chat Box", area = "sg", feature_code = "com.example.chatbox", type = 1)
    /**
     * Only chatbox gets installed in listen, so arena stays missing from the device, and the
     * allow-list test relies on that.
     */
    private val arena = AppBean(id = 103, name = "Game Arena", area = "jp", feature_code = "com.example.arena", type = 1)

    @Before
    fun listen() {
        // SpeederFragment keeps this state statically, so it would carry over from an earlier test
        // without this reset.
        SpeederFragment.vpnRunning = false
        SpeederFragment.vpnStarting = false
        SpeederFragment.restFinished = false
        // Consent given (Robolectric's default answer is the consent screen).
        ShadowVpnService.setPrepareResult(null)
        val filter = IntentFilter()
        // Actions carry the package name as a prefix, and only these four are recorded.
        listOf("vpn_started", "vpn_stopped", "vpn_start_err", "vpn_traffic_update").forEach { filter.addAction("${app.packageName}.$it") }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
        // Installs chatbox so that it can go on the allow list.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.chatbox" })
    }

    @After
    fun stopEngine() {
        // Stopping the engine and idling lets the service handle the stop before it is destroyed.
        Cymetix.stop()
        shadowOf(Looper.getMainLooper()).idle()
        service?.destroy()
        // A main screen left alive would answer the next test's events (its home and speeder).
        homes.forEach { it.pause().stop().destroy() }
        settleUserStore()
    }

    private fun actions(name: String) = received.filter { it.action == "${app.packageName}.$name" }

    /** A service that stopped itself is destroyed, as the system does; true once none runs. */
    private fun reaped(): Boolean {
        // Destroys a service that stopped itself, as the system would; once service is null,
        // further calls just answer true.
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        return service == null
    }

    /** The service's timer in the test's hand: the scheduled speed step runs when the test ticks. */
    private class HeldTimer : Timer(true) {
        var task: TimerTask? = null
        var delay = -1L
        var period = -1L

        /**
         * Records the task instead of scheduling it, so the task never runs on its own; tick()
         * runs it.
         */
        override fun schedule(task: TimerTask, delay: Long, period: Long) {
            this.task = task
            this.delay = delay
            this.period = period
        }
    }

    /**
     * Replaced for each new service inside deliver.
     */
    private var timer = HeldTimer()

    /** Delivers a start intent as the system does: to the running service, else to a new one. */
    private fun deliver(intent: Intent) {
        // The second argument to startCommand is the start id: 2 for a later start sent to the
        // running service, 1 for the first start of a new one.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(SimpleVpnService::class.java, intent).create().also {
                timer = HeldTimer()
                // Swaps the service's lazy timer for the HeldTimer before onStartCommand runs, so
                // the speed step is scheduled into it.
                ReflectionHelpers.setField(it.get(), "timer\$delegate", lazyOf<Timer>(timer))
            }.startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** One run of the service's speed step, as its timer makes it every period (5 s). */
    private fun tick() {
        // Throws if the service scheduled its step with any period other than 5 s.
        assertEquals(5_000L, timer.period)
        timer.task!!.run()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The start the screen asked the system for, delivered. */
    private fun deliverStarted() {
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // nextStartedService takes the intent off the queue, so the next peek sees only later
        // starts.
        deliver(shadowOf(app).nextStartedService)
    }

    /** The apps send [bytes] into the tunnel; answers once the engine has counted them. */
    private fun send(bytes: Int) {
        val tx = Cymetix.getTrafficStats().tx
        // Bytes appended to the tunnel file act as app traffic, which the engine counts as tx.
        ShadowVpnServiceBuilder.getTunnelFile().appendBytes(ByteArray(bytes))
        // Waits for exactly this many more bytes than the count taken before the write.
        waitUntil { Cymetix.getTrafficStats().tx == tx + bytes }
    }

    private fun signedInDevice(mobile: String): String {
        signIn(server, mobile)
        return bindDevice(mobile)
    }

    /** The signed-in user's device bound (as the speed chain leaves it); answers its auth code id. */
    private fun bindDevice(mobile: String): String = offMain {
        // The imei comes from the mobile, so each user binds a distinct device; the id answered
        // becomes the user's authCodeId.
        val id = ApiService.getInstance().registerDevice(mapOf("os_type" to 1, "imei" to "imei-$mobile")).data!!.id!!
        User.setUser(User.getUser().apply { authCodeId = id })
        id
    }

    /** The main screen of a signed-in user who has answered the installed-apps consent ([shared]: earned time by a share). */
    private fun home(mobile: String, shared: Boolean = false): MainActivity {
        signIn(server, mobile)
        offMain {
            // Records the installed-apps consent so that the home does not ask for it.
            setAuthorized(true)
            if (shared) ApiService.getInstance().claimShareReward()
        }
        // Kept in homes so that stopEngine destroys it.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { homes += it }.get()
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

    /**
     * The service posts its notification under id 1; the result is null once it is cancelled.
     */
    private fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    /**
     * The notification text built from both per-second speeds, each formatted with
     * Formatter.formatFileSize, so speedText(2_000, 0) is the text for 2 000 bytes/s up.
     */
    private fun speedText(up: Long, down: Long) = app.getString(R.string.vpn_continuous_speed_tip_message,
        app.getString(R.string.speed_message, Formatter.formatFileSize(app, up)),
        app.getString(R.string.speed_message, Formatter.formatFileSize(app, down)))

    /**
     * The text of every toast's tv_msg view, for checks where the last toast may not be the one
     * wanted.
     */
    private fun toasts() = shadowOf(app).shownToasts.map { it.view?.findViewById<TextView>(R.id.tv_msg)?.text?.toString() }

    @Test
    fun homeSpeedButtonStartsShowsTheSpeedEveryFiveSecondsAndStops() {
        val main = home("13700000001")
        val button = main.findViewById<View>(R.id.iv_speed_bg)
        val state = main.findViewById<TextView>(R.id.tv_speed_state)
        // The tap asks the system to start the service, and deliverStarted hands that intent over.
        tap(button)
        deliverStarted()
        waitUntil { actions("vpn_started").size == 1 }
        assertEquals(main.getString(R.string.nav_host_speeding), state.text.toString())
        // The first step runs at once.
        assertEquals(0L, timer.delay)
        // The first tick reports zero speeds in both directions.
        tick()
        assertEquals(speedText(0, 0), notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // 10 kB sent in the next 5 s show as 2 kB/s up when the tick comes.
        send(10_000)
        tick()
        assertEquals(speedText(2_000, 0), notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        tap(button)
        // The second tap makes the service stop itself; once it is reaped, the state reads stopped
        // and the notification is gone.
        waitUntil { reaped() }
        assertEquals(main.getString(R.string.nav_host_stopped), state.text.toString())
        assertNull(notification())
        assertEquals(1, actions("vpn_stopped").size)
    }

    @Test
    fun eachStartErrorCodeReachesTheHomeAndTheUserCanStartAgain() {
        val main = home("13700000003")
        val code = bindDevice("13700000003")
        // The service's process stays alive after an error; the home must still let a start through.
        val processes = shadowOf(app.getSystemService(ActivityManager::class.java))
        processes.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:bg", 2, null)))
        val good = startIntent(listOf(chat), code)
        // Codes 1 to 4 each come from one missing or empty extra of the good intent: the apps, the
        // token, the auth code id, and an empty app list.
        val bad = listOf(
            1 to Intent(good).apply { removeExtra("appx") },
            2 to Intent(good).apply { removeExtra("token") },
            3 to Intent(good).apply { removeExtra("authCodeId") },
            4 to Intent(good).putExtra("appx", ArrayList<AppBean>()),
            5 to good,
        )
        for ((n, intent) in bad) {
            // 5: the user withdrew the VPN consent, so the system gives no tunnel.
            if (n == 5) ShadowVpnService.setPrepareResult(Intent("consent"))
            // Every bad intent goes to the same service, which the first one built, and the latest
            // error broadcast must carry the code and the message that was toasted.
            deliver(intent)
            val err = actions("vpn_start_err").last()
            assertEquals(n, err.getIntExtra("code", 0))
            assertEquals(err.getStringExtra("message"), toastText())
        }
        // Five errors in all, and none of them started the tunnel.
        assertEquals(5, actions("vpn_start_err").size)
        ShadowVpnService.setPrepareResult(null)
        val button = main.findViewById<View>(R.id.iv_speed_bg)
        tap(button)
        deliverStarted()
        waitUntil { actions("vpn_started").size == 1 }

        // 6: a second start while the tunnel is up fails and takes the tunnel down; the next start runs.
        deliver(good)
        waitUntil { reaped() }
        processes.setProcesses(emptyList()) // the service's process ended with it
        assertEquals(6, actions("vpn_start_err").last().getIntExtra("code", 0))
        // Checked among all toasts because another toast may have followed the error's.
        assertTrue(toasts().contains(actions("vpn_start_err").last().getStringExtra("message")))
        assertEquals(main.getString(R.string.nav_host_stopped), main.findViewById<TextView>(R.id.tv_speed_state).text.toString())
        tap(button)
        deliverStarted()
        // A second vpn_started shows that the start after the error went through.
        waitUntil { actions("vpn_started").size == 2 }
    }

    @Test
    fun speedIsTheChangeOfTheByteCountsOverEachFiveSecondTick() {
        deliver(startIntent(listOf(chat), signedInDevice("13700000007")))
        waitUntil { actions("vpn_started").size == 1 }
        tick()
        send(10_000)
        tick()
        send(2_500)
        tick()
        tick()
        // tx adds up (0, 10 000, 12 500, 12 500); tx_speed is each tick's change over 5 s, so 10
        // 000/5 = 2 000, 2 500/5 = 500, then 0; speed_seconds_count grows by 5 000 a tick.
        val ticks = actions("vpn_traffic_update")
        assertEquals(listOf(0L, 10_000L, 12_500L, 12_500L), ticks.map { it.getLongExtra("tx", -1) })
        assertEquals(listOf(0L, 2_000L, 500L, 0L), ticks.map { it.getLongExtra("tx_speed", -1) })
        assertEquals(listOf(0L, 0L, 0L, 0L), ticks.map { it.getLongExtra("rx_speed", -1) })
        assertEquals(listOf(5_000L, 10_000L, 15_000L, 20_000L), ticks.map { it.getLongExtra("speed_seconds_count", -1) })
    }

    @Test
    fun allowListHoldsTheChosenInstalledAppsOrAllButThisAppInGlobalMode() {
        val code = signedInDevice("13700000002")
        deliver(startIntent(listOf(chat, arena), code))
        waitUntil { actions("vpn_started").size == 1 }
        // The arena app is not installed: it is left out (as are the two Google packages here).
        assertEquals(listOf("com.example.chatbox"), ShadowVpnServiceBuilder.getAllowedApplications())
        // The stop broadcast makes the service stop itself, and reaped then destroys it.
        app.sendBroadcast(Intent("${app.packageName}.stop_vpn"))
        waitUntil { reaped() }
        // In global mode no app is allowed by name and only this app is disallowed, whatever app
        // 900 is.
        deliver(startIntent(listOf(AppBean(id = 900)), code, global = true))
        waitUntil { actions("vpn_started").size == 2 }
        assertEquals(emptyList<String>(), ShadowVpnServiceBuilder.getAllowedApplications())
        assertEquals(listOf(app.packageName), ShadowVpnServiceBuilder.getDisallowedApplications())
    }

    /** The home's "add more" while speeding up: the quick-app grid, then its all-apps picker. */
    private fun picker(main: MainActivity): AddAppActivity {
        // While speeding up, add more shows the quick-app grid, and its most-right button starts
        // the all-apps picker, built here from that intent.
        tap(main.findViewById(R.id.iv_nav_add_more))
        waitUntil { main.supportFragmentManager.fragments.any { it is AppGridFragment } }
        val grid = main.supportFragmentManager.fragments.filterIsInstance<AppGridFragment>().last()
        tap(grid.requireView().findViewById(R.id.title_bar_most_right))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(AddAppActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun speederScreenShowsThePickedAppsStartsAndStopsOnTheirToggle() {
        // A member with time (the pickers send others to buy it first).
        val main = home("13700000004", shared = true)
        val speeder = main.speederFragment
        val title = speeder.requireView().findViewById<TextView>(R.id.tv_title)
        val clock = speeder.requireView().findViewById<Chronometer>(R.id.cm_speeder_time)
        tap(main.findViewById(R.id.iv_speed_bg))
        deliverStarted()
        waitUntil { actions("vpn_started").size == 1 }
        val first = picker(main)
        // Another VPN takes over while the user picks: the speed-up stops.
        service!!.get().onRevoke()
        waitUntil { reaped() }
        val grid = first.findViewById<RecyclerView>(R.id.rv_app_list)
        // Waits for row 1 to be bound before tapping it.
        waitUntil { grid.findViewHolderForAdapterPosition(1) != null }
        tap(grid.findViewHolderForAdapterPosition(1)!!.itemView)
        tap(first.findViewById(R.id.bt_goto_speed))
        // The pick joins my apps, and the speeder, shown over the home, starts with it.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // Checked before delivering: the speeder already shows and the grid is gone as soon as the
        // start is asked for.
        assertTrue(speeder.isVisible && main.supportFragmentManager.fragments.none { it is AppGridFragment })
        val started = shadowOf(app).nextStartedService
        assertEquals(listOf(102), (started.getSerializableExtra("appx") as List<*>).map { (it as AppBean).id })
        deliver(started)
        // Waits for both the second start and the speeder title's running text with the app's
        // name.
        waitUntil { actions("vpn_started").size == 2 && title.text.toString() == "正在加速：Chat Box" }
        assertEquals(View.VISIBLE, clock.visibility)

        // Back on the home, the picker's button with nothing picked stops it through the speeder.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        tap(picker(main).findViewById(R.id.bt_goto_speed))
        // Two vpn_stopped broadcasts: one from the revoke and one from this stop.
        waitUntil { reaped() && actions("vpn_stopped").size == 2 }
        assertEquals(View.INVISIBLE, clock.visibility)
        // The trailing space is part of the expected stopped title.
        assertEquals("加速：Chat Box ", title.text.toString())
        // The enterprise upsell of a personal account opens the upgrade.
        tap(speeder.requireView().findViewById(R.id.iv_goto_update))
        assertEquals(UpgradeEnterpriseActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun probePlanIsProbedAndUploadedWhileRunning() {
        val main = home("13700000005")
        tap(main.findViewById(R.id.iv_speed_bg))
        deliverStarted()
        waitUntil { actions("vpn_started").size == 1 }
        // The device the speed chain bound; earlier runs' probes upload to the same stand-in.
        val code = User.getUser().authCodeId
        // Reduces the server's probe uploads to this device's results by device_id, because
        // earlier tests' uploads stay on the shared server.
        val mine = { server.records("probe-results").map { it.asJsonObject["data"].asJsonArray[0].asJsonObject }.filter { it["device_id"].asString == code } }
        waitUntil { mine().isNotEmpty() }
        val result = mine()[0]
        // The probe target is the BackendServer's own address.
        assertEquals("127.0.0.1:${server.port()}", result["destination"].asString)
        assertEquals(2, result["type"].asInt)
        assertEquals(0, result["packets_lost"].asInt)
        tap(main.findViewById(R.id.iv_speed_bg))
        waitUntil { reaped() }
    }

    /** The probe's timer in the test's hand: its tasks wait a day, and cancel() answers true for one still scheduled. */
    private class ParkedTimer : Timer(true) {
        /**
         * Synchronized because the code under test adds tasks while the test polls the list.
         */
        val tasks: MutableList<TimerTask> = Collections.synchronizedList(ArrayList())

        override fun schedule(task: TimerTask, delay: Long, period: Long) {
            tasks += task
            // A day's delay means no probe runs during the test, while the task stays scheduled so
            // that cancel() shows whether it was cancelled.
            super.schedule(task, 86_400_000L, period)
        }
    }

    @Test
    fun aStopBeforeTheProbePlanCameLeavesNoProbeOrNetworkWatchAfterTheNextRun() {
        val code = signedInDevice("13700000008")
        val probes = ParkedTimer()
        // ProbeUtils keeps its timer in a static Lazy, whose _value is swapped for the ParkedTimer
        // and restored in finally.
        val plan = ReflectionHelpers.getStaticField<Lazy<Timer>>(ProbeUtils::class.java, "timer\$delegate")
        // Reading value first makes the lazy initialize, so real holds the timer to restore.
        val real = plan.value
        ReflectionHelpers.setField(plan, "_value", probes)
        try {
            // The user stops at once: the stand-in answers the probe plan only afterwards.
            synchronized(server) {
                deliver(startIntent(listOf(chat), code))
                app.sendBroadcast(Intent("${app.packageName}.stop_vpn"))
                waitUntil { reaped() }
            }
            // The late plan still schedules one probe after the tunnel is down.
            waitUntil { probes.tasks.size == 1 }
            deliver(startIntent(listOf(chat), code))
            val watch = shadowOf(service!!.get().getSystemService(ConnectivityManager::class.java))
            // The second run schedules its own probe.
            waitUntil { probes.tasks.size == 2 }
            app.sendBroadcast(Intent("${app.packageName}.stop_vpn"))
            waitUntil { reaped() }
            // Neither the first run's probe nor the network watch outlives the tunnel.
            assertEquals(listOf(false, false), probes.tasks.map { it.cancel() })
            // The connectivity shadow was taken from the second run's service before it stopped,
            // and it holds no callback afterwards.
            assertEquals(0, watch.networkCallbacks.size)
        } finally {
            ReflectionHelpers.setField(plan, "_value", real)
            // Ends the ParkedTimer's thread.
            probes.cancel()
        }
    }

    @Test
    fun logsAreWrittenCapturedWithTheTunnelAndUploaded() {
        // As the splash screen does: the day's files are made and the app's output goes to its log.
        LogCatNew.initLogFiles()
        val main = home("13700000006")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        tap(main.findViewById(R.id.iv_speed_bg))
        deliverStarted()
        waitUntil { actions("vpn_started").size == 1 }
        // The Go log capture runs with the tunnel (its file switch is due at midnight).
        assertEquals(1, alarms.scheduledAlarms.size)
        tap(main.findViewById(R.id.iv_speed_bg))
        waitUntil { reaped() }
        // Stopping the tunnel cancels the alarm again.
        assertEquals(0, alarms.scheduledAlarms.size)
        val goLog = LogCatNew.getLogFile()!!
        assertTrue(goLog.readText().contains("GoLog started on fd"))

        // The user uploads them from the "my" page of the drawer.
        val menu = main.findViewById<RecyclerView>(R.id.rv_menu).apply { measure(0, 0); layout(0, 0, 1000, 3000) }
        tap(menu.findViewHolderForAdapterPosition(3)!!.itemView)
        val my = Robolectric.buildActivity(MyActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        tap(my.findViewById(R.id.tv_my_upload_logs))
        waitUntil { server.records("app-upload-logs").size() == 1 }
        // The upload is recorded by the server, and its path names the zip stored there.
        val path = server.records("app-upload-logs")[0].asJsonObject["data"].asJsonObject["path"].asString
        val names = HashMap<String, String>()
        // Unzips the stored file into a map from entry name to text.
        ZipInputStream(ByteArrayInputStream(server.file(path))).use { zip ->
            generateSequence { zip.nextEntry }.forEach { names[it.name] = zip.readBytes().toString(Charsets.UTF_8) }
        }
        // Exactly one app log entry must hold the app's own line, and the Go log entry must hold
        // its stop line.
        assertTrue(names.filterKeys { it.startsWith("log/logapp/ApLog_") }.values.single().contains("speed front get user info"))
        assertTrue(names.filterKeys { it == "log/logcat/" + goLog.name }.values.single().contains("GoLog stopped"))
        waitUntil { toastText() == app.getString(R.string.my_upload_hint) }
    }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() {
            // One BackendServer for the whole class; stopServer shuts it down after the last test.
            server = startBackend()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }
}
