/*
 * Sends Builder's String-address calls to its InetAddress overloads, which are not shadowed and so
 * run for real.
 */
package co.tornetro.testing;

import android.net.VpnService;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The String overloads of VpnService.Builder call a hidden JDK method: map them to the InetAddress ones. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * The builder being shadowed, on which the real overloads are called.
     */
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        // A numeric address parses without a lookup; a name that does not resolve throws
        // UnknownHostException.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }
}
