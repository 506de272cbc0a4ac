/*
 * Stand-in for the tunnel engine's gomobile binding (package cymetix; its AAR is not served by any
 * registry): the listener through which the engine reports its state (see Cymetix).
 */
package cymetix;

/**
 * Cymetix calls these outside its lock, after start or stop.
 */
public interface StatsListener {
    /** The tunnel is up and carrying traffic. */
    void started();

    /** The tunnel is down; the engine has let go of the descriptor. */
    void stopped();

    void error(String message);
}
