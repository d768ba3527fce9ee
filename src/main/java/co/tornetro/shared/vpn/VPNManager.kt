/*
 * A process-wide singleton that starts and stops the VPN service and publishes its connection
 * status. Starting first runs the config through XrayConfigFixer. It then launches the service at
 * once or, when the system still needs user consent, parks the processed config and asks the
 * registered launcher to show the permission screen. onVpnPermissionGranted or
 * onVpnPermissionDenied then sends or drops that parked config. Stopping and other signals go out
 * as broadcasts limited to this app's package, each carrying a message code and a text payload.
 */
package co.tornetro.shared.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import co.tornetro.shared.xray.XrayConfigFixer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object VPNManager {
    private const val TAG = "VPNManager"

    private val _statusFlow = MutableStateFlow(VPNConnectionStatus.NotConnected)
    val statusFlow = _statusFlow.asStateFlow()

    private var vpnPermissionLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Holds an already processed config from the consent request in start until the permission
     * callback runs. Either outcome clears it.
     */
    private var pendingConfig: VPNManagerData? = null
    private var pendingForceEnter: Boolean = false
    private var serverAddress: String? = null

    // Flow for UI to observe permission cancellation
    private val _permissionDenied = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val permissionDenied: SharedFlow<Unit> = _permissionDenied.asSharedFlow()

    const val ACTION_ACTIVITY = "co.tornetro.shared.vpn.action.ACTIVITY"
    const val ACTION_SERVICE = "co.tornetro.shared.vpn.action.SERVICE"

    /**
     * Codes that sendMsg puts in the EXTRA_KEY extra. Receivers must compare against these same
     * int values.
     */
    const val MSG_REGISTER_CLIENT = 1
    const val MSG_UNREGISTER_CLIENT = 2
    const val MSG_STATE_STOP = 4
    const val MSG_STATE_STOP_KEEP_CONFIG = 5 // Stop but preserve config
    const val MSG_STATE_STOP_SUCCESS = 41
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_CONNECTING = 13
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32

    val status: VPNConnectionStatus
        get() = _statusFlow.value

    fun updateStatus(newStatus: VPNConnectionStatus) {
        if (_statusFlow.value != newStatus) {
            _statusFlow.value = newStatus
        }
    }

    /**
     * Replaces any earlier launcher. With null, start parks the config but shows no consent screen
     * when permission is still needed.
     */
    fun initialize(launcher: ActivityResultLauncher<Intent>?, serverAddress: String) {
        this.vpnPermissionLauncher = launcher
        this.serverAddress = serverAddress
    }

    fun onVpnPermissionGranted(context: Context) {
        // Does nothing unless start or setPendingConfig left a config waiting. The stored force
        // flag is sent with it, and both are reset after the start intent goes out.
        pendingConfig?.let { config ->
            intentStart(context, config, pendingForceEnter)
            pendingConfig = null
            pendingForceEnter = false
        }
    }

    /**
     * Called when VPN permission is denied by the user.
     * @param notify Whether to notify observers of [permissionDenied].
     */
    fun onVpnPermissionDenied(notify: Boolean = true) {
        Log.w(TAG, "VPN permission not granted")
        pendingConfig = null
        pendingForceEnter = false
        if (notify) {
            // The one-slot buffer lets tryEmit return without suspending. With no active collector
            // the event is simply dropped, so only current observers see it.
            _permissionDenied.tryEmit(Unit)
        }
    }

    /**
     * Set the pending config for later start.
     */
    fun setPendingConfig(config: VPNManagerData, forceEnter: Boolean = false) {
        // Processing here means onVpnPermissionGranted can send the config unchanged. If
        // processing fails, any earlier pending config stays in place.
        val converted = convertToVPNManagerData(config)
        if (converted != null) {
            pendingConfig = converted
            pendingForceEnter = forceEnter
        } else {
            Log.e(TAG, "Failed to set pending config - processing failed")
        }
    }

    fun start(context: Context, data: VPNManagerData, forceEnter: Boolean = false) {
        val processedData = convertToVPNManagerData(data)
        if (processedData == null) {
            Log.e(TAG, "Failed to convert VPNManagerData - config processing failed")
            return
        }

        // VpnService.prepare returns an Intent only while the user has not yet consented. Null
        // means the app may set up the VPN right away.
        val prepare: Intent? = VpnService.prepare(context)
        if (prepare != null) {
            // The config is stored before the launch so the permission callback can find it.
            pendingConfig = processedData
            pendingForceEnter = forceEnter
            vpnPermissionLauncher?.launch(prepare)
        } else {
            intentStart(context, processedData, forceEnter)
        }
    }

    private fun convertToVPNManagerData(data: VPNManagerData): VPNManagerData? {
        return try {
            // Any exception from XrayConfigFixer becomes null, and both start and setPendingConfig
            // treat null as a reason to go no further.
            val finalJson = XrayConfigFixer.processConfig(data.configJson)
            data.copy(configJson = finalJson)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to process config: ${e.message}", e)
            null
        }
    }

    private fun intentStart(context: Context, data: VPNManagerData, forceEnter: Boolean = false) {
        // Android expects a service started this way to call startForeground soon after. The
        // extras tell it to connect, mark the request as user-initiated and pass forceEnter
        // through.
        val intent = Intent(context, LoopVpnService::class.java).apply {
            putExtra(LoopVpnService.EXTRA_DATA, data)
            action = LoopVpnService.ACTION_CONNECT
            putExtra("co.tornetro.loopvpn.USER_INITIATED", true) // Mark as user-initiated
            putExtra(LoopVpnService.EXTRA_FORCE_ENTER, forceEnter) // Should enter after connection
        }
        ContextCompat.startForegroundService(context, intent)
    }

    fun stopVpnService(context: Context) {
        // Sent as a broadcast, not through stopService, so it takes effect only if a receiver for
        // ACTION_SERVICE is registered while the service runs.
        sendMsgToService(context, MSG_STATE_STOP)
    }

    /**
     * Stop VPN from tile. Uses MSG_STATE_STOP_KEEP_CONFIG to preserve the stored config.
     */
    fun stopVpnServiceFromTile(context: Context) {
        sendMsgToService(context, MSG_STATE_STOP_KEEP_CONFIG)
    }

    fun sendMsgToActivity(context: Context, what: Int, content: String = "") {
        sendMsg(context, ACTION_ACTIVITY, what, content)
    }

    fun sendMsgToService(context: Context, what: Int, content: String = "") {
        sendMsg(context, ACTION_SERVICE, what, content)
    }

    private fun sendMsg(context: Context, action: String, what: Int, content: String) {
        try {
            val intent = Intent(action)
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(context.packageName)
            intent.putExtra(EXTRA_KEY, what)
            intent.putExtra(EXTRA_CONTENT, content)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            // Failures are only logged, so callers get no sign that a stop or other message was
            // not sent.
            Log.e(TAG, "Failed to send VPN message(action=$action, what=$what)", e)
        }
    }

    var statsProvider: StatsProvider? = null

    /**
     * The extra names of the broadcasts built in sendMsg.
     */
    const val EXTRA_KEY = "key"
    const val EXTRA_CONTENT = "content"
}
