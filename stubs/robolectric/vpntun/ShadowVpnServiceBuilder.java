// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder, which Robolectric cannot
// run. It records what the service configures and establishes a plain device file (/dev/null opened
// read-write: reads end at once, writes are dropped), or null while VpnService.prepare would still
// ask for consent, as the OS does.
package vpntun;

import android.net.IpPrefix;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final List<ShadowVpnServiceBuilder> established = new ArrayList<>();

    @RealObject private VpnService.Builder realBuilder;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> excludedRoutes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public final List<Network> underlyingNetworks = new ArrayList<>();
    /** What establish() returned: the TUN the service holds, until it closes it. */
    public ParcelFileDescriptor tun;

    /** The builders whose establish() was called, oldest first. */
    public static synchronized List<ShadowVpnServiceBuilder> established() {
        return new ArrayList<>(established);
    }

    @Resetter
    public static synchronized void reset() {
        established.clear();
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        // The flag is ignored, unlike VpnService.Builder, which sets whether the established
        // descriptor blocks.
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        checkPrefix(numeric(address), prefixLength);
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        InetAddress parsed = numeric(address);
        checkPrefix(parsed, prefixLength);
        byte[] bytes = parsed.getAddress();
        for (int bit = prefixLength; bit < bytes.length * 8; bit++) {
            if ((bytes[bit / 8] & (0x80 >> (bit % 8))) != 0) throw new IllegalArgumentException("Bad address");
        }
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(prefix.toString());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        // VpnService.Builder also refuses loopback and any-local DNS addresses; this stub only
        // checks the parse.
        numeric(address);
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        // Any name is kept, unlike VpnService.Builder, which throws
        // PackageManager.NameNotFoundException for a package that is not installed.
        disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        underlyingNetworks.clear();
        if (networks != null) underlyingNetworks.addAll(Arrays.asList(networks));
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        synchronized (ShadowVpnServiceBuilder.class) {
            established.add(this);
        }
        Log.i("TUN", "establish session=" + session + " mtu=" + mtu + " addresses=" + addresses + " routes=" + routes
                + " excludedRoutes=" + excludedRoutes + " dns=" + dnsServers + " disallowedApps=" + disallowedApps);
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        tun = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        return tun;
    }

    /** Parses a numeric IPv4 or IPv6 address, as the OS does; names are not looked up. */
    private static InetAddress numeric(String address) {
        boolean v4 = address.matches("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");
        try {
            if (v4 || address.contains(":")) return InetAddress.getByName(address);
        } catch (IOException ignored) {
            // falls through to the refusal below
        }
        throw new IllegalArgumentException("Bad address: " + address);
    }

    private static void checkPrefix(InetAddress address, int prefixLength) {
        // Loopback addresses pass here, unlike VpnService.Builder, which refuses them with
        // IllegalArgumentException in addAddress and addRoute.
        if (prefixLength < 0 || prefixLength > address.getAddress().length * 8) {
            throw new IllegalArgumentException("Bad prefix length " + prefixLength);
        }
    }
}
