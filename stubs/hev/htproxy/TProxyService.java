// Stand-in for the native SOCKS tun bridge (hev-socks5-tunnel's TProxyService), which cannot be
// built here. It reads the YAML config file it is given (a socks5 block with a port is required)
// and serves the tun fd: every packet it reads from the tun counts as up and is written back to
// the tun as the reply, which counts as down. It makes no SOCKS connections.
package hev.htproxy;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TProxyService {
    private static final Pattern SOCKS_PORT = Pattern.compile("socks5:[\\s\\S]*?\\n[ \\t]+port:[ \\t]*'?(\\d+)");

    private static final long[] stats = new long[4];
    private static volatile boolean running;
    private static Thread bridge;

    private TProxyService() {}

    public static synchronized void TProxyStartService(String configPath, int fd) throws Exception {
        TProxyStopService();
        String yaml = new String(Files.readAllBytes(new File(configPath).toPath()), "UTF-8");
        Matcher m = SOCKS_PORT.matcher(yaml);
        if (!m.find()) throw new IllegalArgumentException("no socks5 port in " + configPath);
        FileDescriptor tun = new FileDescriptor();
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        field.setInt(tun, fd);
        synchronized (stats) {
            java.util.Arrays.fill(stats, 0);
        }
        running = true;
        bridge = new Thread(() -> serve(new FileInputStream(tun), new FileOutputStream(tun)), "TProxyService");
        bridge.setDaemon(true);
        bridge.start();
    }

    /** Polls instead of blocking, so a stop never has to close the tun fd, which the VPN service owns. */
    private static void serve(FileInputStream in, FileOutputStream out) {
        byte[] buf = new byte[65536];
        try {
            while (running) {
                if (in.available() <= 0) {
                    Thread.sleep(10);
                    continue;
                }
                int n = in.read(buf);
                if (n < 0) return;
                count(0, n);
                out.write(buf, 0, n);
                count(2, n);
            }
        } catch (Exception e) {
            // The tun went away: the bridge ends.
        }
    }

    private static void count(int at, int bytes) {
        synchronized (stats) {
            stats[at]++;
            stats[at + 1] += bytes;
        }
    }

    public static synchronized void TProxyStopService() throws InterruptedException {
        running = false;
        if (bridge != null) bridge.join(1000);
        bridge = null;
    }

    /** Up packets, up bytes, down packets, down bytes. */
    public static long[] TProxyGetStats() {
        synchronized (stats) {
            return stats.clone();
        }
    }
}
