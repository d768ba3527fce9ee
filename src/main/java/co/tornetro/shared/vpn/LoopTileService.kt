package co.tornetro.shared.vpn

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

import androidx.core.content.ContextCompat

import co.tornetro.shared.R

/**
 * Quick Settings tile that mirrors the VPN status and toggles the VPN.
 *
 * The tile follows the service's activity broadcasts. Each time the tile
 * becomes visible it pings the service and falls back to "off" if no reply
 * arrives within the timeout.
 */
class LoopTileService : TileService() {

    companion object {
        private const val TAG = "LoopTileService"
        /** Deep link that opens the host app to connect. */
        const val CONNECT_URI = "theloop://connect"
        private const val PING_TIMEOUT_MS = 1500L
        /** Last observed status; survives the service being unbound. */
        @Volatile private var lastStatus: VPNConnectionStatus = VPNConnectionStatus.NotConnected
    }

    private val handler = Handler(Looper.getMainLooper())
    private var statusReceiver: BroadcastReceiver? = null

    /** If the service doesn't answer a ping within the timeout, assume the
     *  VPN is not running and fall back to the "off" rendering. */
    private val pingTimeout = Runnable {
        lastStatus = VPNConnectionStatus.NotConnected
        updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        registerStatusReceiver()
        // Ask the service for its current state; the reply arrives on the
        // activity broadcast.
        handler.removeCallbacks(pingTimeout)
        VPNManager.sendMsgToService(this, VPNManager.MSG_REGISTER_CLIENT)
        handler.postDelayed(pingTimeout, PING_TIMEOUT_MS)
        // Renders the last known status right away; the ping reply or timeout corrects it.
        updateTile()
    }

    override fun onStopListening() {
        handler.removeCallbacks(pingTimeout)
        unregisterStatusReceiver()
        super.onStopListening()
    }

    override fun onDestroy() {
        handler.removeCallbacks(pingTimeout)
        unregisterStatusReceiver()
        super.onDestroy()
    }

    override fun onClick() {
        super.onClick()
        when (lastStatus) {
            VPNConnectionStatus.Connected, VPNConnectionStatus.Connecting -> {
                VPNManager.stopVpnServiceFromTile(this)
                // Shown as off immediately instead of waiting for the service's broadcast.
                lastStatus = VPNConnectionStatus.NotConnected
                updateTile()
            }
            VPNConnectionStatus.NotConnected -> {
                // Connect directly when VPN consent is already granted and the
                // tile connect window is open; otherwise open the app.
                if (VpnService.prepare(this) == null &&
                    TileConnectWindow.isOpen(this) &&
                    startHeadlessConnect()
                ) {
                    lastStatus = VPNConnectionStatus.Connecting
                    updateTile()
                    return
                }
                if (isLocked) unlockAndRun { launchAppToConnect() } else launchAppToConnect()
            }
        }
    }

    private fun launchAppToConnect() {
        val deepLink = Uri.parse(CONNECT_URI).buildUpon()
            .appendQueryParameter("n", SystemClock.elapsedRealtime().toString())
            .build()
        val open = Intent(Intent.ACTION_VIEW, deepLink).apply {
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            // From API 34 startActivityAndCollapse requires a PendingIntent; the Intent overload
            // is deprecated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pi = PendingIntent.getActivity(
                    this, 0, open,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
                startActivityAndCollapse(pi)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(open)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch app from tile", e)
        }
    }

    /**
     * Starts the VPN service directly with a user-initiated connect request.
     * VpnService.prepare() is checked by the caller.
     */
    private fun startHeadlessConnect(): Boolean {
        val intent = Intent(this, LoopVpnService::class.java).apply {
            action = LoopVpnService.ACTION_CONNECT
            putExtra("co.tornetro.loopvpn.USER_INITIATED", true)
        }
        return try {
            ContextCompat.startForegroundService(this, intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start headless connect from tile", e)
            false
        }
    }

    private fun registerStatusReceiver() {
        if (statusReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != VPNManager.ACTION_ACTIVITY) return
                // Status codes broadcast by the VPN service.
                val status = when (intent.getIntExtra(VPNManager.EXTRA_KEY, 0)) {
                    VPNManager.MSG_STATE_START_SUCCESS -> VPNConnectionStatus.Connected
                    VPNManager.MSG_STATE_START_FAILURE, VPNManager.MSG_STATE_STOP_SUCCESS -> VPNConnectionStatus.NotConnected
                    VPNManager.MSG_STATE_RUNNING -> VPNConnectionStatus.Connected
                    VPNManager.MSG_STATE_NOT_RUNNING -> VPNConnectionStatus.NotConnected
                    VPNManager.MSG_STATE_CONNECTING -> VPNConnectionStatus.Connecting
                    else -> return
                }
                handler.removeCallbacks(pingTimeout)
                lastStatus = status
                updateTile()
            }
        }
        statusReceiver = r
        val filter = IntentFilter(VPNManager.ACTION_ACTIVITY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must declare its export state; not exported keeps
            // other apps from spoofing status.
            registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(r, filter)
        }
    }

    private fun unregisterStatusReceiver() {
        val r = statusReceiver ?: return
        // Both onStopListening and onDestroy call this; clearing the field makes the second call a
        // no-op.
        try { unregisterReceiver(r) } catch (e: Throwable) { /* already gone */ }
        statusReceiver = null
    }

    private fun updateTile() {
        // qsTile is null while the tile is not bound, so there is nothing to render.
        val tile = qsTile ?: return
        tile.state = when (lastStatus) {
            VPNConnectionStatus.Connected, VPNConnectionStatus.Connecting ->
                Tile.STATE_ACTIVE
            VPNConnectionStatus.NotConnected ->
                Tile.STATE_INACTIVE
        }
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = if (lastStatus == VPNConnectionStatus.Connecting)
                getString(R.string.qs_tile_connecting) else null
        }
        tile.updateTile()
    }
}
