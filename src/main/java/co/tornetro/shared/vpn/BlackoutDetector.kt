/*
 * Watches reachability over the physical, non-VPN network on its own handler thread and asks the
 * tunnel, through onSwitch, to enter or leave blackout mode. Each tick probes several foreign
 * canaries in parallel. If fewer than the quorum answer but a domestic or edge canary does, that
 * counts toward entry; if nothing answers, the counters reset. Entry and exit each need
 * consecutive agreeing evaluations and a cooldown since the last confirmed switch, and exit also
 * waits out a dwell time. A requested switch stays in flight until syncEngineState or
 * cancelInFlight is called or a timeout clears it, and all state except running is changed only
 * through posts to the handler thread.
 */
package co.tornetro.shared.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log

import co.tornetro.shared.util.VpnLog

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hysteretic reachability engine that decides when to switch the tunnel
 * between blackout and normal mode.
 *
 * A multi-endpoint FOREIGN canary quorum (must hold) dominates a single
 * domestic canary (corroborating), guarding against one CDN whitelisting.
 */
class BlackoutDetector(
    context: Context,
    /** Node-path health probe, consulted while not in blackout: a dead node
     *  path with a live carrier counts as blackout evidence. */
    private val nodePath: NodePathProbe? = null,
    /** Domestic canary host, probed at `https://<host>/`. */
    private val edgeHost: String? = null,
    /** Node host and port, dialed directly over the physical network. */
    private val nodeEndpoint: Pair<String, Int>? = null,
    private val onSwitch: (inBlackout: Boolean) -> Unit,
) {
    companion object {
        /**
         * Number of consecutive blackout-suspect evaluations needed to request entry;
         * forceEnterOnce preloads the counter to this value.
         */
        private const val ENTER_THRESHOLD = 2
        private const val LEAVE_THRESHOLD = 2
        private const val INTERVAL_MS = 15_000L
        private const val BLACKOUT_INTERVAL_MS = 120_000L
        private const val FIRST_DELAY_MS = 5_000L
        /**
         * Measured from lastSwitchAt, which only syncEngineState sets, so the cooldown runs from
         * the last confirmed switch rather than from the request.
         */
        private const val SWITCH_COOLDOWN_MS = 30_000L
        private const val MIN_DWELL_MS = 60_000L
        private const val SWITCH_IN_FLIGHT_TIMEOUT_MS = 90_000L
        private const val FOREIGN_QUORUM = 2
        /**
         * Caps the doubling node-path dwell: strikes 1..5 give 60, 120, 240, 480 and 960 s, and
         * from strike 6 the 1,920 s result is cut to this 1,800 s.
         */
        private const val MAX_NODE_PATH_DWELL_MS = 30L * 60 * 1000
        private const val NODE_MAX_ADDRS = 2
        private const val TAG = "BlackoutDetector"

        /**
         * Each of these must answer exactly 204 to pass, and at least FOREIGN_QUORUM of them, here
         * 2 of 3, must pass.
         */
        private val FOREIGN_CANARIES = arrayOf(
            "https://connectivitycheck.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204",
            "https://connectivity-check.ubuntu.com/",
        )
        /**
         * Unlike the foreign canaries, any HTTP response code counts as a pass here.
         */
        private const val DOMESTIC_CANARY = "https://yandex.ru/ping"
        private const val CONNECT_TIMEOUT_MS = 4_000
        private const val READ_TIMEOUT_MS = 5_000
    }

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val thread = HandlerThread("BlackoutDetector").also { it.start() }
    private val handler = Handler(thread.looper)

    /**
     * Volatile because start and stop write it from the caller's thread while tick reads it on the
     * handler thread.
     */
    @Volatile private var running = false
    private var isInBlackout = false
    private var backendRunning = false
    private var consecutiveUnreachable = 0
    private var consecutiveReachable = 0
    private var lastSwitchAt = 0L
    private var nodePathStrikes = 0
    private var enterViaNodePath = false
    private var switchInFlight = false
    private var switchRequestedAt = 0L
    /**
     * Minimum time spent in blackout before leaving is allowed; syncEngineState sets it on each
     * confirmed entry.
     */
    private var dwellMs = MIN_DWELL_MS
    /** One-shot forced entry awaiting auto-`onBlackoutSuspected`. */
    private var provisionalForced = false

    /**
     * Reposts itself after every evaluation using the interval for the current mode, and logs
     * exceptions so that one failed probe doesn't end the loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            try { evaluate("periodic") } catch (e: Exception) {
                Log.e(TAG, "probe error", e)
            }
            if (running) handler.postDelayed(this, currentInterval())
        }
    }

    fun start() {
        if (running) return
        running = true
        // Reset on the handler thread, after any evaluation still running from before a stop; the
        // tick that evaluation reposted is replaced, so only one loop runs.
        handler.post {
            isInBlackout = false
            consecutiveUnreachable = 0
            consecutiveReachable = 0
            provisionalForced = false
            switchInFlight = false
            nodePathStrikes = 0
            enterViaNodePath = false
            dwellMs = MIN_DWELL_MS
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, FIRST_DELAY_MS)
        }
        VpnLog.i(TAG, "started")
    }

    fun stop() {
        // Clearing running first stops a tick that is already running from reposting.
        // removeCallbacksAndMessages then drops queued ticks along with any other pending posts.
        running = false
        handler.removeCallbacksAndMessages(null)
        VpnLog.i(TAG, "stopped")
    }

    /** Evaluation and forced entry only run while the backend is running. */
    fun setBackendRunning(running: Boolean) {
        // The parameter shadows the running field, so this assigns only backendRunning.
        handler.post { backendRunning = running }
    }

    fun cancelInFlight() {
        // provisionalForced is kept while already in blackout, so the short interval stays until
        // corroboration arrives.
        handler.post { switchInFlight = false; if (!isInBlackout) provisionalForced = false }
    }

    /** Re-sync gate state after the engine applies a directive; clears the
     *  in-flight switch. */
    fun syncEngineState(isBlackout: Boolean) {
        handler.post {
            val wasInFlight = switchInFlight
            switchInFlight = false
            if (!isBlackout) provisionalForced = false
            if (this.isInBlackout == isBlackout) {
                // The state already matched but a switch was pending, so the counters restart and
                // the next decision rests on fresh evidence.
                if (wasInFlight) {
                    consecutiveUnreachable = 0
                    consecutiveReachable = 0
                }
                return@post
            }
            consecutiveUnreachable = 0
            consecutiveReachable = 0
            this.isInBlackout = isBlackout
            // lastSwitchAt drives both the switch cooldown and the dwell check in
            // onForeignReachable.
            lastSwitchAt = SystemClock.elapsedRealtime()
            if (isBlackout) dwellMs = if (enterViaNodePath) nodePathDwellMs() else MIN_DWELL_MS
            if (running) {
                // Replaces the pending tick so the new interval takes effect now instead of after
                // the old delay.
                handler.removeCallbacks(tick)
                handler.postDelayed(tick, currentInterval())
            }
            VpnLog.i(TAG, "engine sync -> ${if (isBlackout) "BLACKOUT" else "NORMAL"}")
        }
    }

    fun evaluateNow(reason: String) {
        // Runs one evaluation outside the periodic cycle and leaves the scheduled tick untouched.
        handler.post { if (running) try { evaluate(reason) } catch (e: Exception) { Log.e(TAG, "probe error", e) } }
    }

    fun forceEnterOnce() {
        handler.post {
            if (!running || isInBlackout || switchInFlight || !backendRunning) return@post
            provisionalForced = true
            enterViaNodePath = false
            // Preloads the counter to the threshold. If the switch is cancelled, the next
            // suspected evaluation reaches 3 and re-enters at once, cooldown permitting.
            consecutiveUnreachable = ENTER_THRESHOLD
            VpnLog.i(TAG, "forced blackout entry (one-shot)")
            fireSwitch(true, "forced-relay")
        }
    }

    /**
     * While a forced entry is still unconfirmed, probing stays at the 15 s interval instead of 120
     * s.
     */
    private fun currentInterval() =
        if (isInBlackout && !provisionalForced) BLACKOUT_INTERVAL_MS else INTERVAL_MS

    /** Probe priority: foreign quorum (must) > domestic / edge (corroborating). */
    private fun evaluate(reason: String) {
        // Evaluation pauses while a switch awaits the engine's acknowledgement; after 90 s the
        // wait is treated as lost and evaluation resumes.
        if (switchInFlight) {
            if (SystemClock.elapsedRealtime() - switchRequestedAt > SWITCH_IN_FLIGHT_TIMEOUT_MS) {
                Log.w(TAG, "switch ack lost (>${SWITCH_IN_FLIGHT_TIMEOUT_MS}ms) — clearing in-flight")
                switchInFlight = false
            } else return
        }
        if (!backendRunning) return
        val net = underlyingPhysicalNetwork()
        // With no physical network, neither direction gains evidence.
        if (net == null) { onNoInternet(); return }

        if (probeForeignQuorum(net)) {
            val np = nodePath
            // Foreign quorum holds — outside blackout, a dead node path with
            // a live carrier still counts as blackout evidence.
            if (!isInBlackout && np != null) {
                // A live node path resets the strikes, so the next node-path entry starts again at
                // the 60 s dwell.
                if (np.reachable()) nodePathStrikes = 0
                else if (carrierReachable(net)) {
                    VpnLog.i(TAG, "node path dead while carrier alive")
                    onBlackoutSuspected(reason, viaNodePath = true)
                    return
                }
            }
            // A blackout entered via the node path only leaves once the node
            // is directly reachable again.
            if (isInBlackout && enterViaNodePath && !nodeDirectReachable(net)) {
                consecutiveReachable = 0
                VpnLog.i(TAG, "foreign OK but node direct dead — hold BLACKOUT")
                return
            }
            onForeignReachable(reason)
        } else {
            // The edge canary is probed only when the domestic one fails.
            val corroborated = probe(net, DOMESTIC_CANARY, null) || edgeReachable(net)
            if (corroborated) onBlackoutSuspected(reason)
            else onNoInternet()
        }
    }

    private fun edgeReachable(net: Network): Boolean =
        edgeHost != null && probe(net, "https://$edgeHost/", null)

    /**
     * When an edge host is configured, the domestic canary is not tried as a fallback.
     */
    private fun carrierReachable(net: Network): Boolean =
        if (edgeHost != null) edgeReachable(net)
        else // No edge canary configured — domestic carrier probe on the physical net.
            probe(net, DOMESTIC_CANARY, null)

    /** Dials the node endpoint directly over [net]; true if one of its first
     *  addresses accepts a connection, or if no endpoint is configured. */
    private fun nodeDirectReachable(net: Network): Boolean {
        // Without a configured endpoint the check passes, so a node-path blackout can still be
        // left.
        val (host, port) = nodeEndpoint ?: return true
        val addrs = try {
            // Resolves through the given network and tries at most NODE_MAX_ADDRS addresses; a
            // failed lookup counts as unreachable.
            net.getAllByName(host).take(NODE_MAX_ADDRS)
        } catch (e: Exception) {
            return false
        }
        if (addrs.isEmpty()) return false
        for (addr in addrs) {
            try {
                // Binding the socket to the physical network makes the dial bypass the tunnel.
                Socket().use { socket ->
                    net.bindSocket(socket)
                    socket.connect(InetSocketAddress(addr, port), CONNECT_TIMEOUT_MS)
                }
                return true
            } catch (e: Exception) {
                // try the next address
            }
        }
        return false
    }

    /** Blackout dwell after a node-path entry, doubling with each strike and capped. */
    private fun nodePathDwellMs(): Long {
        // With strikes at 0 (strikes reset while in blackout), the power is clamped to 0, giving
        // the base 60 s dwell.
        val power = (nodePathStrikes - 1).coerceIn(0, 5)
        return minOf(MIN_DWELL_MS shl power, MAX_NODE_PATH_DWELL_MS)
    }

    private fun onForeignReachable(reason: String) {
        consecutiveUnreachable = 0
        if (!isInBlackout) { consecutiveReachable = 0; return }
        // Resetting the counter inside the dwell means both required reachable evaluations must
        // fall after the dwell ends.
        if (SystemClock.elapsedRealtime() - lastSwitchAt < dwellMs) {
            consecutiveReachable = 0; VpnLog.i(TAG, "dwell — skip leaving blackout"); return
        }
        consecutiveReachable++
        if (consecutiveReachable >= LEAVE_THRESHOLD) {
            // The counter stays at the threshold during cooldown, so the first evaluation after it
            // ends switches at once.
            if (inSwitchCooldown()) { VpnLog.i(TAG, "switch cooldown"); return }
            consecutiveReachable = 0
            fireSwitch(false, reason)
        }
    }

    private fun onBlackoutSuspected(reason: String, viaNodePath: Boolean = false) {
        consecutiveReachable = 0
        consecutiveUnreachable++
        // A suspected blackout confirms a forced entry; from now on the
        // regular blackout interval applies.
        if (isInBlackout && provisionalForced) {
            provisionalForced = false
            VpnLog.i(TAG, "forced entry corroborated")
        }
        if (!isInBlackout && consecutiveUnreachable >= ENTER_THRESHOLD) {
            if (inSwitchCooldown()) { VpnLog.i(TAG, "switch cooldown"); return }
            enterViaNodePath = viaNodePath
            // The strike is counted when entry is requested; syncEngineState reads it later to
            // choose the dwell.
            if (viaNodePath) nodePathStrikes++
            fireSwitch(true, if (viaNodePath) "$reason/node-path" else reason)
        }
    }

    /**
     * A dead network is neither evidence of blackout nor of recovery, so both streaks restart.
     */
    private fun onNoInternet() { consecutiveUnreachable = 0; consecutiveReachable = 0 }

    private fun fireSwitch(inBlackout: Boolean, reason: String) {
        // The timestamp feeds the 90 s in-flight timeout in evaluate.
        switchInFlight = true
        switchRequestedAt = SystemClock.elapsedRealtime()
        VpnLog.i(TAG, "switching -> ${if (inBlackout) "BLACKOUT" else "NORMAL"} ($reason)")
        onSwitch(inBlackout)
    }

    private fun inSwitchCooldown(): Boolean =
        SystemClock.elapsedRealtime() - lastSwitchAt < SWITCH_COOLDOWN_MS

    /**
     * Any exception, such as a DNS failure, timeout or TLS error, makes the probe fail rather than
     * propagate.
     */
    private fun probe(net: Network, url: String, requireStatus: Int?): Boolean = try {
        val conn = net.openConnection(URL(url)) as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            // Redirects are not followed, so a redirecting interceptor yields a 3xx code, which
            // fails the 204 check but passes the code > 0 check.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            val code = conn.responseCode
            // HttpURLConnection reports -1 for a response that isn't valid HTTP, which fails the
            // code > 0 check.
            if (requireStatus != null) code == requireStatus else code > 0
        } finally { try { conn.disconnect() } catch (e: Exception) { } }
    } catch (e: Exception) { false }

    private fun probeForeignQuorum(net: Network): Boolean {
        // Atomic because the probe threads increment it concurrently.
        val passes = AtomicInteger(0)
        val threads = FOREIGN_CANARIES.map { url ->
            Thread {
                if (probe(net, url, HttpURLConnection.HTTP_NO_CONTENT)) passes.incrementAndGet()
            }.apply { start() }
        }
        // One 10 s deadline is shared by all joins, so the whole quorum takes at most about 10 s.
        // Threads still running afterwards are left to finish on their own.
        val deadline = SystemClock.elapsedRealtime() + 10_000L
        for (t in threads) {
            // At least 1 ms, because join(0) would wait without limit.
            val wait = maxOf(1L, deadline - SystemClock.elapsedRealtime())
            t.join(wait)
        }
        return passes.get() >= FOREIGN_QUORUM
    }

    private fun underlyingPhysicalNetwork(): Network? {
        // Prefers the active network when it is physical, and otherwise takes the first physical
        // network listed.
        val active = connectivityManager.activeNetwork
        if (active != null && isPhysical(active)) return active
        for (n in connectivityManager.allNetworks) if (isPhysical(n)) return n
        return null
    }

    private fun isPhysical(n: Network): Boolean {
        val caps = connectivityManager.getNetworkCapabilities(n) ?: return false
        // VPN transports are excluded so that probes measure the carrier and not the tunnel.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
