/*
 * Checks the blackout detector's enter and leave rules against a loopback server that plays every
 * canary: requests under /yandex.ru/ stand for the domestic canary, and all other paths count as
 * foreign probes while foreignUp holds. Each test builds a detector through a helper that records
 * each switch callback in switches. It then moves time with step, which idles the detector's own
 * handler thread, and compares the list of true (enter) and false (leave) switches. The volatile
 * flags are flipped between steps to change what the canaries answer, and the server's threads
 * read them.
 */
package co.tornetro.shared.vpn

import android.os.HandlerThread

import co.tornetro.testing.Host

import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BlackoutDetector hysteresis, with the canaries served on loopback. */
@RunWith(RobolectricTestRunner::class)
class BlackoutDetectorTest {
    @Volatile private var foreignUp = true
    @Volatile private var domesticUp = true
    @Volatile private var restartInProbe = false
    private val foreignProbes = AtomicInteger()
    private val server = Host.server { path ->
        when {
            path.startsWith("/yandex.ru/") -> if (domesticUp) 200 to "ok".toByteArray() else null
            foreignUp -> {
                foreignProbes.incrementAndGet()
                // Clears the flag before restarting, so the stop and start run exactly once, from
                // inside a probe, while an evaluation is still under way.
                if (restartInProbe) { restartInProbe = false; detector.stop(); detector.start() }
                204 to ByteArray(0)
            }
            else -> null
        }
    }
    private val switches = mutableListOf<Boolean>()
    private lateinit var detector: BlackoutDetector

    /**
     * Stores the detector in the field that the server lambda and step read, moves the clock 60 s
     * forward before start, and marks the backend running only after start.
     */
    private fun detector(nodePath: NodePathProbe? = null, node: Pair<String, Int>? = null) =
        BlackoutDetector(Host.app, nodePath, nodeEndpoint = node) { switches.add(it) }.also {
            detector = it
            Host.advance(60_000) // the device has been up for a while
            it.start()
            it.setBackendRunning(true)
        }

    /** Advances the clock by [ms] and lets the detector finish what came due. */
    private fun step(ms: Long) {
        // Reads the private thread field by reflection because the detector's work runs on its own
        // HandlerThread, whose looper must be idled instead of the main one.
        val thread = BlackoutDetector::class.java.getDeclaredField("thread").apply { isAccessible = true }.get(detector) as HandlerThread
        shadowOf(thread.looper).idleFor(java.time.Duration.ofMillis(ms))
    }

    @After
    fun tearDown() {
        detector.stop()
        server.stop(0)
    }

    @Test
    fun twoAgreeingRoundsEnterAndLeaveAfterTheDwellAndCooldown() {
        foreignUp = false
        detector()
        step(5_000)
        step(15_000)
        assertEquals(emptyList<Boolean>(), switches) // no physical network yet: nothing concluded
        Host.network(server)
        // After the network appears, the first 15 s round alone gives no switch; the second
        // agreeing round, 30 s after attach, enters.
        step(15_000)
        assertEquals(emptyList<Boolean>(), switches)
        step(15_000)
        assertEquals(listOf(true), switches)
        // Reports that the engine is now in blackout mode; step(0) runs the posted message without
        // moving time.
        detector.syncEngineState(true)
        step(0)
        foreignUp = true
        // With the foreign canaries back, 120 s is not enough to leave; the leave comes within the
        // next 120 s, so the exit waits out a dwell.
        step(120_000)
        assertEquals(listOf(true), switches)
        step(120_000)
        assertEquals(listOf(true, false), switches)

        detector.syncEngineState(false)
        step(0)
        foreignUp = false
        detector.evaluateNow("a")
        detector.evaluateNow("b")
        // Two immediate evaluations plus 15 s are still inside the cooldown after the leave; entry
        // comes only at 30 s.
        step(15_000)
        assertEquals(listOf(true, false), switches) // cooldown
        step(15_000)
        assertEquals(listOf(true, false, true), switches)
    }

    @Test
    fun forcedEntryIsHeldForTheDwell() {
        detector()
        Host.network(server)
        detector.forceEnterOnce()
        step(0)
        assertEquals(listOf(true), switches)
        detector.syncEngineState(true)
        step(0)
        // Four 15 s steps, 60 s in all, keep the forced blackout; the fifth step, at 75 s, brings
        // the leave while every canary is up.
        repeat(4) { step(15_000) }
        assertEquals(listOf(true), switches)
        step(15_000)
        assertEquals(listOf(true, false), switches)
    }

    @Test
    fun deadNodePathWithLiveCarrierEntersBlackout() {
        // Binding port 0 and closing at once gives a local port with nothing listening, so the
        // node path probe fails while all canaries answer.
        val closedPort = ServerSocket(0).use { it.localPort }
        detector(NodePathProbe(closedPort, null, null))
        Host.network(server)
        step(5_000)
        step(15_000)
        assertEquals(listOf(true), switches)
    }

    @Test
    fun restartDuringAnEvaluationKeepsOneLoop() {
        detector()
        Host.network(server)
        restartInProbe = true
        step(5_000)
        // The count is reset after the restart has happened, so the 16 s that follow show one
        // loop's probes; a second loop would add to the count.
        foreignProbes.set(0)
        step(16_000)
        assertEquals(3, foreignProbes.get()) // one round of the three foreign canaries
    }

    @Test
    fun forcedEntryAfterANodePathBlackoutLeavesWithoutTheNode() {
        val closedPort = ServerSocket(0).use { it.localPort }
        // An open listener stands for the node endpoint, which the detector reaches directly
        // before it leaves the node-path blackout.
        val node = ServerSocket(0)
        detector(NodePathProbe(closedPort, null, null), "127.0.0.1" to node.localPort)
        Host.network(server)
        step(5_000)
        step(15_000)
        detector.syncEngineState(true)
        step(0)
        step(120_000)
        step(120_000)
        assertEquals(listOf(true, false), switches) // the node answered directly
        detector.syncEngineState(false)
        node.close()
        detector.forceEnterOnce()
        step(0)
        detector.syncEngineState(true)
        step(0)
        // With the node closed, five 15 s rounds after a forced entry still end in a leave, so
        // this exit does not wait on the node.
        repeat(5) { step(15_000) }
        assertEquals(listOf(true, false, true, false), switches)
    }
}
