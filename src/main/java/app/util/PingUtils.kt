/*
 * Measures round-trip time and packet loss to a host in two ways. getLossAndAvgRtt runs the system
 * ping and reads its summary with parsePing, while ping times TCP connects or UDP echoes itself.
 * Both end in result, which joins the rounded average and the lost count.
 */
package app.util

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * The network probes (app.util.ProbeUtils): each sends [count] packets to a host and answers
 * "<average round trip, ms>_<packets lost>", e.g. "35_2", or "" when the probe could not run.
 * When every packet is lost the average is 0. They block: run them off the main thread.
 */
object PingUtils {

    /**
     * One timeout serves every probe: the TCP connect, the wait for a UDP reply, and ping's -W
     * wait per reply (as 2 whole seconds).
     */
    private const val TIMEOUT_MS = 2000

    /** ICMP, with the system's ping: [count] echoes [intervalSec] apart, within [deadlineSec] (0 = none). */
    fun getLossAndAvgRtt(host: String, count: Int, intervalSec: Int, deadlineSec: Int): String {
        val target = host.trim().let { if (it.count { c -> c == ':' } == 1) it.substringBefore(':') else it }
        if (target.isEmpty() || count <= 0) return ""
        val command = mutableListOf("ping", "-n", "-c", count.toString(), "-W", (TIMEOUT_MS / 1000).toString())
        // Below a second the interval is the shortest one a plain user may ask for.
        command += listOf("-i", if (intervalSec > 0) intervalSec.toString() else "0.2")
        if (deadlineSec > 0) command += listOf("-w", deadlineSec.toString())
        command += target
        return try {
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            // Without a deadline, the limit allows each echo its interval plus 3 s, plus 5 s
            // overall: 4 echoes 1 s apart give 4 × 4 + 5 = 21 s.
            val limit = if (deadlineSec > 0) deadlineSec.toLong() + 5 else count.toLong() * (intervalSec + 3) + 5
            if (!process.waitFor(limit, TimeUnit.SECONDS)) process.destroy()
            parsePing(output)
        } catch (e: Exception) {
            ""
        }
    }

    /** TCP ("tcp": time to connect) or UDP ("udp": time to an echo of the packet) to [host]:[port]. */
    fun ping(host: String, port: Int, count: Int, intervalMs: Int, protocol: String): String {
        if (host.isBlank() || count <= 0) return ""
        val udp = protocol.lowercase(Locale.ROOT) == "udp"
        val times = ArrayList<Long>()
        var lost = 0
        for (i in 0 until count) {
            // There is no wait before the first packet; later ones are intervalMs apart.
            if (i > 0 && intervalMs > 0) Thread.sleep(intervalMs.toLong())
            val time = try {
                if (udp) udpEcho(host, port) else tcpConnect(host, port)
            } catch (e: Exception) {
                null
            }
            // Any failure, such as a timeout, a refused connection or an unknown host, counts as
            // one lost packet. An unreachable host therefore gives "0_<count>".
            if (time == null) lost++ else times += time
        }
        // The average covers only answered packets: 30 ms and 41 ms with one loss give "36_1".
        return result(if (times.isEmpty()) 0 else times.average().roundToInt(), lost)
    }

    private fun tcpConnect(host: String, port: Int): Long {
        val start = System.nanoTime()
        // InetSocketAddress resolves the name when it is created, after start, so the time
        // includes the lookup.
        Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
    }

    private fun udpEcho(host: String, port: Int): Long {
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT_MS
            val data = "probe".toByteArray()
            val start = System.nanoTime()
            socket.send(DatagramPacket(data, data.size, InetAddress.getByName(host), port))
            // Only the arrival of a reply is timed, and its content is not checked. No reply
            // within TIMEOUT_MS throws, which counts as a loss.
            socket.receive(DatagramPacket(ByteArray(512), 512))
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        }
    }

    /** Reads "N packets transmitted, M received" and "rtt min/avg/max/mdev = a/b/c/d ms". */
    internal fun parsePing(output: String): String {
        // Matches both "2 received" and "2 packets received". Output without this line gives "".
        val counts = Regex("(\\d+) packets transmitted, (\\d+) (packets )?received").find(output) ?: return ""
        val sent = counts.groupValues[1].toInt()
        val received = counts.groupValues[2].toInt()
        // Takes the middle number of min/avg/max: "= 10.1/35.4/60.2/5.0 ms" gives 35. With no rtt
        // line, as when every packet is lost, the average is 0.
        val avg = Regex("= [\\d.]+/([\\d.]+)/").find(output)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
        return result(avg.roundToInt(), sent - received)
    }

    private fun result(avgRtt: Int, lost: Int) = "${avgRtt}_$lost"
}
