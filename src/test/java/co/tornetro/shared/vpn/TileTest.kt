/*
 * Tests the Quick Settings tile and the file-backed tile connect window. The tile is built by
 * Robolectric and given a proxy IQSService in TileService's private mService field, so
 * startActivityAndCollapse lands in the proxy, which records the saved intent of the PendingIntent
 * it is handed. status sends a state code toward the activity side and passes through Host.waitFor
 * before the tile is read.
 */
package co.tornetro.shared.vpn

import android.app.PendingIntent
import android.content.Intent
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import co.tornetro.testing.Host
import co.tornetro.testing.Host.app

import java.io.File
import java.lang.reflect.Proxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The Quick Settings tile and the tile connect window. */
@RunWith(RobolectricTestRunner::class)
class TileTest {
    private val tile = Robolectric.buildService(LoopTileService::class.java).create().get()
    private val opened = mutableListOf<Intent>()

    init {
        // The system UI side of startActivityAndCollapse.
        val qs = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, m, args ->
            if (m.name == "startActivity") opened.add(shadowOf(args[1] as PendingIntent).savedIntent); null
        }
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, qs)
    }

    /**
     * waitFor with a condition that is already true is used only for the work it does before
     * checking.
     */
    private fun status(code: Int) { VPNManager.sendMsgToActivity(app, code); Host.waitFor { true } }

    @Test
    fun tileFollowsPingTimeoutAndBroadcasts() {
        tile.onStartListening()
        status(VPNManager.MSG_STATE_CONNECTING)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("Connecting…", tile.qsTile.subtitle)
        // A new listen starts a check of the service; with no service to answer, after 1.6 s the
        // tile drops back to inactive with no subtitle.
        tile.onStartListening()
        Host.advance(1_600)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertNull(tile.qsTile.subtitle)
        tile.onStopListening()
        // Once listening has stopped, status codes no longer change the tile.
        status(VPNManager.MSG_STATE_RUNNING)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun clickStopsOrConnectsOrOpensTheApp() {
        tile.onStartListening()
        status(VPNManager.MSG_STATE_RUNNING)
        // Clicking while running stops the VPN and shows the tile inactive at once.
        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onStopListening()

        ShadowVpnService.setPrepareResult(null)
        // A fresh-config note followed by a stamp opens the window, so with consent granted a
        // click starts LoopVpnService directly.
        TileConnectWindow.noteFreshConfig(app)
        TileConnectWindow.stamp(app)
        tile.onClick()
        assertEquals(LoopVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onStopListening()
        tile.onStartListening()
        Host.advance(1_600)
        TileConnectWindow.closeWindow(app)
        // With the window closed and the device locked, the click opens the app through its
        // connect deep link, limited to this package, and starts no service.
        shadowOf(tile).setLocked(true)
        tile.onClick()
        assertEquals("theloop://connect", opened.single().data.toString().substringBefore("?"))
        assertEquals(app.packageName, opened.single().`package`)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun connectWindowRules() {
        val file = File(app.filesDir, "tile_connect_window")
        // The window file holds one number per line: the time the window closes, then the time a
        // fresh config was noted.
        fun state() = file.readText().lines().map { it.toLong() }
        val now = System.currentTimeMillis()
        TileConnectWindow.stamp(app)
        // Without a noted fresh config, stamp writes nothing.
        assertFalse(file.exists())

        TileConnectWindow.noteFreshConfig(app)
        assertFalse(TileConnectWindow.isOpen(app))
        TileConnectWindow.stamp(app)
        assertTrue(TileConnectWindow.isOpen(app))
        // The closing time is TTL_MS after now, with up to a minute of slack.
        assertTrue(state()[0] - now in TileConnectWindow.TTL_MS..TileConnectWindow.TTL_MS + 60_000)

        val hours = 60 * 60 * 1000L
        // A fresh config noted 11.5 h ago makes stamp close the window at now + 0.5 h, which is 12
        // h after the note.
        file.writeText("0\n${now - 23 * hours / 2}")
        TileConnectWindow.stamp(app)
        assertEquals(now + hours / 2, state()[0])
        val freshAt = state()[1]
        // Closing writes 0 as the closing time and keeps the fresh-config time.
        TileConnectWindow.closeWindow(app)
        assertEquals(listOf(0L, freshAt), state())

        // A note 13 h old is past that 12 h limit, so stamp leaves the window shut.
        file.writeText("0\n${now - 13 * hours}")
        TileConnectWindow.stamp(app)
        assertFalse(TileConnectWindow.isOpen(app))

        // clear deletes the file, so the next stamp has no note to go on.
        TileConnectWindow.clear(app)
        TileConnectWindow.stamp(app)
        assertFalse(file.exists())
        // A file with only a future closing time is still not open without its fresh-config line.
        file.writeText("${now + hours}")
        assertFalse(TileConnectWindow.isOpen(app))
    }
}
