/*
 * Drives the VPN service under Robolectric with the ShadowVpnBuilder and ShadowLibXray shadows, a
 * tun socket pair whose second end is handed to the OS side, and every broadcast status code
 * collected in keys. Tests start the service as the app does, through VPNManager.start, or as a
 * headless CONNECT intent. They then wait for status codes and inspect the core configs recorded
 * by ShadowLibXray, the stored config, the tile connect window, traffic stats and crash reports.
 * setUp grants VPN consent and clears the recorded configs; tearDown asks the service to stop and
 * waits until the last code is no longer start success.
 */
package co.tornetro.shared.vpn

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent

import co.tornetro.shared.VPNManagerReactWrapper
import co.tornetro.shared.xray.BlackoutFallback
import co.tornetro.testing.Host
import co.tornetro.testing.Host.app
import co.tornetro.testing.Host.waitFor
import co.tornetro.testing.ShadowLibXray
import co.tornetro.testing.ShadowVpnBuilder

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap

import java.io.File
import java.nio.ByteBuffer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** The VPN service, started the way the app and the tile start it. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowVpnBuilder::class, ShadowLibXray::class],
    instrumentedPackages = ["libXray"],
)
class LoopVpnServiceTest {
    /**
     * Socks settings in the tunnel's YAML form; the first test checks that they are written to
     * tproxy.conf unchanged.
     */
    private val socks = "tunnel:\n  mtu: 1500\nsocks5:\n  port: 10808\n  address: 127.0.0.1\n"
    /**
     * A vless outbound to a loopback port plus a direct freedom outbound; the second one is the
     * outbound the service gives a domainStrategy.
     */
    private val outbounds = """[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":1}]}},{"tag":"direct","protocol":"freedom"}]"""
    /**
     * Wraps the outbounds with a socks inbound on the same port 10808 that the socks settings
     * name.
     */
    private val config = """{"inbounds":[{"protocol":"socks","port":10808}],"outbounds":$outbounds}"""
    private val tun = Host.tunPair()
    private lateinit var keys: MutableList<Int>

    @Before
    fun setUp() {
        // A null prepare result means VpnService.prepare reports consent already given, so starts
        // need no permission activity.
        ShadowVpnService.setPrepareResult(null)
        Host.vpnOs(tun.second)
        keys = Host.broadcasts()
        ShadowLibXray.configs.clear()
    }

    @After
    fun tearDown() {
        VPNManager.sendMsgToService(app, VPNManager.MSG_STATE_STOP)
        waitFor { keys.lastOrNull() != VPNManager.MSG_STATE_START_SUCCESS }
    }

    /**
     * Starts the way the app does and returns the service instance Robolectric created for the
     * requested start.
     */
    private fun connect(data: VPNManagerData, forceEnter: Boolean = false): LoopVpnService {
        VPNManager.start(app, data, forceEnter)
        return Host.startRequestedService()
    }

    private fun stored() = VPNConfigStorage(app).loadConfig()

    @Test
    fun connectFromAppThenHeadlessFromTheStoredConfig() {
        val service = connect(VPNManagerData(configJson = Host.b64(config), socksConfig = socks))
        assertTrue(waitFor { keys.contains(VPNManager.MSG_STATE_START_SUCCESS) })
        // The exact two codes, in this order, with no others broadcast during the start.
        assertEquals(listOf(13, 31), keys)
        val core = JSONObject(ShadowLibXray.configs.single())
        // The service adds domainStrategy UseIP to the freedom outbound before passing the config
        // to the core.
        assertEquals("UseIP", core.getJSONArray("outbounds").getJSONObject(1).getJSONObject("settings").getString("domainStrategy"))
        assertEquals(socks, File(app.cacheDir, "tproxy.conf").readText())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // What is stored is the rewritten config the core got, not the base64 input.
        assertEquals(core.toString(), JSONObject(stored()!!.configJson).toString())
        assertTrue(TileConnectWindow.isOpen(app))

        // A tile stop keeps the stored config, which the headless start below relies on.
        VPNManager.stopVpnServiceFromTile(app)
        assertTrue(waitFor { keys.last() == VPNManager.MSG_STATE_STOP_SUCCESS })
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The shadow only records stopSelf, so onDestroy is called here to finish the first
        // instance before a second one is built.
        service.onDestroy()
        keys.clear()
        Host.vpnOs(Host.tunPair().second)
        val intent = Intent(app, LoopVpnService::class.java).setAction("co.tornetro.loopvpn.CONNECT")
        // A CONNECT intent with no extras, started with flags 0 and start id 2, must load the
        // stored config on its own.
        org.robolectric.Robolectric.buildService(LoopVpnService::class.java, intent).create().startCommand(0, 2)
        assertTrue(waitFor { keys == listOf(13, 31) })
        // The second recorded config comes from the stored one, added after the first start's
        // config.
        assertEquals(2, ShadowLibXray.configs.size)
    }

    @Test
    fun failedStartsBroadcastFailureAndStop() {
        // An outbound with only a tag, which the core rejects, so this start fails after the core
        // is called.
        val badForCore = """{"outbounds":[{"tag":"nothing"}]}"""
        val service = connect(VPNManagerData(configJson = Host.b64(badForCore), socksConfig = socks))
        assertTrue(waitFor { keys == listOf(13, 32) })
        assertTrue(shadowOf(service).isStoppedBySelf)

        keys.clear()
        // With the OS side given null, the start fails again, and the count of core configs stays
        // at one, so this failure comes before the core is reached.
        Host.vpnOs(null)
        connect(VPNManagerData(configJson = Host.b64(config), socksConfig = socks))
        assertTrue(waitFor { keys == listOf(13, 32) })
        assertEquals(1, ShadowLibXray.configs.size)
    }

    @Test
    fun serviceMessagesPingStopAndStopKeepingConfig() {
        val service = connect(VPNManagerData(configJson = Host.b64(config), socksConfig = socks))
        assertTrue(waitFor { keys.contains(31) })
        VPNManager.sendMsgToService(app, VPNManager.MSG_REGISTER_CLIENT)
        // Registering a client makes the service answer with the running state.
        assertTrue(waitFor { keys.last() == VPNManager.MSG_STATE_RUNNING })
        // Unlike the tile stop, this stop removes the stored config and closes the tile connect
        // window.
        VPNManager.stopVpnService(app)
        assertTrue(waitFor { keys.last() == VPNManager.MSG_STATE_STOP_SUCCESS })
        assertNull(stored())
        assertTrue(!TileConnectWindow.isOpen(app))
        assertTrue(shadowOf(service).isStoppedBySelf)
        service.onDestroy()
    }

    @Test
    fun forcedBlackoutSwitchesToTheBundleAndRefreshesIt() {
        // A 32-character key; the blob encrypted with it carries new credentials and expiresAt
        // 200, above the bundle's 100.
        val key = "k".repeat(32)
        val creds = """{"user":"u","pass":"p","turnUrls":["turn:relay"]}"""
        val blob = Host.encrypt("""{"creds":$creds,"expiresAt":200}""", key)
        // Serves the share lookup, which returns an href to the blob, and then the blob itself;
        // other paths get no answer.
        val server = Host.server { path ->
            when {
                path.startsWith("/cloud-api.yandex.net/") -> 200 to """{"href":"http://drop.test/blob"}""".toByteArray()
                path == "/drop.test/blob" -> 200 to blob.toByteArray()
                else -> null
            }
        }
        Host.network(server)
        val bundle = JSONObject()
            .put("xray_template", JSONObject().put("outbounds", JSONArray().put(JSONObject().put("protocol", "freedom"))))
            .put("kit_meta", JSONObject().put("carrier", "vk-turn").put("expiresAt", 100))
            .put("dropbox_key", Host.b64(key)).put("dropUrl", "https://disk.test/d/abc")
        // forceEnter makes the service switch to the blackout bundle without waiting for the
        // detector's rounds.
        val service = connect(VPNManagerData(configJson = Host.b64(config), socksConfig = socks, blackoutKitJson = bundle.toString()), forceEnter = true)
        assertTrue(waitFor { ShadowLibXray.configs.size == 2 })
        // The second core config has the carrier's socks outbound first, then the template's
        // freedom outbound.
        val spliced = JSONObject(ShadowLibXray.configs[1]).getJSONArray("outbounds")
        assertEquals("socks", spliced.getJSONObject(0).getString("protocol"))
        assertEquals("freedom", spliced.getJSONObject(1).getString("protocol"))
        assertTrue(BlackoutFallback.shared.isActive)
        // Reads the service's private detector and its isInBlackout flag by reflection, since
        // neither is exposed.
        val detector = LoopVpnService::class.java.getDeclaredField("detector").apply { isAccessible = true }.get(service)!!
        val inBlackout = BlackoutDetector::class.java.getDeclaredField("isInBlackout").apply { isAccessible = true }
        assertTrue(waitFor { inBlackout.getBoolean(detector) })

        // Moving the clock 121 s lets the refresher run; the stored bundle then carries the
        // fetched TURN URL and the newer expiresAt.
        Host.advance(121_000)
        assertTrue(waitFor { stored()?.blackoutKitJson?.contains("turn:relay") == true })
        val meta = JSONObject(stored()!!.blackoutKitJson!!).getJSONObject("kit_meta")
        assertEquals(200, meta.getInt("expiresAt"))
        server.stop(0)
    }

    @Test
    fun statsOfTunTrafficReachTheApp() {
        Host.jsArguments().use {
            val context = Host.JsContext()
            val wrapper = Host.module<VPNManagerReactWrapper>(context, "VPNManagerReactWrapper")
            connect(VPNManagerData(configJson = Host.b64(config), socksConfig = socks))
            assertTrue(waitFor { keys.contains(31) })
            // Writes 100 bytes into the app end of the tun and reads back the 100 bytes that come
            // out of it.
            tun.first.write(ByteBuffer.wrap(ByteArray(100)))
            val echo = ByteBuffer.allocate(100)
            while (echo.hasRemaining()) tun.first.read(echo)
            // Current stats report 100 bytes under down and persisted stats report 100 under up,
            // both as strings.
            assertTrue(waitFor {
                val p = Host.call(wrapper::getCurrentStats)
                (p.second as? ReadableMap)?.getMap("down")?.getString("bytes") == "100"
            })
            assertTrue(waitFor {
                val p = Host.call(wrapper::readPersistedStats)
                (p.second as? ReadableMap)?.getMap("up")?.getString("bytes") == "100"
            })
        }
    }

    @Test
    fun javaCrashInTheVpnProcessIsReported() {
        // Saves the default uncaught-exception handler and restores it in finally, since the crash
        // below goes through whatever handler is installed while the service runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            connect(VPNManagerData(configJson = Host.b64(config), socksConfig = socks))
            // An uncaught exception on a named worker thread; join returns only after the handler
            // has run.
            Thread({ throw IllegalStateException("boom") }, "vpn-worker").apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        val am = app.getSystemService(ActivityManager::class.java)
        // Adds a crash exit for the :vpn process so takeVpnProcessExits finds a crash of the VPN
        // process to report.
        shadowOf(am).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName("${app.packageName}:vpn")
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis()).build()
        )
        Host.jsArguments().use {
            val wrapper = Host.module<VPNManagerReactWrapper>(Host.JsContext(), "VPNManagerReactWrapper")
            val reports = JSONArray(Host.call(wrapper::takeVpnProcessExits).second as String)
            // The first report carries the Java trace recorded when the worker thread died.
            assertTrue(reports.getJSONObject(0).getString("javaTrace").contains("boom"))
        }
    }
}
