// Stand-in for the blackout carrier engine of the Xray core's native Go library (libXray). It
// brings up the carrier's local endpoint from the engine config: a SOCKS listener on the given
// host and port, or, for a WireGuard carrier ("wg" in its name), a UDP packet endpoint with the
// WireGuard config and xray outbound that point at it. No carrier traffic is relayed.
package libXray;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BlackoutEngine {
    private ServerSocket socks;
    private DatagramSocket packet;
    private String socksAddr = "";
    private String packetAddr = "";

    public synchronized void start(String configJson) throws Exception {
        JSONObject config = new JSONObject(configJson);
        String carrier = config.getString("carrier");
        JSONObject endpoint = config.getJSONObject("socks");
        InetAddress host = InetAddress.getByName(endpoint.getString("host"));
        if (carrier.contains("wg")) {
            packet = new DatagramSocket(new InetSocketAddress(host, 0));
            packetAddr = host.getHostAddress() + ":" + packet.getLocalPort();
        } else {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, endpoint.getInt("port")));
            socks = server;
            socksAddr = host.getHostAddress() + ":" + server.getLocalPort();
            Thread acceptor = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket ignored = server.accept()) {
                        // No carrier to relay to: the connection is closed at once.
                    } catch (Exception e) {
                        return;
                    }
                }
            }, "BlackoutEngine");
            acceptor.setDaemon(true);
            acceptor.start();
        }
        LibXray.log("carrier " + carrier + " up");
    }

    public synchronized String socksAddr() {
        return socksAddr;
    }

    public synchronized String packetAddr() {
        return packetAddr;
    }

    public synchronized String wgConfig() {
        return packetAddr.isEmpty() ? "" : "[Peer]\nEndpoint = " + packetAddr + "\n";
    }

    public synchronized String wgXrayOutbound() throws Exception {
        if (packetAddr.isEmpty()) throw new IllegalStateException("no WireGuard endpoint");
        JSONObject peer = new JSONObject().put("endpoint", packetAddr);
        return new JSONObject()
                .put("tag", "proxy")
                .put("protocol", "wireguard")
                .put("settings", new JSONObject().put("peers", new JSONArray().put(peer)))
                .toString();
    }

    public synchronized void stop() throws Exception {
        if (socks != null) socks.close();
        if (packet != null) packet.close();
        socks = null;
        packet = null;
        socksAddr = "";
        packetAddr = "";
    }
}
