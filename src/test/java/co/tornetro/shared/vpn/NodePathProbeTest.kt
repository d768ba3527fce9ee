/*
 * Tests NodePathProbe against a minimal SOCKS5 server on loopback that runs the SOCKS5 handshake,
 * with optional username and password, then answers the proxied request with a fixed reply.
 * reachable must be true only when the handshake, auth and CONNECT succeed and the reply is an
 * HTTP response, whatever its status. fromSocksConfig is checked on YAML-like socks text.
 */
package co.tornetro.shared.vpn

import java.io.DataInputStream
import java.net.ServerSocket
import kotlin.concurrent.thread

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NodePathProbe against a loopback SOCKS5 proxy that answers the HTTP request itself. */
@RunWith(RobolectricTestRunner::class)
class NodePathProbeTest {

    /**
     * Accepts connections on a daemon thread until the socket is closed, and serves each one on
     * its own thread.
     */
    private fun proxy(auth: Pair<String, String>?, reply: String): ServerSocket = ServerSocket(0).also { server ->
        thread(isDaemon = true) {
            while (true) {
                val s = try { server.accept() } catch (e: Exception) { return@thread }
                thread(isDaemon = true) {
                    runCatching { s.use {
                        val input = DataInputStream(s.getInputStream())
                        val out = s.getOutputStream()
                        // The greeting: version, a method count and one method, so the probe is
                        // expected to offer exactly one method.
                        input.readFully(ByteArray(3))
                        // Picks no-auth (0) or username/password (2) by whether credentials are
                        // set, regardless of what the probe offered.
                        out.write(byteArrayOf(5, if (auth == null) 0 else 2))
                        if (auth != null) {
                            input.readUnsignedByte()
                            val user = String(ByteArray(input.readUnsignedByte()).also(input::readFully))
                            val pass = String(ByteArray(input.readUnsignedByte()).also(input::readFully))
                            // Status 0 only when both name and password match.
                            out.write(byteArrayOf(1, if (auth == user to pass) 0 else 1))
                        }
                        // Version, command, reserved and address type, then one length byte with
                        // that many address bytes and a 2-byte port, so the probe must send a host
                        // name.
                        input.readFully(ByteArray(4))
                        input.readFully(ByteArray(input.readUnsignedByte() + 2))
                        out.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 80))
                        input.read(ByteArray(512))
                        out.write(reply.toByteArray())
                    } } // a probe that gives up ends its connection early
                }
            }
        }
    }

    @Test
    fun onlyAnHttpReplyThroughTheProxyCounts() {
        // A 404 still counts, since any HTTP reply shows the path through the proxy works.
        proxy(null, "HTTP/1.1 404 Not Found\r\n\r\n").use { assertTrue(NodePathProbe(it.localPort, null, null).reachable()) }
        proxy("u" to "p", "HTTP/1.1 200 OK\r\n\r\n").use {
            assertTrue(NodePathProbe(it.localPort, "u", "p").reachable())
            // A wrong password fails, and so does sending no credentials when the proxy asks for
            // them.
            assertFalse(NodePathProbe(it.localPort, "u", "wrong").reachable())
            assertFalse(NodePathProbe(it.localPort, null, null).reachable())
        }
        proxy(null, "SSH-2.0\r\n").use { assertFalse(NodePathProbe(it.localPort, null, null).reachable()) }
        val closed = ServerSocket(0).use { it.localPort }
        assertFalse(NodePathProbe(closed, null, null).reachable())
    }

    @Test
    fun fromSocksConfigReadsTheSocks5Block() {
        // The tunnel block's port 1 must be ignored; the quoted password loses its quotes and
        // keeps its space.
        val probe = NodePathProbe.fromSocksConfig("tunnel:\n  port: 1\nsocks5:\n  port: 1080\n  username: user\n  password: 'p w'\n")!!
        fun field(name: String) = NodePathProbe::class.java.getDeclaredField(name).apply { isAccessible = true }.get(probe)
        assertEquals(listOf(1080, "user", "p w"), listOf(field("port"), field("user"), field("pass")))
        // Null when there is no socks5 block and when the port is not a number.
        assertNull(NodePathProbe.fromSocksConfig("tunnel:\n  port: 1\n"))
        assertNull(NodePathProbe.fromSocksConfig("socks5:\n  port: x\n"))
    }
}
