/*
 * Runs the app's VPN tunnel. onStartCommand checks the start intent's extras and passes them to
 * Cymetix.initAgotoz. It then builds a tun interface that either admits only the chosen apps or
 * admits everything except this app, and hands the interface's descriptor to Cymetix.start. The
 * StatsListener turns Cymetix start and stop events into broadcasts, a notification and the
 * service's own stop, while a timer task polls traffic every five seconds over a local socket.
 * Cymetix calls back for the package that owns a connection, which is found through
 * ConnectivityManager on Android Q and later or by scanning /proc/net tables on older versions.
 */
package com.talradex.quickback.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.text.format.Formatter
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.TrafficStatsGo
import com.talradex.quickback.ui.main.MainActivity

import app.util.DateUtils
import app.util.GeoUtils
import app.util.ProbeUtils

import com.google.gson.Gson

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import cymetix.AgotozData
import cymetix.StatsListener
import cymetix.Cymetix

/**
 * VPN service that builds a tun interface, hands its descriptor to Cymetix and reports progress
 * to the app through broadcasts whose actions are prefixed with the package name.
 */
class SimpleVpnService : VpnService() {
    /**
     * Lazy because a service's base context is attached only after construction, so
     * getSystemService cannot run in a plain field initializer.
     */
    private val connectivityManager by lazy {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .build()

    /**
     * Keeps the tunnel's underlying network set to whichever network satisfies networkRequest. On
     * loss it falls back to null. It is registered only on Android P and later.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            setUnderlyingNetwork(network)
        }

        override fun onLost(network: Network) {
            setUnderlyingNetwork(null)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            setUnderlyingNetwork(network)
        }
    }

    private fun setUnderlyingNetwork(network: Network?) {
        // A null array tells VpnService to follow the system default network, while a one-element
        // array pins the tunnel to that network.
        val available: Array<Network>? = if (network == null) null else arrayOf(network)
        setUnderlyingNetworks(available)
    }

    @Volatile
    private var running = false
    /** The network callback is registered once per service and unregistered in onDestroy. */
    private var networkRequested = false
    /**
     * Descriptor of the tun interface from establish(). closeTunnel detaches it, but the field
     * itself is never reset to null.
     */
    private var pfd: ParcelFileDescriptor? = null
    /**
     * Milliseconds between traffic polls. Speeds divide by pollInterval / 1000, which is 5.
     */
    private val pollInterval = 5000L
    /**
     * Grows by pollInterval on each tick, so it holds elapsed milliseconds: three ticks give
     * 15000.
     */
    private var speedSecondsCount = 0L
    /**
     * Previous tx and rx totals, kept so each tick can compute the bytes moved since the last one.
     */
    private var sendBytes = 0L
    private var recvBytes = 0L
    /**
     * The current polling task. It is cancelled before a new one is scheduled, so a repeated start
     * does not leave two tasks feeding the same counters.
     */
    private var task: TimerTask? = null
    private var orgId: String? = null
    /**
     * One Timer per service instance, cancelled in onDestroy. After that cancel it rejects any
     * further schedule call.
     */
    private val timer: Timer by lazy {
        Timer()
    }

    /**
     * One receiver serves both the stop and ping actions. It is registered once per action in
     * onCreate.
     */
    private val stopReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "${context?.packageName}.stop_vpn") {
                closeTunnel()
                return
            }
            if (intent?.action == "${context?.packageName}.ping") {
                // A pong is sent only after started() has set running, so a sender can use it to
                // tell whether the tunnel is up.
                if (running) {
                    sendBroadcast(Intent("${context?.packageName}.pong"))
                }

            }
        }
    }

    /**
     * Each failed check broadcasts vpn_start_err with a message and a code, then returns
     * START_NOT_STICKY. The codes run in check order: 1 no appx, 2 no token, 3 no authCodeId, 4
     * initAgotoz refused, 5 establish gave null, 6 Cymetix.start returned false. Only codes 5 and
     * 6 also call closeTunnel.
     */
    @SuppressLint("HardwareIds")
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The safe cast yields null when the extra is missing or not a List; the element type is
        // not checked.
        val appx = intent.getSerializableExtra("appx") as? List<AppBean>
        if (appx == null) {
            sendBroadcast(
                Intent("${packageName}.vpn_start_err").putExtra("message", "getSerializableExtra appx is null")
                    .putExtra("code", 1)
            )
            return Service.START_NOT_STICKY
        }

        val baseUrl = intent.getStringExtra("baseUrl");
        val dnsServer = intent.getStringExtra("dnsServer");
        val routeApi = intent.getStringExtra("routeApi");
        val logfile = intent.getStringExtra("logfile");
        val defaultDns = intent.getStringExtra("default_dns");
        // Defaults to false, so allowlist mode applies unless the extra is set or appIds contains
        // "837".
        val is_global = intent.getBooleanExtra("is_global", false);
        Log.e("GoLog", "is_global:$is_global")
        val token = intent.getStringExtra("token")
        if (token == null) {
            sendBroadcast(
                Intent("${packageName}.vpn_start_err").putExtra("message", "获取用户凭证失败,请重新登录")
                    .putExtra("code", 2)
            )
            return Service.START_NOT_STICKY
        }
        val authCodeId = intent.getStringExtra("authCodeId")
        orgId = intent.getStringExtra("orgId")
        if (authCodeId == null) {
            sendBroadcast(
                Intent("${packageName}.vpn_start_err").putExtra("message", "获取设备授权码失败")
                    .putExtra("code", 3)
            )
            return Service.START_NOT_STICKY
        }
        // Ids 12 and 837 give "12,837"; splitting that string again in the builder step finds
        // "837" and selects the global branch.
        val appIds = appx.joinToString(",") { it.id.toString() }
        Log.e("GoLog", "appIds:$appIds")
        Log.e("GoLog", "orgid:$orgId")
        // A single feature_code may itself hold several comma-separated packages, which the type 1
        // branch splits again.
        val appNames = appx.joinToString(",") { it.feature_code }

        val data = AgotozData();
        data.baseApi = "${baseUrl}${File.separator}";
        data.rDnsServer = dnsServer;
        data.apiToken = token;
        data.authCodeId = authCodeId;
        data.appIds = appIds;
        data.apps = appNames;
        data.routeApi = routeApi;
        data.logFile = logfile;
        data.geoPath = GeoUtils.getGeoPath(this);
        data.localDNS = defaultDns;
        data.debug = false;

        // The result has the form "code,message". A first field other than "0", as in "1,reason",
        // broadcasts "reason" with code 4.
        val res = Cymetix.initAgotoz(data)
        val resArr = res.split(",");
        Log.e("GoLog", "socks init result: $res")
        if (resArr.get(0) != "0") {
            sendBroadcast(
                Intent("${packageName}.vpn_start_err").putExtra("message", res.split(",").get(1))
                    .putExtra("code", 4)
            )
            return Service.START_NOT_STICKY
        }

        val builder = Builder().setSession(getString(R.string.app_name))
            .setBlocking(false)
            .setMtu(1500)
            .addAddress("10.1.10.1", 32)
            .addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128)
            .addRoute("0.0.0.0", 0)
            .addRoute("2000::", 3)
            .addDnsServer("8.8.8.8")

        // A builder cannot mix allowed and disallowed applications, so the two branches are
        // exclusive. In allowlist mode a listed package that is not installed is skipped (see
        // Builder below).
        if (!appIds.split(",").contains("837") && !is_global) {
            // Type 1 adds the app's own packages, type 2 adds every browser package, and any other
            // type adds nothing.
            for (bw in appx) {
                if (bw.type == 1) {
                    for (pkg in (bw.feature_code.split(","))) {
                        builder.addAllowedApplication(pkg)
                        Log.i(TAG, "addAllowedApplication:$pkg")
                    }
                } else if (bw.type == 2) {
                    for (browser in MyApplication.getInstance().getBrowserPackages()) {
                        builder.addAllowedApplication(browser)
                        Log.i(TAG, "addAllowedApplication:$browser (browser)")
                    }
                }
            }
            // These two packages are added on every allowlist start, next to the chosen apps.
            builder.addAllowedApplication("com.google.android.gms")
            builder.addAllowedApplication("com.google.android.gsf")

        } else {
            // Global mode sends every app through the tunnel except this one, keeping the
            // service's own traffic outside it.
            builder.addDisallowedApplication(packageName)
        }

        // VpnService.Builder.establish returns null when the app is not prepared as the VPN or its
        // permission was revoked.
        pfd = builder.establish()
        if (pfd == null) {
            sendBroadcast(
                Intent("${packageName}.vpn_start_err").putExtra(
                    "message",
                    "builder.establish pfd is null"
                ).putExtra("code", 5)
            )
            // Cymetix was already initialised at this point, so Cymetix.stop still runs.
            closeTunnel()
            return Service.START_NOT_STICKY
        }
        // The flag stops a repeated start from registering the same callback object twice, which
        // ConnectivityManager rejects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !networkRequested) {
            connectivityManager.requestNetwork(networkRequest, networkCallback)
            networkRequested = true
        }
        Cymetix.setVpnService(object : cymetix.VpnService {
            override fun getAppName(
                protocol: Long,
                srcPort: Long,
                ipAddr: String?,
                port: Long
            ): String? {
                // The Long arguments are narrowed to Int. A null ipAddr throws here.
                return findAppName(protocol.toInt(), srcPort.toInt(), ipAddr!!, port.toInt())
            }

            override fun protect(fd: Long) {
                // The Int argument selects the service's VpnService.protect(Int), not this Long
                // override, so the call does not recurse. A protected socket bypasses the tunnel.
                protect(fd.toInt())
            }

        });
        // getTrafficStats later connects to this same socket file path.
        Cymetix.startLocalService(MyApplication.getInstance().getLocalSocketFile().path)

        // Set before Cymetix.start, so that start and stop events raised during start already
        // have a listener.
        Cymetix.setStatsListener(object : StatsListener {
            override fun started() {

                sendBroadcast(Intent("${packageName}.vpn_started"))
                running = true
                ProbeUtils.startProbe(authCodeId, orgId ?: "-1")
                showNotification()
            }

            override fun stopped() {
                hideNotification()
                running = false
                ProbeUtils.cancelTask()
                task?.cancel()
                sendBroadcast(Intent("${packageName}.vpn_stopped"))
                // This is the only place the service stops itself. closeTunnel leads here through
                // Cymetix.stop.
                this@SimpleVpnService.stopSelf()
            }

            // Errors are only logged: running and the notification are unchanged, and no broadcast
            // is sent.
            override fun error(message: String?) {
                Log.e("GoLog", "cymetix error")
            }
        });

        // pfd is non-null here because the null case returned above.
        val success = Cymetix.start(pfd!!.fd)
        if (!success) {
            Log.e(TAG, "startShadowsocksws failed $success")
            sendBroadcast(
                Intent("${packageName}.vpn_start_err").putExtra(
                    "message",
                    "startShadowsocksws failed $success"
                ).putExtra("code", 6)
            )
            closeTunnel()
            return Service.START_NOT_STICKY
        }

        // Counters are reset so the first delta counts from zero. Since the first run has delay 0,
        // its speed is the current total divided by 5.
        speedSecondsCount = 0L
        sendBytes = 0L
        recvBytes = 0L
        task?.cancel()
        task = object : TimerTask() {
            override fun run() {
                speedSecondsCount += pollInterval

                val stats = Cymetix.getTrafficStats()
                // When the tunnel has stopped, the task cancels itself and closes the tunnel, but
                // this tick still broadcasts.
                if (!stats.isRunning) {
                    cancel()
                    closeTunnel()
                }
                val sendBytesNew: Long = stats.getTx()
                val recvBytesNew: Long = stats.getRx()

                // From 1,000,000 to 1,500,000 bytes sent, the speed is 500,000 / 5 = 100,000 bytes
                // per second. Integer division drops any remainder.
                val sendSpeed: Long = (sendBytesNew - sendBytes) / (pollInterval / 1000)
                val recvSpeed: Long = (recvBytesNew - recvBytes) / (pollInterval / 1000)

                val localIntent = Intent("${packageName}.vpn_traffic_update")
                localIntent.putExtra("tx", sendBytesNew)
                localIntent.putExtra("rx", recvBytesNew)
                localIntent.putExtra("tx_speed", sendSpeed)
                localIntent.putExtra("rx_speed", recvSpeed)
                localIntent.putExtra("speed_seconds_count", speedSecondsCount)
                sendBroadcast(localIntent)

                // Stored after the broadcast so the next tick's delta starts from these totals.
                recvBytes = recvBytesNew
                sendBytes = sendBytesNew

                // Formats each per-second byte count as a size string for the notification text.
                val txStr = Formatter.formatFileSize(this@SimpleVpnService.applicationContext, sendSpeed)
                val rxStr = Formatter.formatFileSize(this@SimpleVpnService.applicationContext, recvSpeed)
                val str = getString(R.string.vpn_continuous_speed_tip_message, getString(R.string.speed_message, txStr),getString(R.string.speed_message, rxStr))
                updateNotificationText(str)
            }
        }
        // Runs on the Timer's own thread, first immediately and then every 5000 ms.
        timer.schedule(task!!, 0L, pollInterval)
        return Service.START_NOT_STICKY // don't restart when killed
    }

    /**
     * The tunnel's builder. addAllowedApplication throws for a package that is not installed: such
     * a package is skipped. When none of the chosen apps is installed, only this app is left out of
     * the tunnel, as in global mode.
     */
    inner class Builder : VpnService.Builder() {
        /**
         * Counts packages accepted by the base builder.
         */
        private var allowed = 0
        /**
         * Counts packages rejected as not installed.
         */
        private var skipped = 0

        /**
         * Returns this so the call can be chained like the base method.
         */
        override fun addAllowedApplication(packageName: String): VpnService.Builder {
            try {
                super.addAllowedApplication(packageName)
                allowed++
            } catch (e: PackageManager.NameNotFoundException) {
                skipped++
                Log.i(TAG, "not installed, skipped: $packageName")
            }
            return this
        }

        override fun establish(): ParcelFileDescriptor? {
            // In global mode both counts stay zero because no allowed app is added, so this never
            // adds a second disallow there. Mixing this disallow with allowed apps cannot happen,
            // since allowed is 0.
            if (allowed == 0 && skipped > 0) {
                addDisallowedApplication(packageName)
            }
            return super.establish()
        }
    }

    /**
     * Used as the notification channel id, for example the package name followed by
     * ":SimpleVpnService".
     */
    private val processName by lazy {
        packageName + ":" + TAG
    }
    /**
     * A single id shared by show, update and hide, so all three act on one notification.
     */
    private val notificationId = 1
    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Built once and reused: updateNotificationText changes its text and posts it again.
     */
    private val notificationBuilder: NotificationCompat.Builder by lazy {
        // Android S and later require every PendingIntent to state its mutability, so
        // FLAG_IMMUTABLE is used there.
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), piFlags
        )
        val builder = NotificationCompat.Builder(this, processName)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("")
            .setSmallIcon(R.mipmap.ic_logo)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSound(null)
            .setOnlyAlertOnce(true)
        // The channel is created the first time the builder is used. Its sound is cleared so
        // repeated updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    processName,
                    "加速状态通知",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            channel.setSound(null, null)


            notificationManager.createNotificationChannel(channel)
            builder.setChannelId(processName)
        }
        builder
    }

    /**
     * Posts the notification and is called from started(). This call does not make the service a
     * foreground service.
     */
    private fun showNotification() {
        notificationManager.notify(
            notificationId,
            notificationBuilder.build()
        )
    }

    private fun hideNotification() {
        notificationManager.cancel(notificationId)
    }

    /**
     * Called on every timer tick from the Timer thread. setOnlyAlertOnce stops the re-posts from
     * alerting again.
     */
    private fun updateNotificationText(text: String) {
        notificationBuilder.setContentText(text)
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Resolved when the service is constructed, from the application context. The !! fails
     * construction if that directory cannot be obtained.
     */
    private val logDir = MyApplication.getContext().getExternalFilesDir("log/logvpn")!!.absolutePath
    /**
     * One file per day, named VpLog_ plus the yyyyMMdd date and opened in append mode. It becomes
     * System.out and System.err for the whole process.
     */
    private fun redirectLogsToFile() {
        val date = DateUtils.format("yyyyMMdd")
        val outputFile = File("$logDir/VpLog_$date.log")
        if (!outputFile.exists()) {
            outputFile.createNewFile()
        }
        // The stream of an earlier service in this process is closed before it is replaced.
        vpnLog?.close()
        vpnLog = PrintStream(FileOutputStream(outputFile, true))
        System.setOut(vpnLog)
        System.setErr(vpnLog)
    }

    /**
     * println writes to the redirected System.out, so each line goes to the day's log file with a
     * timestamp prefix.
     */
    fun logLine(content: String) {
        val date = DateUtils.format("yyyy-MM-dd HH:mm:ss")
        println("$date $content")
    }

    override fun onCreate() {
        super.onCreate()
        redirectLogsToFile()
        // RECEIVER_NOT_EXPORTED limits both actions to broadcasts from within this app.
        ContextCompat.registerReceiver(
            this,
            stopReceiver,
            IntentFilter("${packageName}.stop_vpn"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            this,
            stopReceiver,
            IntentFilter("${packageName}.ping"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Cancelling the timer also stops the polling task. The network callback is unregistered only
     * when it was registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(stopReceiver)
        if (networkRequested) connectivityManager.unregisterNetworkCallback(networkCallback)
        timer.cancel()
    }

    /**
     * Called when the VPN permission is revoked. The stop then travels through closeTunnel and
     * stopped() to stopSelf.
     */
    override fun onRevoke() {
        super.onRevoke()
        closeTunnel()
    }

    /**
     * detachFd ends this object's ownership of the descriptor that Cymetix received. Cymetix.stop
     * then leads to stopped(), which stops the service.
     */
    private fun closeTunnel() {
        pfd?.detachFd()
        Cymetix.stop()

    }

    private fun findAppName(protocol: Int, srcPort: Int, ipAddr: String, port: Int): String {
        val socketAddress = InetSocketAddress(ipAddr, port)
        // Only an IPv6 host address contains a colon.
        val isIpv6 = socketAddress.address.hostAddress.indexOf(':') != -1
        val source = InetSocketAddress(
            if (isIpv6) "fd00:1:fd00:1:fd00:1:fd00:1" else "10.1.10.1",
            srcPort
        )
        val uid = getConnectionOwnerUid(protocol, source, socketAddress)

        val pkg = uid?.let { packageManager.getNameForUid(it) }
        val traffic = if (pkg != null) {
            // A name such as "com.a.b:x" is cut at its last colon to "com.a.b".
            if (pkg.contains(":")) {
                pkg.substring(0, pkg.lastIndexOf(":"))
            } else pkg
        } else "unknown"
        logLine("protocol:$protocol,srcPort:$srcPort,ipAddr:$ipAddr,port:$port,uid:$uid,name:$traffic")
        Log.d(TAG,"protocol:$protocol,srcPort:$srcPort,ipAddr:$ipAddr,port:$port,uid:$uid,name:$traffic")
        return traffic
    }

    private fun getConnectionOwnerUid(
        protocol: Int,
        local: InetSocketAddress,
        remote: InetSocketAddress
    ): Int? {
        // Android Q and later ask the platform, which returns the owner uid of a connection to the
        // active VPN app. Older versions scan /proc/net.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return connectivityManager.getConnectionOwnerUid(protocol, local, remote)
        } else lookupOwnerUid(protocol, local, remote)
    }


    companion object {
        private val TAG = SimpleVpnService::class.java.simpleName
        /**
         * Shared by every instance because System.out and System.err are process-wide.
         */
        private var vpnLog: PrintStream? = null

        /** getTrafficStats under the property name the screens read it by. */
        val trafficStats: TrafficStatsGo? @JvmName("trafficStatsNow") get() = getTrafficStats()

        /**
         * Sends "/api/stats" to the local service and parses one read of at most 512 bytes as
         * JSON. Any exception, including a read of -1 at end of stream, returns null.
         */
        fun getTrafficStats(): TrafficStatsGo? {
            val socket = LocalSocket()
            return try {
                val sockfile = LocalSocketAddress(
                    MyApplication.getInstance().getLocalSocketFile().path,
                    LocalSocketAddress.Namespace.FILESYSTEM
                )
                socket.connect(sockfile)
                // Set after connect, so it bounds the read: a reply slower than 200 ms throws and
                // gives null.
                socket.soTimeout = 200
                val output = socket.outputStream
                output.write("/api/stats".toByteArray(charset = Charsets.UTF_8))
                val buff = ByteArray(512)
                val input = socket.inputStream
                val readLen = input.read(buff)
                val ipStr = String(buff, 0, readLen, charset = Charsets.UTF_8)
                Gson().fromJson(ipStr, TrafficStatsGo::class.java)
            } catch (e: Exception) {
                Log.e(TAG, "getTrafficStatsFromLocalService exception ${e.message}")
                null
            } finally {
                // A failure while closing is ignored so it cannot replace the result.
                try {
                    socket.close()
                } catch (e: IOException) {
                }
            }
        }

        // Finds the owning uid of a connection in /proc/net on devices without getConnectionOwnerUid
        private fun lookupOwnerUid(
            protocol: Int,
            source: InetSocketAddress,
            destination: InetSocketAddress
        ): Int? {
            var answer: Int? = null
            try {
                val destinationAddr = destination.address.hostAddress
                val isIPv6 = destinationAddr.contains(':')

                // The table is chosen by address family and protocol; any other protocol returns
                // null.
                val path: String? = when {
                    !isIPv6 && protocol == OsConstants.IPPROTO_TCP -> "/proc/net/tcp"
                    isIPv6 && protocol == OsConstants.IPPROTO_TCP -> "/proc/net/tcp6"
                    !isIPv6 && protocol == OsConstants.IPPROTO_UDP -> "/proc/net/udp"
                    isIPv6 && protocol == OsConstants.IPPROTO_UDP -> "/proc/net/udp6"
                    else -> null
                }
                if (path == null) return null

                // Group 1 is the local address, 2 the local port, 3 the remote address, 4 the
                // remote port, 5 the state and 6 the uid column, which is read as decimal.
                val pattern = if (isIPv6) PROC_TCP6_PATTERN else PROC_TCP_PATTERN
                BufferedReader(FileReader(path)).use { reader ->
                    reader.lineSequence().forEachIndexed { idx, line ->
                        if (idx == 0) return@forEachIndexed
                        val matcher = pattern.matcher(line)
                        if (!matcher.find()) return@forEachIndexed

                        val rowUid = matcher.group(6).toIntOrNull() ?: -1
                        // Skips uid 0 and unparsable uids (-1).
                        if (rowUid > 0) {
                            val srcPort = hexPortToInt(matcher.group(2))
                            // Rows are matched on local port first and then on local address; the
                            // remote end is not compared.
                            if (srcPort == source.port) {
                                val hexLocalIp = hexAddressToIp(matcher.group(1))
                                if (hexLocalIp != null && hexLocalIp == source.address.hostAddress) {
                                    val hexRemoteIp = hexAddressToIp(matcher.group(3))
                                    val rPort = hexPortToInt(matcher.group(4))

                                    answer = rowUid
                                    // forEachIndexed and use are inline, so this returns from
                                    // lookupOwnerUid itself, and use still closes the reader.
                                    return answer
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any read or parse error is logged, and the result stays null.
                Log.e(TAG, "ProcFileParser", e)
            }
            return answer
        }

        private val PROC_TCP_PATTERN: Pattern = Pattern.compile(
            "\\s+\\d+:\\s([0-9A-F]{8}):([0-9A-F]{4})\\s([0-9A-F]{8}):([0-9A-F]{4})\\s([0-9A-F]{2})\\s[0-9A-F]{8}:[0-9A-F]{8}\\s[0-9A-F]{2}:[0-9A-F]{8}\\s[0-9A-F]{8}\\s+([0-9A-F]+)",
            Pattern.CASE_INSENSITIVE or Pattern.UNIX_LINES
        )

        /**
         * 用于从 /proc/net/tcp6 文件解析IPV6数据
         */
        private val PROC_TCP6_PATTERN: Pattern = Pattern.compile(
            "\\s+\\d+:\\s([0-9A-F]{32}):([0-9A-F]{4})\\s([0-9A-F]{32}):([0-9A-F]{4})\\s([0-9A-F]{2})\\s[0-9A-F]{8}:[0-9A-F]{8}\\s[0-9A-F]{2}:[0-9A-F]{8}\\s[0-9A-F]{8}\\s+([0-9A-F]+)",
            Pattern.CASE_INSENSITIVE or Pattern.UNIX_LINES
        )

        /**
         * "01BB" gives 443. Invalid hex gives -1, which matches no real port.
         */
        private fun hexPortToInt(hexPort: String): Int {
            return hexPort.toIntOrNull(16) ?: -1
        }

        private fun hexAddressToIp(hexAddress: String): String? {
            // An IPv6 row holds four 32-bit words, each in little-endian byte order.
            if (hexAddress.length == 32) return InetAddress.getByAddress(ByteArray(16) {
                // Byte i comes from word i / 4 at reversed position 3 - i % 4. Byte 0 is read from
                // characters 6 to 8, byte 3 from 0 to 2, and byte 4 from 14 to 16.
                hexAddress.substring(it / 4 * 8 + (3 - it % 4) * 2, it / 4 * 8 + (3 - it % 4) * 2 + 2).toInt(16).toByte()
            }).hostAddress
            // IPv4 rows store the address as one little-endian word, so its bytes are read back to
            // front.
            val next: String = hexAddress.substring(hexAddress.length - 8)
            val w: Int = next.substring(6, 8).toIntOrNull(16) ?: -1
            val x: Int = next.substring(4, 6).toIntOrNull(16) ?: -1
            val y: Int = next.substring(2, 4).toIntOrNull(16) ?: -1
            val z: Int = next.substring(0, 2).toIntOrNull(16) ?: -1
            if (w < 0 || x < 0 || y < 0 || z < 0) {
                return null
            }
            return "$w.$x.$y.$z"
        }
    }
}
