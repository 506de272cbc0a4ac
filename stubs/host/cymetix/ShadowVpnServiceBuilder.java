/*
 * Host stand-in for the device's tunnel interface: a Robolectric shadow of VpnService.Builder
 * (on the JVM its address parsing needs Android's libcore, and establish has no VPN service to
 * ask). It keeps the builder's rules: addresses, routes and DNS servers must be numeric, an
 * allowed or disallowed app must be installed, the two lists cannot be mixed, and establish answers
 * null while the user has not consented (VpnService.prepare gives an Intent). The interface it
 * establishes is a file, tun0 in the service's cache folder: what the apps send into the tunnel is
 * what is written there. Registered in src/test/resources/robolectric.properties.
 */
package cymetix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static List<String> lastAllowed = Collections.emptyList();
    private static List<String> lastDisallowed = Collections.emptyList();
    private static File lastTunnel;

    @RealObject
    private VpnService.Builder real;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> allowed = new ArrayList<>();
    private final List<String> disallowed = new ArrayList<>();

    /** The apps allowed into the last established tunnel (empty: every app but the disallowed). */
    public static List<String> getAllowedApplications() {
        return lastAllowed;
    }

    public static List<String> getDisallowedApplications() {
        return lastDisallowed;
    }

    /** The file standing for the last established tunnel interface. */
    public static File getTunnelFile() {
        return lastTunnel;
    }

    @Resetter
    public static void reset() {
        lastAllowed = Collections.emptyList();
        lastDisallowed = Collections.emptyList();
        lastTunnel = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(numeric(address, prefixLength));
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        // Routes are only checked and recorded, and establish never applies them; Android's
        // builder sends the traffic for these routes into the tunnel.
        routes.add(numeric(address, prefixLength));
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        // DNS servers are only checked and recorded, and nothing is configured from them, unlike
        // the device, where the tunnel's DNS settings come from them.
        dnsServers.add(numeric(address, -1));
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!disallowed.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        verifyApp(packageName);
        allowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!allowed.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        verifyApp(packageName);
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnService service = service();
        if (VpnService.prepare(service) != null) {
            return null;
        }
        if (addresses.isEmpty()) {
            throw new IllegalArgumentException("no address");
        }
        File tunnel = new File(service.getCacheDir(), "tun0");
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tunnel,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            lastAllowed = Collections.unmodifiableList(new ArrayList<>(allowed));
            lastDisallowed = Collections.unmodifiableList(new ArrayList<>(disallowed));
            lastTunnel = tunnel;
            return pfd;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private VpnService service() {
        return ReflectionHelpers.getField(real, "this$0");
    }

    private void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        Context context = service();
        context.getPackageManager().getApplicationInfo(packageName, 0);
    }

    /** "a.b.c.d" or an IPv6 literal with a prefix that fits it (-1: no prefix). */
    private static String numeric(String address, int prefixLength) {
        boolean v6 = address.contains(":");
        boolean ok = v6 ? address.matches("[0-9a-fA-F:.]+") : address.matches("(\\d{1,3})(\\.\\d{1,3}){3}");
        if (ok && !v6) {
            for (String part : address.split("\\.")) {
                ok &= Integer.parseInt(part) <= 255;
            }
        }
        if (!ok || prefixLength < -1 || prefixLength > (v6 ? 128 : 32)) {
            throw new IllegalArgumentException("Bad address " + address + "/" + prefixLength);
        }
        return prefixLength < 0 ? address : address + "/" + prefixLength;
    }
}
