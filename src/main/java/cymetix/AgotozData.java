/*
 * Wraps a configuration record held by the gomobile Seq runtime as a Java object with fourteen
 * properties: thirteen strings and one boolean debug flag. Each instance stores only an integer
 * reference number, and every getter and setter is native and works on the Go value behind that
 * number, so the Java object keeps no field values of its own. An instance either wraps a
 * reference passed in or allocates a new value through __New, and both paths register it with
 * Seq.trackGoRef. Equality, hashing and the text form call the native getters each time they run.
 */
package cymetix;

import go.Seq;

import java.util.Arrays;

public final class AgotozData implements Seq.Proxy {
    /**
     * Reference number that identifies the Go value; it is final, so a proxy stays bound to one
     * value for its whole life.
     */
    private final int refnum;

    static {
        // Runs before any native member of this class can be called, so Cymetix.touch always
        // happens first.
        Cymetix.touch();
    }

    /**
     * Wraps a value that already exists, identified by refnum, and registers this proxy with Seq
     * so the Go side knows a Java object refers to it.
     */
    public AgotozData(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Compares by content, not by reference number: two proxies over different Go values are equal
     * when all fourteen properties match. Strings are compared null-safely, so two null values
     * count as equal while null and a non-null value do not. The comparison returns false at the
     * first property that differs, in the order BaseApi, ApiToken, AuthCodeId, and so on.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof AgotozData)) {
            return false;
        }
        AgotozData that = (AgotozData)o;
        boolean eq = true;
        {
            java.lang.String thisBaseApi = getBaseApi();
            java.lang.String thatBaseApi = that.getBaseApi();
            eq = (thisBaseApi == null) ? (thatBaseApi == null) : thisBaseApi.equals(thatBaseApi);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisApiToken = getApiToken();
            java.lang.String thatApiToken = that.getApiToken();
            eq = (thisApiToken == null) ? (thatApiToken == null) : thisApiToken.equals(thatApiToken);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisAuthCodeId = getAuthCodeId();
            java.lang.String thatAuthCodeId = that.getAuthCodeId();
            eq = (thisAuthCodeId == null) ? (thatAuthCodeId == null) : thisAuthCodeId.equals(thatAuthCodeId);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisAppIds = getAppIds();
            java.lang.String thatAppIds = that.getAppIds();
            eq = (thisAppIds == null) ? (thatAppIds == null) : thisAppIds.equals(thatAppIds);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisRouteApi = getRouteApi();
            java.lang.String thatRouteApi = that.getRouteApi();
            eq = (thisRouteApi == null) ? (thatRouteApi == null) : thisRouteApi.equals(thatRouteApi);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisRDnsServer = getRDnsServer();
            java.lang.String thatRDnsServer = that.getRDnsServer();
            eq = (thisRDnsServer == null) ? (thatRDnsServer == null) : thisRDnsServer.equals(thatRDnsServer);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisApps = getApps();
            java.lang.String thatApps = that.getApps();
            eq = (thisApps == null) ? (thatApps == null) : thisApps.equals(thatApps);
        }
        if (!eq) { return false; }
        // Debug is a primitive boolean, so plain == is enough and no null check is needed.
        eq = getDebug() == that.getDebug();
        if (!eq) { return false; }
        {
            java.lang.String thisUserName = getUserName();
            java.lang.String thatUserName = that.getUserName();
            eq = (thisUserName == null) ? (thatUserName == null) : thisUserName.equals(thatUserName);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisPassword = getPassword();
            java.lang.String thatPassword = that.getPassword();
            eq = (thisPassword == null) ? (thatPassword == null) : thisPassword.equals(thatPassword);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisPopAddr = getPopAddr();
            java.lang.String thatPopAddr = that.getPopAddr();
            eq = (thisPopAddr == null) ? (thatPopAddr == null) : thisPopAddr.equals(thatPopAddr);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisLogFile = getLogFile();
            java.lang.String thatLogFile = that.getLogFile();
            eq = (thisLogFile == null) ? (thatLogFile == null) : thisLogFile.equals(thatLogFile);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisGeoPath = getGeoPath();
            java.lang.String thatGeoPath = that.getGeoPath();
            eq = (thisGeoPath == null) ? (thatGeoPath == null) : thisGeoPath.equals(thatGeoPath);
        }
        if (!eq) { return false; }
        {
            java.lang.String thisLocalDNS = getLocalDNS();
            java.lang.String thatLocalDNS = that.getLocalDNS();
            eq = (thisLocalDNS == null) ? (thatLocalDNS == null) : thisLocalDNS.equals(thatLocalDNS);
        }
        if (!eq) { return false; }
        return true;
    }

    /**
     * Hashes the same fourteen values that equals compares, so equal objects get equal hashes. The
     * boolean is boxed, and Boolean hashes true as 1231 and false as 1237. The values are read at
     * call time, so a setter that runs after the object is placed in a hash-based collection
     * changes the hash it would report.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {getBaseApi(), getApiToken(), getAuthCodeId(), getAppIds(), getRouteApi(), getRDnsServer(), getApps(), getDebug(), getUserName(), getPassword(), getPopAddr(), getLogFile(), getGeoPath(), getLocalDNS()});
    }

    /**
     * Raises the Seq reference count for this value and hands back the same number, so the
     * receiver can refer to the value.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Lists every property as Name:value followed by a comma, so the text ends with ",}". A null
     * string is written as "null".
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AgotozData").append("{");
        b.append("BaseApi:").append(getBaseApi()).append(",");
        b.append("ApiToken:").append(getApiToken()).append(",");
        b.append("AuthCodeId:").append(getAuthCodeId()).append(",");
        b.append("AppIds:").append(getAppIds()).append(",");
        b.append("RouteApi:").append(getRouteApi()).append(",");
        b.append("RDnsServer:").append(getRDnsServer()).append(",");
        b.append("Apps:").append(getApps()).append(",");
        b.append("Debug:").append(getDebug()).append(",");
        b.append("UserName:").append(getUserName()).append(",");
        b.append("Password:").append(getPassword()).append(",");
        b.append("PopAddr:").append(getPopAddr()).append(",");
        b.append("LogFile:").append(getLogFile()).append(",");
        b.append("GeoPath:").append(getGeoPath()).append(",");
        b.append("LocalDNS:").append(getLocalDNS()).append(",");
        return b.append("}").toString();
    }

    /**
     * Allocates a new Go value through __New and tracks it the same way the wrapping constructor
     * does.
     */
    public AgotozData() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Returns the reference number of a newly created value; it is called only from the
     * no-argument constructor.
     */
    private static native int __New();

    /**
     * Each property is a native getter and setter pair that reads or writes the Go value directly,
     * so a change made through one proxy is seen by every other proxy that holds the same
     * reference number.
     */
    public final native java.lang.String getApiToken();
    public final native void setApiToken(java.lang.String v);

    public final native java.lang.String getAppIds();
    public final native void setAppIds(java.lang.String v);

    public final native java.lang.String getApps();
    public final native void setApps(java.lang.String v);

    public final native java.lang.String getAuthCodeId();
    public final native void setAuthCodeId(java.lang.String v);

    public final native java.lang.String getBaseApi();
    public final native void setBaseApi(java.lang.String v);

    /**
     * Debug is the only non-string property.
     */
    public final native boolean getDebug();
    public final native void setDebug(boolean v);

    public final native java.lang.String getGeoPath();
    public final native void setGeoPath(java.lang.String v);

    public final native java.lang.String getLocalDNS();
    public final native void setLocalDNS(java.lang.String v);

    public final native java.lang.String getLogFile();
    public final native void setLogFile(java.lang.String v);

    public final native java.lang.String getPassword();
    public final native void setPassword(java.lang.String v);

    public final native java.lang.String getPopAddr();
    public final native void setPopAddr(java.lang.String v);

    public final native java.lang.String getRDnsServer();
    public final native void setRDnsServer(java.lang.String v);

    public final native java.lang.String getRouteApi();
    public final native void setRouteApi(java.lang.String v);

    public final native java.lang.String getUserName();
    public final native void setUserName(java.lang.String v);

}
