/*
 * Stand-in for the tunnel engine's gomobile binding (package cymetix; its AAR is not served by any
 * registry): what the engine asks of the Android side (see Cymetix). Go ints are Java longs here.
 */
package cymetix;

/**
 * Cymetix calls getAppName once for each new TCP or UDP flow it reads.
 */
public interface VpnService {
    /**
     * The package that owns a flow seen in the tunnel: protocol is IPPROTO_TCP (6) or IPPROTO_UDP
     * (17), srcPort the local port on the tunnel address, ipAddr and port the remote end.
     */
    String getAppName(long protocol, long srcPort, String ipAddr, long port);

    /** Keeps a socket of the engine's own out of the tunnel. */
    void protect(long fd);
}
