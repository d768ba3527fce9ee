package co.tornetro.testing;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The physical network of the tests: every request goes to the loopback server on {@link #port}
 * as http://127.0.0.1:port/&lt;original host&gt;&lt;path&gt;, so nothing leaves this machine.
 */
@Implements(Network.class)
public class ShadowLoopbackNetwork extends ShadowNetwork {
    public static int port;

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        String file = url.getFile().isEmpty() ? "/" : url.getFile();
        return new URL("http", "127.0.0.1", port, "/" + url.getHost() + file).openConnection();
    }

    @Implementation
    protected InetAddress[] getAllByName(String host) throws IOException {
        return InetAddress.getAllByName(host);
    }
}
