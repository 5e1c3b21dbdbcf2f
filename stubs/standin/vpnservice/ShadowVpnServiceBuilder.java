package vpnservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stand-in for VpnService.Builder, whose system service and address checks Robolectric lacks: it
 * keeps the interface the app asks for (addresses, routes, DNS servers, MTU, apps) and establish
 * opens a file standing for the tun device. No traffic goes through it. As a phone's system does,
 * a successful establish brings up the VPN network and broadcasts the connectivity change.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The interface of the last establish call, one "kind value" entry each ("fd n": the tun's). */
    public static final List<String> ESTABLISHED = new ArrayList<>();
    private final List<String> config = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        config.add("session " + session);
        // Returns null where the real Builder returns itself, so chained calls throw
        // NullPointerException in this stub.
        return null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        config.add("address " + numeric(address, prefixLength));
        return null;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        config.add("route " + numeric(address, prefixLength));
        return null;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        config.add("dns " + numeric(address, 32));
        return null;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        config.add("mtu " + mtu);
        return null;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        config.add("allowed " + packageName);
        return null;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        config.add("disallowed " + packageName);
        return null;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        synchronized (ESTABLISHED) {
            ESTABLISHED.clear();
            ESTABLISHED.addAll(config);
            ESTABLISHED.add("fd " + descriptor.getFd());
        }
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return descriptor;
    }

    private static String numeric(String address, int prefixLength) {
        try {
            InetAddress parsed = InetAddress.getByName(address);
            // The prefix is capped at 32 and the text must equal getHostAddress, so IPv6 addresses
            // that the real Builder accepts are rejected here.
            if (!address.equals(parsed.getHostAddress()) || prefixLength < 0 || prefixLength > 32) {
                throw new IllegalArgumentException("Bad address " + address + "/" + prefixLength);
            }
            return address + "/" + prefixLength;
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad address " + address, e);
        }
    }
}
