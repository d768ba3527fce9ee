/*
 * Runs the device VPN in its own process. A connect start goes foreground, reports connecting and
 * hands the rest to a single worker thread. There the config comes from the intent (and is saved)
 * or from storage, and connect tears down any previous session, establishes the tun and starts the
 * backend in normal mode; only when the config carries a blackout kit does it also start a
 * detector and a kit refresher. Their callbacks, stop broadcasts and revocation all post back onto
 * the same worker, so session fields change in submission order without locks. Each stop or failed
 * start ends in finish, which releases the session, broadcasts the outcome and stops the service.
 */
package co.tornetro.shared.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.IntentCompat

import co.tornetro.shared.R
import co.tornetro.shared.util.VpnExitReports
import co.tornetro.shared.xray.BlackoutKitRefresher
import co.tornetro.shared.xray.XrayBackend
import co.tornetro.shared.xray.XrayConfigFixer

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * The VPN service of the ":vpn" process: establishes the tun, runs the Xray backend and the SOCKS
 * tun bridge on it, switches to and from blackout mode, and answers the service messages of
 * [VPNManager].
 *
 * Starts, stops and mode switches run in order on one worker thread, off the main thread.
 */
class LoopVpnService : VpnService() {

    companion object {
        private const val TAG = "LoopVpnService"
        const val ACTION_CONNECT = "co.tornetro.loopvpn.CONNECT"
        const val EXTRA_DATA = "data"
        const val EXTRA_FORCE_ENTER = "co.tornetro.loopvpn.FORCE_ENTER"
        private const val CHANNEL_ID = "loop_vpn"
        private const val NOTIFICATION_ID = 1
        /**
         * Prefix 30 gives the tun a four-address subnet that contains this address.
         */
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val TUN_PREFIX = 30
    }

    /**
     * One thread runs tasks in submission order, and that ordering is what keeps connect,
     * switchMode, onKitRefresh, stopVpn and release from overlapping.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var storage: VPNConfigStorage

    /**
     * Volatile because the receiver reads it on the main thread while onStartCommand and the
     * worker write it.
     */
    @Volatile private var state = VPNManager.MSG_STATE_NOT_RUNNING

    // Touched only on the worker thread.
    private var tun: ParcelFileDescriptor? = null
    /**
     * Config of the current session. startBackend needs its socksConfig, and onKitRefresh replaces
     * it with a copy that holds the merged kit.
     */
    private var data: VPNManagerData? = null
    /**
     * Normal-mode config, already decoded, chosen at connect time between the cellular config and
     * the default one.
     */
    private var configJson: String = ""
    private var statsProvider: StatsProvider? = null
    private var detector: BlackoutDetector? = null
    private var refresher: BlackoutKitRefresher? = null
    /**
     * Kit used for blackout starts; null outside a kit session, which makes any blackout start
     * return false.
     */
    private var blackoutBundle: String? = null
    /**
     * Mode the backend runs in now; a failed switch restarts the backend in this mode.
     */
    private var inBlackout = false

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != VPNManager.ACTION_SERVICE) return
            // MSG_REGISTER_CLIENT is a ping that is answered with the current state; the two stop
            // messages differ only in whether the stored config is cleared.
            when (intent.getIntExtra(VPNManager.EXTRA_KEY, 0)) {
                VPNManager.MSG_REGISTER_CLIENT -> VPNManager.sendMsgToActivity(this@LoopVpnService, state)
                VPNManager.MSG_STATE_STOP -> stopVpn(keepConfig = false)
                VPNManager.MSG_STATE_STOP_KEEP_CONFIG -> stopVpn(keepConfig = true)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Installed before anything else, so the crash handler is in place for everything that
        // follows in this process.
        VpnExitReports.installJavaCrashHandler(this)
        storage = VPNConfigStorage(this)
        val filter = IntentFilter(VPNManager.ACTION_SERVICE)
        // The overload with flags exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out of the stop and ping handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(serviceReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Other actions are ignored. Every path returns START_NOT_STICKY, so the system does not
        // restart the service by itself after killing it.
        if (intent?.action != ACTION_CONNECT) return START_NOT_STICKY
        // startForegroundService requires startForeground soon after the start.
        startForeground(NOTIFICATION_ID, buildNotification())
        // Set before any worker task runs, so a ping during connect is answered with CONNECTING.
        state = VPNManager.MSG_STATE_CONNECTING
        VPNManager.sendMsgToActivity(this, VPNManager.MSG_STATE_CONNECTING)

        // Read on the main thread; null when the start carries no config, as in the headless tile
        // connect.
        val fromApp = IntentCompat.getSerializableExtra(intent, EXTRA_DATA, VPNManagerData::class.java)
        val forceEnter = intent.getBooleanExtra(EXTRA_FORCE_ENTER, false)
        worker.execute {
            // The app hands over a fresh config; the tile's headless connect uses the stored one.
            val config = if (fromApp != null) {
                storage.saveConfig(fromApp)
                TileConnectWindow.noteFreshConfig(this)
                fromApp
            } else {
                storage.loadConfig()
            }
            // With nothing in storage either, the start is reported as failed and the service
            // stops.
            if (config == null) {
                Log.e(TAG, "No stored config to connect with")
                failStart()
            } else {
                connect(config, forceEnter)
            }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Keeps the stored config so that a later headless connect can load it again.
        stopVpn(keepConfig = true)
    }

    override fun onDestroy() {
        try { unregisterReceiver(serviceReceiver) } catch (e: Exception) { /* not registered */ }
        // Release is queued behind pending work; shutdown still runs queued tasks but accepts no
        // new ones.
        worker.execute { release() }
        worker.shutdown()
        super.onDestroy()
    }

    private fun connect(config: VPNManagerData, forceEnter: Boolean) {
        // Tears down any previous session first, so a second connect without a stop does not leave
        // an old tun or backend running.
        release()
        data = config
        // On mobile data with cellularConfigJson set, that config is used; otherwise takeIf yields
        // null and configJson is used.
        configJson = XrayConfigFixer.decodeConfigIfNeeded(
            config.cellularConfigJson?.takeIf { onCellular() } ?: config.configJson
        )
        // Builder.establish returns null when the app is not prepared for VPN. A thrown exception
        // becomes the same null, so both cases end in failStart.
        val fd = try {
            establishTun(config)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish tun", e)
            null
        }
        if (fd == null) {
            failStart()
            return
        }
        tun = fd
        // This one StatsProvider is published to VPNManager and handed to every backend start of
        // the session.
        statsProvider = StatsProvider(this).also { VPNManager.statsProvider = it }
        if (!startBackend(blackout = false, fd)) {
            failStart()
            return
        }
        // Stamped only after the backend started, so a failed connect leaves no stamp.
        TileConnectWindow.stamp(this)
        state = VPNManager.MSG_STATE_RUNNING
        VPNManager.sendMsgToActivity(this, VPNManager.MSG_STATE_START_SUCCESS)

        // Without a kit the session has no detector or refresher, and switchMode and onKitRefresh
        // then return early.
        val kit = config.blackoutKitJson ?: return
        blackoutBundle = kit
        // The detector's mode decisions are posted to the worker, so they queue behind any pending
        // connect or stop instead of running beside them.
        detector = BlackoutDetector(
            this,
            NodePathProbe.fromSocksConfig(config.socksConfig),
            null,
            nodeEndpoint(configJson),
        ) { toBlackout -> worker.execute { switchMode(toBlackout) } }.also {
            it.start()
            it.setBackendRunning(true)
            // forceEnter is honoured only here, so it has no effect on a config without a kit.
            if (forceEnter) it.forceEnterOnce()
        }
        // Refreshed credentials are likewise handled on the worker.
        refresher = BlackoutKitRefresher(this) { creds, expiresAt, dropUrl ->
            worker.execute { onKitRefresh(creds, expiresAt, dropUrl) }
        }.also { it.start(kit) }
    }

    private fun establishTun(config: VPNManagerData): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(config.mtu)
            .addAddress(TUN_ADDRESS, TUN_PREFIX)
            .addRoute("0.0.0.0", 0)
        // Each package name is tried on its own. A name that cannot be excluded, for example one
        // not installed, is logged and skipped rather than failing the connect.
        for (app in config.disallowedApps) {
            try {
                builder.addDisallowedApplication(app)
            } catch (e: Exception) {
                Log.w(TAG, "Cannot disallow $app", e)
            }
        }
        return builder.establish()
    }

    /** The first outbound's first vnext address and port; null when the config names none. */
    private fun nodeEndpoint(json: String): Pair<String, Int>? = try {
        // Any missing key, empty array or malformed JSON throws and yields null. For
        // outbounds[0].settings.vnext[0] = {address: "node", port: 443} the result is ("node",
        // 443).
        val vnext = JSONObject(json).getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        vnext.getString("address") to vnext.getInt("port")
    } catch (e: Exception) {
        null
    }

    /**
     * A network that carries the VPN transport counts as not cellular; no active network or no
     * capabilities also gives false.
     */
    private fun onCellular(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return false
        return !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /** Restarts the backend in the other mode on the same tun; a failed switch goes back. */
    private fun switchMode(toBlackout: Boolean) {
        // Returns early when no session is up or the session has no kit, so a detector callback
        // that arrives after release does nothing.
        val fd = tun ?: return
        val det = detector ?: return
        // The running mode is stopped before the other mode starts on the same tun.
        XrayBackend.instance.stop()
        if (startBackend(toBlackout, fd)) {
            inBlackout = toBlackout
            det.syncEngineState(toBlackout)
        } else {
            // The failed start is stopped, the previous mode held in inBlackout is restarted, and
            // the detector drops its pending decision; inBlackout stays unchanged.
            XrayBackend.instance.stop()
            startBackend(inBlackout, fd)
            det.cancelInFlight()
        }
    }

    /** Starts the backend in the given mode on [fd]; false when it failed to start. */
    private fun startBackend(blackout: Boolean, fd: ParcelFileDescriptor): Boolean {
        // A missing socks config, or in blackout mode a missing bundle, returns false before the
        // backend is touched; the return inside the argument exits the whole method.
        val socks = data?.socksConfig ?: return false
        return try {
            if (blackout) {
                XrayBackend.instance.startBlackout(blackoutBundle ?: return false, socks, cacheDir, fd.fd, statsProvider)
            } else {
                XrayBackend.instance.start(configJson, socks, cacheDir, fd.fd, statsProvider)
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Backend failed to start in ${if (blackout) "blackout" else "normal"} mode", e)
            false
        }
    }

    private fun onKitRefresh(creds: JSONObject, expiresAt: Int, dropUrl: String?) {
        val bundle = blackoutBundle ?: return
        // Only a later expiry is accepted. With a bundle expiring at 1000, a refresh at 1000 is
        // dropped and one at 1001 is merged.
        if (expiresAt <= BlackoutKitRefresher.expiresAtInBundle(bundle)) return
        val merged = BlackoutKitRefresher.merged(bundle, creds, expiresAt, dropUrl) ?: return
        blackoutBundle = merged
        // The merged kit is also saved, so a later headless connect starts with it.
        data = data?.copy(blackoutKitJson = merged)?.also { storage.saveConfig(it) }
    }

    private fun stopVpn(keepConfig: Boolean) {
        // Queued on the worker, so the stop runs after any pending connect instead of racing it.
        worker.execute {
            if (!keepConfig) {
                // Clearing the stored config leaves a later headless connect nothing to load; the
                // tile window is closed along with it.
                storage.clearConfig()
                TileConnectWindow.closeWindow(this)
            }
            finish(VPNManager.MSG_STATE_STOP_SUCCESS)
        }
    }

    private fun failStart() = finish(VPNManager.MSG_STATE_START_FAILURE)

    /** Releases everything, broadcasts [message], leaves the foreground and stops the service. */
    private fun finish(message: Int) {
        release()
        // State is reset before the broadcast, so a ping that follows it sees NOT_RUNNING.
        state = VPNManager.MSG_STATE_NOT_RUNNING
        VPNManager.sendMsgToActivity(this, message)
        // STOP_FOREGROUND_REMOVE also takes the notification away.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Ends detector, refresher and backend and closes the tun. */
    private fun release() {
        detector?.stop()
        detector = null
        refresher?.shutdown()
        refresher = null
        // Blackout fields are reset, so the next connect starts in normal mode and has no kit
        // until it sets one.
        blackoutBundle = null
        inBlackout = false
        XrayBackend.instance.stop()
        // A failing close is only logged, and tun is nulled anyway.
        try { tun?.close() } catch (e: Exception) { Log.w(TAG, "Failed to close tun", e) }
        tun = null
    }

    private fun buildNotification(): android.app.Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel again with an existing id adds no second channel, so each start can
        // call this; low importance shows the notification without sound.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_qs_loop)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }
}
