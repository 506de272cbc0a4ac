/*
 * Stand-in for the Java runtime of the tunnel engine's gomobile binding (go.Seq; the engine's AAR
 * is not served by any registry). Written from the calls in cymetix/AgotozData.java.
 *
 * The real binding keeps each engine object on the Go side and lets Java proxies refer to it by a
 * reference number (refnum). Here the "Go side" is the table below: one entry per engine object,
 * holding its fields by their Go names (BaseApi, ApiToken, ...) and a count of the Java proxies
 * that hold it. Whatever serves AgotozData's native members (__New, the getters and setters)
 * keeps the fields here: newGoObject for __New, getField / setField for the accessors.
 */
package go;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps engine objects as field maps in one static table keyed by refnum, numbered up from 1. An
 * unknown refnum gets an empty object on first use, and since counts only rise, no entry is ever
 * removed.
 */
public final class Seq {

    /** A Java proxy of an engine object. */
    public interface Proxy {
        /** Hands out the proxy's refnum, counting one more holder of the engine object. */
        int incRefnum();
    }

    private static final class GoObject {
        final Map<String, Object> fields = new HashMap<>();
        int refs;
    }

    private static final Map<Integer, GoObject> goObjects = new HashMap<>();
    private static int nextRefnum = 1;

    private Seq() {
    }

    /** Allocates a new engine object with every field unset; answers its refnum. */
    public static synchronized int newGoObject() {
        int refnum = nextRefnum++;
        goObjects.put(refnum, new GoObject());
        return refnum;
    }

    /** Registers a proxy created for refnum (a new one, or one wrapping a refnum handed over). */
    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        object(refnum).refs++;
    }

    /** Counts one more holder of the engine object before its refnum is handed on. */
    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        object(refnum).refs++;
    }

    /** A field of an engine object by its Go name; null while unset. */
    public static synchronized Object getField(int refnum, String name) {
        return object(refnum).fields.get(name);
    }

    public static synchronized void setField(int refnum, String name, Object value) {
        object(refnum).fields.put(name, value);
    }

    private static GoObject object(int refnum) {
        GoObject o = goObjects.get(refnum);
        if (o == null) {
            o = new GoObject();
            goObjects.put(refnum, o);
        }
        return o;
    }
}
