/*
 * Stand-in for the tunnel engine's gomobile binding (package cymetix; its AAR is not served by any
 * registry): the traffic figures Cymetix.getTrafficStats answers.
 */
package cymetix;

/**
 * An immutable snapshot of Cymetix's running flag and byte counters.
 */
public final class TrafficStats {
    private final boolean running;
    private final long tx;
    private final long rx;

    TrafficStats(boolean running, long tx, long rx) {
        this.running = running;
        this.tx = tx;
        this.rx = rx;
    }

    public boolean isRunning() {
        return running;
    }

    /** Bytes the apps sent into the tunnel since start. */
    public long getTx() {
        return tx;
    }

    /** Bytes handed back to the apps through the tunnel since start. */
    public long getRx() {
        return rx;
    }
}
