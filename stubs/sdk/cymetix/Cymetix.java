/*
 * Stand-in for the tunnel engine, a gomobile binding of the Go package cymetix whose AAR no
 * registry serves. Written from its callers (SimpleVpnService, cymetix/AgotozData.java); it relays
 * no traffic, it does the engine's visible work from its input:
 * - initAgotoz checks the config and answers "0,ok" or "<code>,<message>" (the message has no
 *   comma, so the caller's split(",")[1] is the whole message);
 * - start takes over the tunnel descriptor (on a host JVM through /proc/self/fd), reports started
 *   (it fails while a tunnel is already up),
 *   reads the packets the apps send into it (tx counts their bytes; nothing is relayed back, so rx
 *   stays 0), and asks the VpnService for the owning app of each new TCP/UDP flow;
 * - stop closes the descriptor and reports stopped (also after a failed start, since that is the
 *   caller's only way to stop its service);
 * - startLocalService answers "/api/stats" on a filesystem-namespace local socket with
 *   {"isRunning":..,"startTime":<epoch seconds>,"tx":..,"rx":..};
 * - its log lines go to logcat under the tag GoLog and to the config's logFile.
 * The config's fields are read through AgotozData's native accessors, which must be served (see
 * go.Seq).
 */
package cymetix;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps all engine state in static fields under the class lock, calling listeners and logging
 * outside it. initAgotoz keeps the config only when check passes. start needs that config, a
 * non-negative fd and no running tunnel; it drops any tunnel already held and hands the stream to
 * a daemon pump thread. That thread retries every 50 ms and exits once running is false or tunIn
 * is another stream. stop acts only after a start and clears running, which both the pump and the
 * stats answer read. startLocalService keeps its server when the path is unchanged, else rebinds.
 */
public abstract class Cymetix {
    private static final String TAG = "GoLog";

    private static AgotozData config;
    private static String logFile;
    private static VpnService vpnService;
    private static StatsListener listener;

    /** A start was made and no stop since. */
    private static boolean active;
    private static boolean running;
    private static long startTime;
    private static long tx;
    private static long rx;
    private static ParcelFileDescriptor tunPfd;
    private static InputStream tunIn;
    private static Thread tunThread;

    private static LocalSocket statsSocket;
    private static LocalServerSocket statsServer;
    private static String statsPath;

    private Cymetix() {
    }

    /** Loads the package; called before any engine object is made. */
    public static void touch() {
    }

    public static String initAgotoz(AgotozData d) {
        String error = check(d);
        synchronized (Cymetix.class) {
            config = error == null ? d : null;
            logFile = d == null ? null : d.getLogFile();
        }
        if (error != null) {
            log("init failed: " + error);
            return error;
        }
        log("init ok: appIds " + d.getAppIds());
        return "0,ok";
    }

    private static String check(AgotozData d) {
        if (d == null) {
            return "1,no config";
        }
        if (!isUrl(d.getBaseApi())) {
            return "2,invalid baseApi";
        }
        if (isEmpty(d.getApiToken())) {
            return "3,no apiToken";
        }
        if (isEmpty(d.getAuthCodeId())) {
            return "3,no authCodeId";
        }
        if (isEmpty(d.getAppIds())) {
            return "4,no appIds";
        }
        for (String id : d.getAppIds().split(",")) {
            if (!id.trim().matches("-?\\d+")) {
                return "4,invalid appIds";
            }
        }
        if (!isEmpty(d.getRouteApi()) && !isUrl(d.getRouteApi())) {
            return "5,invalid routeApi";
        }
        if (!isEmpty(d.getRDnsServer()) && !isHostPort(d.getRDnsServer())) {
            return "6,invalid rDnsServer";
        }
        return null;
    }

    public static synchronized void setVpnService(VpnService service) {
        vpnService = service;
    }

    public static synchronized void setStatsListener(StatsListener l) {
        listener = l;
    }

    /** Takes over fd (the caller has detached it); false when there is no valid config or fd. */
    public static boolean start(int fd) {
        boolean ok;
        StatsListener l;
        synchronized (Cymetix.class) {
            // A tunnel already up is not replaced: the second start fails (and the caller's stop
            // then takes both down).
            boolean busy = running;
            closeTun();
            active = true;
            ok = config != null && fd >= 0 && !busy;
            if (ok) {
                running = true;
                startTime = System.currentTimeMillis() / 1000;
                tx = 0;
                rx = 0;
                final InputStream in = openTun(fd);
                tunIn = in;
                tunThread = new Thread(() -> pump(in), "cymetix-tun");
                tunThread.setDaemon(true);
                tunThread.start();
            }
            l = listener;
        }
        if (!ok) {
            String message = "start failed: " + (fd < 0 ? "invalid fd " + fd : config == null ? "not initialised" : "already running");
            log(message);
            if (l != null) {
                l.error(message);
            }
            return false;
        }
        log("started on fd " + fd);
        if (l != null) {
            l.started();
        }
        return true;
    }

    public static void stop() {
        StatsListener l;
        synchronized (Cymetix.class) {
            if (!active) {
                return;
            }
            active = false;
            running = false;
            closeTun();
            l = listener;
        }
        log("stopped");
        if (l != null) {
            l.stopped();
        }
    }

    public static synchronized TrafficStats getTrafficStats() {
        return new TrafficStats(running, tx, rx);
    }

    /** Serves the stats at path (a filesystem-namespace socket) until the process ends. */
    public static void startLocalService(String path) {
        synchronized (Cymetix.class) {
            if (statsServer != null && path.equals(statsPath)) {
                return;
            }
            closeStatsServer();
            try {
                new File(path).delete();
                LocalSocket bound = new LocalSocket();
                bound.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
                final LocalServerSocket server = new LocalServerSocket(bound.getFileDescriptor());
                statsSocket = bound;
                statsServer = server;
                statsPath = path;
                Thread t = new Thread(() -> serve(server), "cymetix-stats");
                t.setDaemon(true);
                t.start();
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "local service on " + path + " failed: " + e);
            }
        }
    }

    private static void serve(LocalServerSocket server) {
        while (true) {
            LocalSocket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            try (LocalSocket c = client) {
                byte[] buf = new byte[512];
                int n = c.getInputStream().read(buf);
                String request = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
                OutputStream out = c.getOutputStream();
                out.write(answer(request).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                Log.w(TAG, "local service client: " + e);
            }
        }
    }

    /** Takes "/api/stats" alone or as the path of an HTTP-style request line. */
    private static String answer(String request) {
        String path = "";
        for (String part : request.trim().split("\\s+")) {
            if (part.startsWith("/")) {
                path = part;
                break;
            }
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (!path.equals("/api/stats")) {
            return "{\"error\":\"not found\"}";
        }
        synchronized (Cymetix.class) {
            return "{\"isRunning\":" + running + ",\"startTime\":" + (running ? startTime : 0)
                    + ",\"tx\":" + tx + ",\"rx\":" + rx + "}";
        }
    }

    private static InputStream openTun(int fd) {
        try {
            tunPfd = ParcelFileDescriptor.adoptFd(fd);
            return new FileInputStream(tunPfd.getFileDescriptor());
        } catch (Exception | LinkageError e) {
            tunPfd = null;
            // A host JVM has no adoptFd: the same descriptor is reached through /proc.
            try {
                return new FileInputStream("/proc/self/fd/" + fd);
            } catch (IOException e2) {
                // No readable descriptor: the counters stay at zero.
                Log.w(TAG, "tunnel fd " + fd + " not readable: " + e);
                return null;
            }
        }
    }

    /** Reads the tunnel until it is closed or replaced; a read error ends the counting. */
    private static void pump(InputStream in) {
        byte[] packet = new byte[32767];
        Set<String> flows = new HashSet<>();
        while (true) {
            synchronized (Cymetix.class) {
                if (!running || tunIn != in) {
                    return;
                }
            }
            int n = -1;
            if (in != null) {
                try {
                    n = in.read(packet);
                } catch (IOException e) {
                    synchronized (Cymetix.class) {
                        if (!running || tunIn != in) {
                            return;
                        }
                    }
                    if (!String.valueOf(e.getMessage()).contains("EAGAIN")
                            && !String.valueOf(e.getMessage()).contains("temporarily unavailable")) {
                        log("tunnel read failed: " + e.getMessage());
                        in = null;
                    }
                }
            }
            if (n <= 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            synchronized (Cymetix.class) {
                if (tunIn == in) {
                    tx += n;
                }
            }
            lookUpOwner(packet, n, flows);
        }
    }

    /** Asks the VpnService once for each new TCP/UDP flow in an IPv4 or IPv6 packet. */
    private static void lookUpOwner(byte[] p, int n, Set<String> flows) {
        VpnService service;
        synchronized (Cymetix.class) {
            service = vpnService;
        }
        int version = (p[0] >> 4) & 0xf;
        int protocol;
        int at;
        byte[] dst;
        if (version == 4 && n >= 20) {
            protocol = p[9] & 0xff;
            at = (p[0] & 0xf) * 4;
            dst = Arrays.copyOfRange(p, 16, 20);
        } else if (version == 6 && n >= 40) {
            protocol = p[6] & 0xff;
            at = 40;
            dst = Arrays.copyOfRange(p, 24, 40);
        } else {
            return;
        }
        if (service == null || (protocol != 6 && protocol != 17) || n < at + 4) {
            return;
        }
        int srcPort = ((p[at] & 0xff) << 8) | (p[at + 1] & 0xff);
        int dstPort = ((p[at + 2] & 0xff) << 8) | (p[at + 3] & 0xff);
        String ip;
        try {
            ip = InetAddress.getByAddress(dst).getHostAddress();
        } catch (UnknownHostException e) {
            return;
        }
        String flow = protocol + " " + srcPort + " " + ip + " " + dstPort;
        if (flows.size() >= 4096) {
            flows.clear();
        }
        if (!flows.add(flow)) {
            return;
        }
        try {
            log("flow " + flow + " app " + service.getAppName(protocol, srcPort, ip, dstPort));
        } catch (RuntimeException e) {
            log("flow " + flow + " owner lookup failed: " + e);
        }
    }

    private static void closeTun() {
        running = false;
        try {
            if (tunIn != null) {
                tunIn.close();
            }
            if (tunPfd != null) {
                tunPfd.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "closing tunnel: " + e);
        }
        if (tunThread != null) {
            tunThread.interrupt();
        }
        tunIn = null;
        tunPfd = null;
        tunThread = null;
    }

    private static void closeStatsServer() {
        try {
            if (statsServer != null) {
                statsServer.close();
            }
            if (statsSocket != null) {
                statsSocket.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "closing local service: " + e);
        }
        statsServer = null;
        statsSocket = null;
        statsPath = null;
    }

    private static void log(String message) {
        Log.i(TAG, message);
        String file;
        synchronized (Cymetix.class) {
            file = logFile;
        }
        if (isEmpty(file)) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        File f = new File(file);
        File dir = f.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (Writer w = new FileWriter(f, true)) {
            w.write(time + " " + TAG + " " + message + "\n");
        } catch (IOException e) {
            Log.w(TAG, "log file " + file + ": " + e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isUrl(String s) {
        if (isEmpty(s)) {
            return false;
        }
        try {
            URI u = new URI(s.trim());
            return ("http".equals(u.getScheme()) || "https".equals(u.getScheme())) && u.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean isHostPort(String s) {
        int colon = s.lastIndexOf(':');
        if (colon <= 0) {
            return false;
        }
        try {
            int port = Integer.parseInt(s.substring(colon + 1).trim());
            return port > 0 && port < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
