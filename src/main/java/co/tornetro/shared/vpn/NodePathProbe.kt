package co.tornetro.shared.vpn

import android.os.SystemClock
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Active probe of the node's data path.
 *
 * It does a real SOCKS5 CONNECT through the local proxy and an HTTP fetch, and only a
 * genuine HTTP response counts as forwarding. Anything else (exception, timeout, refused)
 * is `false`.
 */
class NodePathProbe(
    private val port: Int,
    private val user: String?,
    private val pass: String?,
) {
    /**
     * `true` if **any** of [HOSTS] answers. The probes run in parallel, one thread per host.
     */
    fun reachable(): Boolean {
        val alive = AtomicBoolean(false)
        // One thread per host; any thread that gets an HTTP reply sets the flag, and no thread
        // ever clears it.
        val probes = HOSTS.map { (host, path) ->
            Thread { if (fetch(host, path)) alive.set(true) }.also { it.start() }
        }
        // Bound the WHOLE call, not each probe: HOSTS probes run in parallel and each can
        // block on its own connect and read timeouts, so an unbounded join would stall the
        // caller.
        val deadline = SystemClock.elapsedRealtime() + JOIN_BUDGET_MS
        for (probe in probes) {
            // join(0) waits forever, so the remaining time is floored at 1 ms once the deadline
            // has passed. A join that times out does not stop its thread; that thread runs on
            // until its own socket timeouts end it.
            probe.join(max(1L, deadline - SystemClock.elapsedRealtime()))
        }
        // A probe that succeeds after the deadline is not counted, so this can be false even
        // though a host answers later.
        return alive.get()
    }

    /** SOCKS5 CONNECT to [host]:80 then a real HTTP request — true only on an HTTP reply. */
    private fun fetch(host: String, path: String): Boolean = try {
        // use closes the socket on every path, including each early return@use.
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            val out = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())

            // SOCKS5 greeting: offer "username/password" (2) when we have credentials,
            // otherwise "no auth" (0).
            val useAuth = user != null && pass != null
            // Greeting is VER 5, one method, then that method.
            out.write(if (useAuth) byteArrayOf(0x05, 0x01, 0x02) else byteArrayOf(0x05, 0x01, 0x00))
            out.flush()
            val greeting = ByteArray(2).also(input::readFully)
            // A reply that is not SOCKS5 ends the probe.
            if (greeting[0].toInt() != 0x05) return@use false
            when (greeting[1].toInt()) {
                0x00 -> Unit
                0x02 -> {
                    // The proxy asked for username/password, but there are no credentials to send.
                    if (!useAuth) return@use false
                    // RFC 1929 username/password sub-negotiation; success status is 0.
                    val u = user!!.toByteArray()
                    val p = pass!!.toByteArray()
                    // Sub-negotiation is VER 1, ULEN, UNAME, PLEN, PASSWD; for user "ab" it starts
                    // 01 02 'a' 'b'.
                    out.write(
                        byteArrayOf(0x01, u.size.toByte()) + u + byteArrayOf(p.size.toByte()) + p,
                    )
                    out.flush()
                    // Reply is VER, STATUS; only STATUS is checked.
                    val status = ByteArray(2).also(input::readFully)
                    if (status[1].toInt() != 0x00) return@use false
                }
                else -> return@use false
            }

            // CONNECT (DOMAINNAME host -> :80): proves the node forwards.
            val hostBytes = host.toByteArray()
            // Request is VER 5, CMD 1 (CONNECT), RSV 0, ATYP 3, name length, name, then the port
            // as two big-endian bytes.
            out.write(
                byteArrayOf(0x05, 0x01, 0x00, 0x03, hostBytes.size.toByte()) + hostBytes +
                    byteArrayOf(0x00, 0x50), // port 80
            )
            out.flush()
            // Reply head is VER, REP, RSV, ATYP; the address that follows depends on ATYP.
            val reply = ByteArray(4).also(input::readFully)
            if (reply[1].toInt() != 0x00) return@use false // SOCKS5 reply 0 = succeeded
            // Drain BND.ADDR + BND.PORT so the tunnel is positioned at the HTTP stream.
            val bndAddrLen = when (reply[3].toInt()) {
                0x01 -> 4 // IPv4
                // Reading the length byte here leaves only the name and the port to drain.
                0x03 -> input.readUnsignedByte() // DOMAINNAME: length-prefixed
                0x04 -> 16 // IPv6
                else -> return@use false
            }
            // For an IPv4 reply this drains 4 + 2 = 6 bytes.
            input.readFully(ByteArray(bndAddrLen + 2)) // + port

            // A real request through the tunnel; only a genuine HTTP/ status line counts.
            val request = "GET $path HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n"
            out.write(request.toByteArray())
            out.flush()
            // Only the five-byte prefix is compared, so any HTTP status, 404 included, counts as
            // forwarding. A stream that ends early makes readFully throw, which yields false.
            val head = ByteArray(5).also(input::readFully)
            String(head, Charsets.US_ASCII) == "HTTP/"
        }
    } catch (e: Exception) {
        // Covers connect and read timeouts, a refused connection and an early end of stream.
        false
    }

    companion object {
        /**
         * Well-known connectivity-check endpoints reached over plain HTTP; the node counts
         * as forwarding if any of them answers.
         */
        private val HOSTS: List<Pair<String, String>> = listOf(
            // Microsoft NCSI connectivity check.
            "www.msftconnecttest.com" to "/connecttest.txt",
            // Firefox captive-portal detection.
            "detectportal.firefox.com" to "/success.txt",
        )

        private const val CONNECT_TIMEOUT_MS = 2_000
        private const val READ_TIMEOUT_MS = 6_000

        /**
         * Wall-clock cap for a whole [reachable] call. The probes run in parallel, so the
         * worst case is about one probe's own timeouts; this keeps the call bounded so no
         * caller is left blocked behind a join.
         */
        private const val JOIN_BUDGET_MS = 9_000L

        /**
         * Build a probe from the YAML `socks5:` block
         * (`socks5: { port: N, username: u, password: 'p' }`). Returns null when there is
         * no SOCKS5 block or it lacks a valid port — nothing to probe yet.
         */
        fun fromSocksConfig(yaml: String): NodePathProbe? {
            /**
             * Read `key: value` from the YAML block, tolerating single-quoted and plain
             * values. Anchored to an indented `key:` line break so a field can't spuriously
             * match inside a value.
             */
            fun field(block: String, key: String): String? = Regex(
                """\n[ \t]+$key:[ \t]*'?([^'\n]*)'?""",
            ).find(block)?.groupValues?.get(1)?.trim()

            // Everything after the first `socks5:` is searched, so each field comes from its first
            // indented occurrence after that marker.
            val block = yaml.substringAfter("socks5:", missingDelimiterValue = "")
            if (block.isEmpty()) return null
            // A missing or non-numeric port yields no probe.
            val port = field(block, "port")?.toIntOrNull() ?: return null
            // username and password may each be null; auth is offered only when both are present.
            return NodePathProbe(
                port = port,
                user = field(block, "username"),
                pass = field(block, "password"),
            )
        }
    }
}
