/*
 * Host half of the tunnel-engine stand-in: a Robolectric shadow that serves the native members of
 * cymetix/AgotozData.java (the gomobile proxy of the engine's config object, kept unchanged) on the
 * JVM, where no engine library can be loaded. The engine object lives in go.Seq's field table
 * (stubs/sdk/go/Seq.java) under the proxy's refnum: __New allocates it, each getter and setter
 * reads or writes its field by the Go name. Registered in src/test/resources/robolectric.properties.
 */
package cymetix;

import go.Seq;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(AgotozData.class)
public class ShadowAgotozData {
    @RealObject
    private AgotozData real;

    @Implementation
    protected static int __New() {
        return Seq.newGoObject();
    }

    private String get(String name) {
        return (String) Seq.getField(refnum(), name);
    }

    private void set(String name, Object value) {
        Seq.setField(refnum(), name, value);
    }

    private int refnum() {
        return ReflectionHelpers.<Integer>getField(real, "refnum");
    }

    @Implementation
    protected String getApiToken() {
        return get("ApiToken");
    }

    @Implementation
    protected void setApiToken(String v) {
        set("ApiToken", v);
    }

    @Implementation
    protected String getAppIds() {
        return get("AppIds");
    }

    @Implementation
    protected void setAppIds(String v) {
        set("AppIds", v);
    }

    @Implementation
    protected String getApps() {
        return get("Apps");
    }

    @Implementation
    protected void setApps(String v) {
        set("Apps", v);
    }

    @Implementation
    protected String getAuthCodeId() {
        return get("AuthCodeId");
    }

    @Implementation
    protected void setAuthCodeId(String v) {
        set("AuthCodeId", v);
    }

    @Implementation
    protected String getBaseApi() {
        return get("BaseApi");
    }

    @Implementation
    protected void setBaseApi(String v) {
        set("BaseApi", v);
    }

    @Implementation
    protected boolean getDebug() {
        return Boolean.TRUE.equals(Seq.getField(refnum(), "Debug"));
    }

    @Implementation
    protected void setDebug(boolean v) {
        set("Debug", v);
    }

    @Implementation
    protected String getGeoPath() {
        return get("GeoPath");
    }

    @Implementation
    protected void setGeoPath(String v) {
        set("GeoPath", v);
    }

    @Implementation
    protected String getLocalDNS() {
        return get("LocalDNS");
    }

    @Implementation
    protected void setLocalDNS(String v) {
        set("LocalDNS", v);
    }

    @Implementation
    protected String getLogFile() {
        return get("LogFile");
    }

    @Implementation
    protected void setLogFile(String v) {
        set("LogFile", v);
    }

    @Implementation
    protected String getPassword() {
        return get("Password");
    }

    @Implementation
    protected void setPassword(String v) {
        set("Password", v);
    }

    @Implementation
    protected String getPopAddr() {
        return get("PopAddr");
    }

    @Implementation
    protected void setPopAddr(String v) {
        set("PopAddr", v);
    }

    @Implementation
    protected String getRDnsServer() {
        return get("RDnsServer");
    }

    @Implementation
    protected void setRDnsServer(String v) {
        set("RDnsServer", v);
    }

    @Implementation
    protected String getRouteApi() {
        return get("RouteApi");
    }

    @Implementation
    protected void setRouteApi(String v) {
        set("RouteApi", v);
    }

    @Implementation
    protected String getUserName() {
        return get("UserName");
    }

    @Implementation
    protected void setUserName(String v) {
        set("UserName", v);
    }
}
