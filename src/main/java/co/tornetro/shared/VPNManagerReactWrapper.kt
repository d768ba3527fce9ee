/*
 * Bridges a VPN controller to React Native JavaScript: promise-based methods start, stop and query
 * the VPN, and events push status and traffic changes back. Status flows one way: the service
 * broadcasts an activity code, statusReceiver maps it into VPNManager.updateStatus, and a
 * collector on VPNManager.statusFlow emits each status name to JS. Traffic stats are polled from
 * VPNStats and emitted only when packet or byte counts change. The init block must run after all
 * properties are set up, and onCatalystInstanceDestroy undoes that setup using the flags the start
 * methods set.
 */
package co.tornetro.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.util.Log

import co.tornetro.shared.util.VpnExitReports
import co.tornetro.shared.vpn.StatsProvider
import co.tornetro.shared.vpn.TileConnectWindow
import co.tornetro.shared.vpn.VPNConnectionStatus
import co.tornetro.shared.vpn.VPNManager
import co.tornetro.shared.vpn.VPNManagerData
import co.tornetro.shared.vpn.VPNStats

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.module.annotations.ReactModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@ReactModule(name = VPNManagerReactWrapper.NAME)
class VPNManagerReactWrapper(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Event names here are the strings JS listeners subscribe to; getConstants exposes the status
     * and stats names, but not VPN_PERMISSION_DENIED_EVENT.
     */
    companion object {
        const val NAME = "VPNManagerReactWrapper"
        const val VPN_STATUS_EVENT = "VPNStatusChanged"
        const val VPN_STATS_EVENT = "VPNStatsChanged"
        const val VPN_PERMISSION_DENIED_EVENT = "VPNPermissionDenied"

    }

    /**
     * Guards against launching a second set of collectors if startStatusListener runs again.
     */
    private var isListening = false
    /**
     * Doubles as the polling loop's condition, so clearing it stops the loop after its current
     * pass.
     */
    private var isStatsListening = false
    /**
     * Coroutines launched here run on the main thread unless a call names another dispatcher;
     * cancelling it in onCatalystInstanceDestroy ends all of them.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, so this
     * flag gates both registration and teardown.
     */
    private var statusReceiverRegistered = false
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Intents with any other action, or a null intent, leave the status alone.
            if (intent?.action != VPNManager.ACTION_ACTIVITY) return
            // Activity codes broadcast by the VPN service
            val status = when (intent.getIntExtra(VPNManager.EXTRA_KEY, 0)) {
                // Start failure, stop success and not-running all collapse to NotConnected, so JS
                // cannot tell them apart from the status value.
                VPNManager.MSG_STATE_START_SUCCESS -> VPNConnectionStatus.Connected
                VPNManager.MSG_STATE_START_FAILURE -> VPNConnectionStatus.NotConnected
                VPNManager.MSG_STATE_STOP_SUCCESS -> VPNConnectionStatus.NotConnected
                VPNManager.MSG_STATE_RUNNING -> VPNConnectionStatus.Connected
                VPNManager.MSG_STATE_NOT_RUNNING -> VPNConnectionStatus.NotConnected
                VPNManager.MSG_STATE_CONNECTING -> VPNConnectionStatus.Connecting
                else -> return
            }
            // Codes not listed above return early, so only recognised codes reach VPNManager; JS
            // sees the result only through statusFlow.
            VPNManager.updateStatus(status)
        }
    }

    private fun registerStatusReceiver() {
        if (statusReceiverRegistered) return
        val filter = IntentFilter(VPNManager.ACTION_ACTIVITY)
        // From Android 13 a context-registered receiver can declare its export state;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactApplicationContext.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            reactApplicationContext.registerReceiver(statusReceiver, filter)
        }
        statusReceiverRegistered = true
    }

    /**
     * A null data value is passed straight through, as the permission-denied event does.
     */
    private fun sendEvent(eventName: String, data: Any?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, data)
    }

    private fun startStatusListener() {
        if (isListening) return
        isListening = true

        coroutineScope.launch {
            // collectLatest cancels the handler for an older status when a newer one arrives, so
            // only the most recent status is certain to be emitted.
            VPNManager.statusFlow.collectLatest { status ->
                sendEvent(VPN_STATUS_EVENT, status.name)
            }
        }

        coroutineScope.launch {
            // Each permission-denied emission becomes one JS event with no payload.
            VPNManager.permissionDenied.collect {
                sendEvent(VPN_PERMISSION_DENIED_EVENT, null)
            }
        }
    }

    private fun startStatsListener() {
        if (isStatsListening) return
        isStatsListening = true

        coroutineScope.launch {
            // Starts as null, so a first read that also returns null sends nothing; a later
            // successful read sends the counts, and a return to null sends the string "null".
            var lastStats: StatsProvider.Stats? = null
            // Polls every 3000 ms until onCatalystInstanceDestroy cancels the scope.
            while (isStatsListening) {
                try {
                    val vpnStats = VPNStats.getInstance(reactApplicationContext).readStats()
                    // Only packet and byte counts are copied into the compared value, so date and
                    // memory are not part of the comparison.
                    val currentStats = vpnStats?.let {
                        StatsProvider.Stats(
                            StatsProvider.Stats.Stat(it.up.packets, it.up.bytes),
                            StatsProvider.Stats.Stat(it.down.packets, it.down.bytes)
                        )
                    }
                    if (currentStats != lastStats) {
                        lastStats = currentStats
                        // The stats travel as a hand-built JSON string under the "status" key,
                        // with numbers unquoted, so JS has to parse it; getCurrentStats and
                        // readPersistedStats return maps of strings instead.
                        val statsLine = vpnStats?.let { stats ->
                            """{"up":{"packets":${stats.up.packets},"bytes":${stats.up.bytes}},"down":{"packets":${stats.down.packets},"bytes":${stats.down.bytes}},"date":${stats.date},"memory":${stats.memory}}"""
                        } ?: "null"
                        val params = Arguments.createMap().apply {
                            putString("status", statsLine)
                        }
                        sendEvent(VPN_STATS_EVENT, params)
                    }
                } catch (e: Exception) {
                    // The failure is logged and the loop carries on to the next delay rather than
                    // stopping.
                    Log.e(NAME, "Error in stats listener", e)
                }
                
                // The delay sits outside the try, so the CancellationException thrown here when
                // the scope is cancelled is not caught and ends the coroutine.
                delay(VPNStats.READ_INTERVAL)
            }
        }
    }

    override fun getName(): String = NAME

    /**
     * The status constants are the enum names, the same strings sent with VPN_STATUS_EVENT, so JS
     * can compare event payloads against them.
     */
    override fun getConstants(): Map<String, Any> {
        return mapOf(
            "VPN_STATUS_EVENT" to VPN_STATUS_EVENT,
            "VPN_STATS_EVENT" to VPN_STATS_EVENT,
            "STATUS_NOT_CONNECTED" to VPNConnectionStatus.NotConnected.name,
            "STATUS_CONNECTING" to VPNConnectionStatus.Connecting.name,
            "STATUS_CONNECTED" to VPNConnectionStatus.Connected.name
        )
    }

    @ReactMethod
    fun initialize(serverAddress: String, promise: Promise) {
        try {
            // The first argument is always null from this entry point; only the server address
            // comes from JS.
            VPNManager.initialize(null, serverAddress)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("INIT_ERROR", "Failed to initialize VPN manager: ${e.message}", e)
        }
    }

    @ReactMethod
    fun handleVPNPermissionResult(granted: Boolean, promise: Promise) {
        try {
            // A denial is not passed on to VPNManager here; the promise just resolves with false.
            if (granted) {
                VPNManager.onVpnPermissionGranted(reactApplicationContext)
            }
            promise.resolve(granted)
        } catch (e: Exception) {
            promise.reject("PERMISSION_ERROR", "Failed to handle VPN permission: ${e.message}", e)
        }
    }

    @ReactMethod
    fun invalidateTileReconnect(promise: Promise) {
        try {
            TileConnectWindow.clear(reactApplicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TILE_WINDOW_ERROR", "Failed to invalidate tile reconnect: ${e.message}", e)
        }
    }

    @ReactMethod
    fun requestVpnPermission(promise: Promise) {
        try {
            // VpnService.prepare returns null when the app already holds VPN consent, which is the
            // permissionRequired false branch below.
            val intent = VpnService.prepare(reactApplicationContext)
            if (intent != null) {
                val activity = VPNPermissionHandler.currentHandler
                if (activity != null) {
                    // The promise resolves once the system dialog is launched, before the user
                    // answers.
                    activity.vpnPermissionLauncher.launch(intent)
                    val response = Arguments.createMap().apply {
                        putBoolean("permissionRequired", true)
                        putString("message", "VPN permission request launched")
                    }
                    promise.resolve(response)
                } else {
                    val response = Arguments.createMap().apply {
                        putBoolean("permissionRequired", true)
                        // With no handler, the consent intent's action and component class name
                        // are returned to JS instead of being launched.
                        putString("action", intent.action)
                        putString("component", intent.component?.className)
                        putString("message", "No permission handler available")
                    }
                    promise.resolve(response)
                }
            } else {
                val response = Arguments.createMap().apply {
                    putBoolean("permissionRequired", false)
                }
                promise.resolve(response)
            }
        } catch (e: Exception) {
            promise.reject("PERMISSION_CHECK_ERROR", "Failed to check VPN permission: ${e.message}", e)
        }
    }

    @ReactMethod
    fun startVPN(configJson: String, cellularConfigJson: String?, socksConfig: String, mtu: Int, disallowedApps: ReadableArray?, blackoutKitJson: String?, cdnConfigJson: String?, forceEnter: Boolean, promise: Promise) {
        try {
            // mapNotNull drops any null entries in the array, so a JS list with holes yields only
            // the real package names.
            val disallowedAppsList = disallowedApps?.let { array ->
                (0 until array.size()).mapNotNull { index ->
                    array.getString(index)
                }
            } ?: emptyList()

            val vpnData = VPNManagerData(configJson, cellularConfigJson, socksConfig, mtu, disallowedAppsList, blackoutKitJson, cdnConfigJson)

            val intent = VpnService.prepare(reactApplicationContext)
            if (intent != null) {
                // The config is parked in VPNManager before the dialog opens, because this call
                // returns without starting; starting then depends on VPNManager acting on the
                // permission result.
                VPNManager.setPendingConfig(vpnData, forceEnter)
                val activity = VPNPermissionHandler.currentHandler
                if (activity != null) {
                    activity.vpnPermissionLauncher.launch(intent)
                    val response = Arguments.createMap().apply {
                        putBoolean("permissionRequired", true)
                        putString("message", "VPN permission request launched")
                    }
                    promise.resolve(response)
                } else {
                    // With no way to ask for consent, the denial is reported to VPNManager before
                    // the promise is rejected.
                    VPNManager.onVpnPermissionDenied(false)
                    promise.reject("VPN_PERMISSION_UNAVAILABLE", "VPN permission required but no handler available")
                }
                // Returning here keeps VPNManager.start from running without consent.
                return
            }

            // The promise resolves once start is requested; whether the tunnel actually connects
            // arrives later as status events.
            VPNManager.start(reactApplicationContext, vpnData, forceEnter)
            val response = Arguments.createMap().apply {
                putBoolean("permissionRequired", false)
                putString("message", "VPN starting")
            }
            promise.resolve(response)
        } catch (e: Exception) {
            promise.reject("START_ERROR", "Failed to start VPN: ${e.message}", e)
        }
    }

    @ReactMethod
    fun stopVPN(promise: Promise) {
        try {
            VPNManager.stopVpnService(reactApplicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STOP_ERROR", "Failed to stop VPN: ${e.message}", e)
        }
    }

    @ReactMethod
    fun takeVpnProcessExits(promise: Promise) {
        // The report read runs on the IO dispatcher instead of the scope's main-thread default.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val reports = VpnExitReports.take(reactApplicationContext)
                promise.resolve(reports)
            } catch (e: Exception) {
                promise.reject("EXIT_REPORTS_ERROR", "Failed to read :vpn exits: ${e.message}", e)
            }
        }
    }

    @ReactMethod
    fun getCurrentStatus(promise: Promise) {
        try {
            // Asks the service to report its current status
            VPNManager.sendMsgToService(reactApplicationContext, VPNManager.MSG_REGISTER_CLIENT)
            // Resolves with whatever status VPNManager holds after 250 ms, whether or not the
            // service has replied by then.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                promise.resolve(VPNManager.status.name)
            }, 250)
        } catch (e: Exception) {
            promise.reject("STATUS_ERROR", "Failed to get VPN status: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getCurrentStats(promise: Promise) {
        try {
            // Reads the in-memory provider value, not the persisted stats; null at any step
            // resolves the promise with null.
            val state = VPNManager.statsProvider?.stats?.value
            if (state == null) {
                promise.resolve(null)
                return
            }
            val result = Arguments.createMap().apply {
                putMap("up", Arguments.createMap().apply {
                    putString("packets", state.up.packets.toString())
                    putString("bytes", state.up.bytes.toString())
                })
                putMap("down", Arguments.createMap().apply {
                    putString("packets", state.down.packets.toString())
                    putString("bytes", state.down.bytes.toString())
                })
                // The date is the time of this call, not when the counts were recorded, unlike
                // readPersistedStats, which returns the stored date.
                putString("date", System.currentTimeMillis().toString())
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("STATS_ERROR", "Failed to get VPN stats: ${e.message}", e)
        }
    }

    @ReactMethod
    fun readPersistedStats(promise: Promise) {
        // Runs on the main dispatcher; the promise settles only when this coroutine runs, and the
        // null branch covers having no stored stats.
        coroutineScope.launch {
            try {
                val vpnStats = VPNStats.getInstance(reactApplicationContext).readStats()
                if (vpnStats != null) {
                    val result = Arguments.createMap().apply {
                        putMap("up", Arguments.createMap().apply {
                            putString("packets", vpnStats.up.packets.toString())
                            putString("bytes", vpnStats.up.bytes.toString())
                        })
                        putMap("down", Arguments.createMap().apply {
                            putString("packets", vpnStats.down.packets.toString())
                            putString("bytes", vpnStats.down.bytes.toString())
                        })
                        putString("date", vpnStats.date.toString())
                        putString("memory", vpnStats.memory.toString())
                    }
                    promise.resolve(result)
                } else {
                    promise.resolve(null)
                }
            } catch (e: Exception) {
                promise.reject("PERSISTED_STATS_ERROR", "Failed to read persisted VPN stats: ${e.message}", e)
            }
        }
    }

    /**
     * Kotlin runs this block after the property initializers above, so statusReceiver and
     * coroutineScope already exist when it registers and launches.
     */
    init {
        registerStatusReceiver()
        startStatusListener()
        startStatsListener()
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // Cancelling the scope ends the status and permission collectors and the polling loop; the
        // receiver and service link are torn down only if they were set up.
        isListening = false
        isStatsListening = false
        // Flags are cleared before cancelling, so even a loop pass that is mid-read when
        // cancellation lands exits at its next check.
        coroutineScope.cancel()
        if (statusReceiverRegistered) {
            // Detaches this client from the service
            VPNManager.sendMsgToService(reactApplicationContext, VPNManager.MSG_UNREGISTER_CLIENT)
            reactApplicationContext.unregisterReceiver(statusReceiver)
            statusReceiverRegistered = false
        }
    }
}
