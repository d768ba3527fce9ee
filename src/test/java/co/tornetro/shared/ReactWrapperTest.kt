/*
 * Drives the VPN React module the way JS does, through a JS context that records promise outcomes
 * and emitted events. It checks the module's effects on VPNManager, on started services, on
 * broadcasts and on stored state. Consent is steered through ShadowVpnService's prepare result and
 * a permission handler whose launcher only records intents. Each test starts from a reset
 * VPNManager, handler, stats provider and stats singleton, and the module is torn down afterwards
 * so no collector leaks into the next test. The last test builds protocol-buffer tombstones by
 * hand to check how VPN process exits are summarised, trimmed and handed out once.
 */
package co.tornetro.shared

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat

import co.tornetro.shared.vpn.LoopVpnService
import co.tornetro.shared.vpn.TileConnectWindow
import co.tornetro.shared.vpn.VPNConnectionStatus
import co.tornetro.shared.vpn.VPNManager
import co.tornetro.shared.vpn.VPNManagerData
import co.tornetro.shared.vpn.VPNStats
import co.tornetro.testing.Host
import co.tornetro.testing.Host.app
import co.tornetro.testing.Host.waitFor

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowVpnService

/** VPNManagerReactWrapper as JS calls it, from the app's own package. */
@RunWith(RobolectricTestRunner::class)
class ReactWrapperTest {
    private lateinit var arguments: MockedStatic<com.facebook.react.bridge.Arguments>
    private lateinit var js: Host.JsContext
    private lateinit var wrapper: VPNManagerReactWrapper
    private val consent = Intent("android.net.VpnService")
    private val launched = mutableListOf<Intent>()
    /**
     * Replaces the activity as permission handler; launching only records the intent, so tests can
     * see that consent was requested without any dialog.
     */
    private val handler = object : VPNPermissionHandler {
        override val vpnPermissionLauncher = object : ActivityResultLauncher<Intent>() {
            override fun launch(input: Intent, options: ActivityOptionsCompat?) { launched.add(input) }
            override fun unregister() {}
            override val contract: ActivityResultContract<Intent, *> = ActivityResultContracts.StartActivityForResult()
        }
    }
    /**
     * The wrapper takes configs in base-64; this one has a single outbound without settings.
     */
    private val config = Host.b64("""{"outbounds":[{"tag":"direct","protocol":"freedom"}]}""")

    @Before
    fun setUp() {
        arguments = Host.jsArguments()
        js = Host.JsContext()
        wrapper = Host.module(js, "VPNManagerReactWrapper")
        // VPNManager is a singleton. Re-initialising it and clearing the handler, the stats
        // provider and the VPNStats instance keeps one test's state out of the next.
        VPNManager.initialize(null, "")
        VPNPermissionHandler.currentHandler = null
        VPNManager.statsProvider = null
        VPNStats::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        // Stops the module's collectors so they do not outlive the test.
        wrapper.onCatalystInstanceDestroy()
        arguments.close()
    }

    private fun map(result: Pair<String, Any?>) = result.second as ReadableMap
    private fun startVpn(configJson: String = config) = Host.call {
        // MTU 1400 and one disallowed package, which the service intent is later checked for.
        wrapper.startVPN(configJson, null, "socks5:\n  port: 1\n", 1400, JavaOnlyArray.of("com.other"), null, null, false, it)
    }

    @Test
    fun constantsAndInitialize() {
        assertEquals(mapOf("VPN_STATUS_EVENT" to "VPNStatusChanged", "VPN_STATS_EVENT" to "VPNStatsChanged",
            "STATUS_NOT_CONNECTED" to "NotConnected", "STATUS_CONNECTING" to "Connecting", "STATUS_CONNECTED" to "Connected"),
            wrapper.constants)
        assertEquals("resolve" to true, Host.call { wrapper.initialize("vpn.example", it) })
        // The address is kept in a private field, so it is read by reflection.
        assertEquals("vpn.example", VPNManager::class.java.getDeclaredField("serverAddress").apply { isAccessible = true }.get(VPNManager))
    }

    @Test
    fun requestVpnPermissionInItsThreeOutcomes() {
        ShadowVpnService.setPrepareResult(null)
        // No consent is needed when prepare returns null.
        assertFalse(map(Host.call(wrapper::requestVpnPermission)).getBoolean("permissionRequired"))
        ShadowVpnService.setPrepareResult(consent)
        val noHandler = map(Host.call(wrapper::requestVpnPermission))
        // When consent is needed but no handler exists, the result carries the intent's action so
        // that JS knows what to request.
        assertTrue(noHandler.getBoolean("permissionRequired"))
        assertEquals("android.net.VpnService", noHandler.getString("action"))
        VPNPermissionHandler.currentHandler = handler
        // With a handler, the consent intent is launched through it.
        assertEquals("VPN permission request launched", map(Host.call(wrapper::requestVpnPermission)).getString("message"))
        assertEquals(listOf(consent), launched)
    }

    @Test
    fun startVpnWithConsentStartsTheServiceWithTheProcessedConfig() {
        ShadowVpnService.setPrepareResult(null)
        assertEquals("VPN starting", map(startVpn()).getString("message"))
        val intent = shadowOf(app).nextStartedService
        assertEquals(LoopVpnService::class.java.name, intent.component!!.className)
        @Suppress("DEPRECATION") val data = intent.getSerializableExtra("data") as VPNManagerData
        assertEquals(listOf("com.other"), data.disallowedApps)
        // The config that reaches the service has been processed: its first outbound gains
        // settings.domainStrategy = UseIP.
        assertEquals("UseIP", JSONObject(data.configJson).getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getString("domainStrategy"))

        // A config that does not decode starts no service.
        startVpn("not base-64 json")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startVpnNeedingConsentWaitsForTheAnswer() {
        ShadowVpnService.setPrepareResult(consent)
        // When consent is needed and no handler exists, the call rejects with this code.
        assertEquals("VPN_PERMISSION_UNAVAILABLE", startVpn().first)

        VPNPermissionHandler.currentHandler = handler
        assertTrue(map(startVpn()).getBoolean("permissionRequired"))
        assertEquals(listOf(consent), launched)
        // With a handler the start waits: consent is launched, but no service starts until a grant
        // arrives.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("resolve" to true, Host.call { wrapper.handleVPNPermissionResult(true, it) })
        assertEquals(LoopVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        startVpn()
        // A denial drops the pending config and tells JS through an event, so a later grant starts
        // nothing.
        VPNManager.onVpnPermissionDenied()
        assertTrue(waitFor { js.events.any { it.first == "VPNPermissionDenied" } })
        assertEquals("resolve" to true, Host.call { wrapper.handleVPNPermissionResult(true, it) })
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopAndStatusGoThroughServiceMessages() {
        // Records the message key of each service broadcast, in order.
        val sent = Host.broadcasts(VPNManager.ACTION_SERVICE)
        assertEquals("resolve" to true, Host.call(wrapper::stopVPN))
        // The service answers a ping with its state.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.getIntExtra("key", 0) == VPNManager.MSG_REGISTER_CLIENT) VPNManager.sendMsgToActivity(c, VPNManager.MSG_STATE_RUNNING)
            }
        }, IntentFilter(VPNManager.ACTION_SERVICE), Context.RECEIVER_NOT_EXPORTED)
        // Advancing the clock by 300 ms gives the ping and its answer time to complete before the
        // promise is read.
        val status = Host.JsPromise().also { wrapper.getCurrentStatus(it.promise) }
        Host.advance(300)
        assertEquals("resolve" to "Connected", status.await())
        // stopVPN sent STOP first, and the status query then sent the ping.
        assertEquals(listOf(VPNManager.MSG_STATE_STOP, VPNManager.MSG_REGISTER_CLIENT), sent)
    }

    @Test
    fun statsAreNullWithoutAService() {
        // Without a running service, both stats calls resolve with null.
        assertEquals("resolve" to null, Host.call(wrapper::getCurrentStats))
        assertEquals("resolve" to null, Host.call(wrapper::readPersistedStats))
    }

    @Test
    fun statusAndStatsEventsReachJs() {
        VPNManager.sendMsgToActivity(app, VPNManager.MSG_STATE_CONNECTING)
        // The connecting state arrives in JS as the status string Connecting.
        assertTrue(waitFor { js.events.contains("VPNStatusChanged" to "Connecting") })
        val stats = VPNStats.StatsObject(VPNStats.StatsObject.StatObject(1, 10), VPNStats.StatsObject.StatObject(2, 20), 5, 7)
        runBlocking { VPNStats.getInstance(app).write(stats) }
        // Advancing just over 3 seconds lets the collector pick up the write; the event carries
        // the stats as a JSON string.
        Host.advance(3_100)
        val event = js.events.last { it.first == "VPNStatsChanged" }.second as ReadableMap
        assertEquals(stats, kotlinx.serialization.json.Json.decodeFromString<VPNStats.StatsObject>(event.getString("status")!!))
        val count = js.events.count { it.first == "VPNStatsChanged" }
        Host.advance(3_100)
        // Unchanged stats produce no new event after another 3.1 s.
        assertEquals(count, js.events.count { it.first == "VPNStatsChanged" })

        wrapper.onCatalystInstanceDestroy()
        val events = js.events.size
        VPNManager.updateStatus(VPNConnectionStatus.NotConnected)
        Host.advance(0)
        assertEquals(events, js.events.size) // no collector outlives the React instance
    }

    @Test
    fun invalidateTileReconnectClearsTheWindow() {
        TileConnectWindow.noteFreshConfig(app)
        TileConnectWindow.stamp(app)
        assertTrue(TileConnectWindow.isOpen(app))
        assertEquals("resolve" to true, Host.call(wrapper::invalidateTileReconnect))
        TileConnectWindow.stamp(app)
        // Once the window is invalidated, a stamp alone does not reopen it.
        assertFalse(TileConnectWindow.isOpen(app))
    }

    /** Protocol-buffer field: key then varint value (wire 0) or length-delimited bytes (wire 2). */
    private fun field(n: Int, value: Any): ByteArray = ByteArrayOutputStream().apply {
        // Base-128 varint, low 7 bits first, with the top bit marking that more bytes follow; for
        // example, 300 becomes the bytes 0xAC 0x02.
        fun varint(v: Long) { var x = v; while (x >= 0x80) { write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }; write(x.toInt()) }
        // The length-delimited key is field << 3 | 2, so field 4 gives 34; the byte count and then
        // the bytes follow.
        if (value is ByteArray) { varint((n shl 3 or 2).toLong()); varint(value.size.toLong()); write(value) }
        else if (value is String) return field(n, value.toByteArray())
        else { varint((n shl 3).toLong()); varint((value as Number).toLong()) }
    }.toByteArray()

    /**
     * Each frame's first value is 0x1a2b plus its index, so the frame number can be read back from
     * the printed pc.
     */
    private fun frame(i: Int) = field(1, 0x1a2b + i) + field(4, "crash_fn") + field(5, 8) + field(6, "/data/app/A/B/lib/arm64/libx.so")

    @Test
    fun vpnProcessExitsAreTakenOnce() {
        val signal = field(2, "SIGSEGV") + field(4, "SEGV_MAPERR") + field(8, 1) + field(9, 0xdead)
        // Fifty frames, two more than the summary prints.
        val thread = field(2, "main") + (0 until 50).map { field(4, frame(it)) }.reduce(ByteArray::plus)
        val tombstone = field(6, 42) + field(9, "co.tornetro.loopvpn:vpn") + field(10, signal) + field(16, field(1, 42) + field(2, thread))
        val now = System.currentTimeMillis()
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // Adds one exit record, with an optional trace stream, to the shadow ActivityManager.
        fun exit(process: String, reason: Int, at: Long, trace: ByteArray?) = am.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setReason(reason).setTimestamp(at)
                .setDescription("peer 10.1.2.3").apply { trace?.let { setTraceInputStream(ByteArrayInputStream(it)) } }.build())
        exit("co.tornetro.loopvpn:vpn", ApplicationExitInfo.REASON_ANR, now - 3, "anr at 192.168.0.1".toByteArray())
        exit("co.tornetro.loopvpn:vpn", ApplicationExitInfo.REASON_CRASH_NATIVE, now - 2, tombstone)
        exit("co.tornetro.loopvpn:vpn", ApplicationExitInfo.REASON_CRASH, now - 1, null)
        // The main-process exit must be left out, so only the three :vpn exits are reported.
        exit("co.tornetro.loopvpn", ApplicationExitInfo.REASON_CRASH, now, null)
        // Java crash file of the VPN process; its trace is attached to the CRASH exit, which has
        // no trace stream of its own.
        File(app.filesDir, "vpn_java_crash.txt").writeText("$now\nvpn-worker\njava.lang.IllegalStateException: boom")

        val reports = JSONArray(Host.call(wrapper::takeVpnProcessExits).second as String)
        val byReason = (0 until reports.length()).map { reports.getJSONObject(it) }.associateBy { it.getString("reason") }
        assertEquals(setOf("ANR", "CRASH_NATIVE", "CRASH"), byReason.keys)
        // IPv4 addresses in both the trace and the description come back replaced by <ip>.
        assertEquals("anr at <ip>", byReason["ANR"]!!.getString("anrTrace"))
        assertEquals("peer <ip>", byReason["ANR"]!!.getString("description"))
        val native = byReason["CRASH_NATIVE"]!!.getString("nativeTrace")
        assertTrue(native.contains("signal: SIGSEGV (SEGV_MAPERR) fault addr 0xdead\nthread: main\n"))
        // The app-specific part of the library path is shortened to …/lib/…, and the function name
        // and offset come from the frame.
        assertTrue(native.contains("#00 pc 0000000000001a2b  …/lib/arm64/libx.so (crash_fn+8)\n"))
        // Only frames #00 to #47 are printed, so the last pc is 0x1a2b + 47 = 0x1a5a; the
        // remaining two of the fifty are only counted.
        assertTrue(native.endsWith("#47 pc 0000000000001a5a  …/lib/arm64/libx.so (crash_fn+8)\n… 2 more frames\n"))
        assertTrue(byReason["CRASH"]!!.getString("javaTrace").contains("boom"))
        // A second call returns an empty array, so exits are handed out only once.
        assertEquals("resolve" to "[]", Host.call(wrapper::takeVpnProcessExits))
    }
}
