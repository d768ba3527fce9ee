/*
 * Starts the VPN data path by running the Xray core from a JSON config and then a SOCKS tunnel
 * bound to the given file descriptor, optionally after bringing up the Blackout carrier engine.
 * Both start paths wrap the config with the cache directory in a request and send it base-64
 * encoded to LibXray. LibXray answers with base-64 JSON whose success flag decides whether startup
 * goes on. Two running flags track the core and the tunnel; they gate stop and keep a periodic
 * stats coroutine alive. stop tears down stats, the carrier engine, the tunnel and then Xray, in
 * that order.
 */
package co.tornetro.shared.xray

import android.util.Log

import co.tornetro.shared.util.VpnLog
import co.tornetro.shared.vpn.StatsProvider

import hev.htproxy.TProxyService

import java.io.File
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import libXray.LibXray

class XrayBackend {
    /**
     * Set only after the matching service call returns without error; read by the status getters,
     * the stats loop and stop.
     */
    private var isSocksRunning = false
    private var isXrayRunning = false
    private var statsJob: Job? = null

    // Stats provider for metrics collection
    private var statsProvider: StatsProvider? = null

    /**
     * Turns XrayInputRequest into the JSON that createXrayRequest then wraps in base-64 for
     * LibXray.
     */
    private val jsonEncoder =
        Json {
            ignoreUnknownKeys = true
        }

    /**
     * ignoreUnknownKeys lets LibXray replies carry fields that XrayOutputResponse does not declare
     * without failing the decode.
     */
    private val jsonDecoder =
        Json {
            ignoreUnknownKeys = true
        }

    // Coroutine scope for stats collection
    private val scope = CoroutineScope(Dispatchers.Default)

    val socksStatus: Boolean
        get() = isSocksRunning

    val xrayStatus: Boolean
        get() = isXrayRunning

    /**
     * True only when both the core and the tunnel came up; a failed tunnel start leaves it false
     * even while Xray runs.
     */
    val isRunning: Boolean
        get() = isXrayRunning && isSocksRunning

    /**
     * Xray starts before the tunnel, so if Xray fails the tunnel is never started; a tunnel
     * failure throws UnableToStartSocks instead.
     */
    @Throws(VPNBackendErrors.UnableToStartXray::class)
    fun start(
        configJson: String,
        socksConfig: String,
        cacheDir: File,
        fd: Int,
        statsProvider: StatsProvider? = null,
    ) {
        // Stored before startup so that stats collection, which starts last, uses this run's
        // provider.
        this.statsProvider = statsProvider
        val xrayInput = createXrayRequestFromJson(configJson, cacheDir.absolutePath)

        xray(xrayInput)
        socks(socksConfig, cacheDir, fd)

        // Start stats collection
        startStatsCollection()
    }

    /**
     * Start the tunnel on the Blackout transport instead of a plain `config_json`.
     *
     * [bundleJson] is the Blackout bundle JSON; it is split into the fallback xray
     * config and the carrier kit. The carrier engine is started first, then the
     * fallback xray config is built from it.
     *
     * Failures while reading the bundle, starting the carrier or building the
     * fallback config throw [VPNBackendErrors.UnableToStartXray]. Once the engine
     * is up, any later failure stops it again before being rethrown.
     */
    @Throws(VPNBackendErrors.UnableToStartXray::class)
    fun startBlackout(
        bundleJson: String,
        socksConfig: String,
        cacheDir: File,
        fd: Int,
        statsProvider: StatsProvider? = null,
    ) {
        this.statsProvider = statsProvider

        // The bundle yields the fallback xray config and the carrier kit JSON; any parsing failure
        // is reported as UnableToStartXray.
        val (fallbackConfigJson, blackoutKitJson) =
            try {
                BlackoutFallback.splitBundle(bundleJson)
            } catch (e: Exception) {
                Log.e(TAG, "Invalid blackout kit", e)
                throw VPNBackendErrors.UnableToStartXray
            }

        try {
            BlackoutFallback.shared.startEngine(blackoutKitJson)
        } catch (e: Exception) {
            Log.e(TAG, "Blackout carrier failed to come up", e)
            throw VPNBackendErrors.UnableToStartXray
        }

        // All steps after the engine starts sit in this block so that its catch can stop the
        // engine on any failure, including UnableToStartSocks.
        try {
            val xrayInput =
                try {
                    createXrayRequestFromJson(
                        BlackoutFallback.shared.fallbackXrayConfig(fallbackConfigJson),
                        cacheDir.absolutePath,
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to build fallback xray config", e)
                    throw VPNBackendErrors.UnableToStartXray
                }

            xray(xrayInput)
            socks(socksConfig, cacheDir, fd)
        } catch (e: Exception) {
            // Engine is already up — don't leave it running.
            BlackoutFallback.shared.stopEngine()
            // The caught error is rethrown unchanged, so callers see UnableToStartXray or
            // UnableToStartSocks as raised.
            throw e
        }

        startStatsCollection()
    }

    fun stop() {
        VpnLog.i("$TAG: Stopping xray backend")

        // Stop stats collection before stopping processes
        stopStatsCollection()

        // Called on every stop, whether or not startBlackout brought the engine up.
        BlackoutFallback.shared.stopEngine()

        // Stop SOCKS proxy first
        if (isSocksRunning) {
            // The running flags guard each call, so a second stop skips the tunnel and the core.
            TProxyService.TProxyStopService()
            isSocksRunning = false
        }

        // Then stop Xray core
        if (isXrayRunning) {
            LibXray.stopXray()
            isXrayRunning = false
        }
    }

    /**
     * The wire format is the request serialized to JSON, turned into UTF-8 bytes and then standard
     * base-64 encoded.
     */
    private fun createXrayRequest(input: XrayInputRequest): String {
        val inputData = jsonEncoder.encodeToString(XrayInputRequest.serializer(), input)
        return Base64.getEncoder().encodeToString(inputData.toByteArray())
    }

    private fun createXrayRequestFromJson(
        configJson: String,
        workingDirectory: String,
    ): XrayInputRequest =
        XrayInputRequest(
            workingDirectory,
            configJson,
        )

    /**
     * Returns false rather than throwing when the reply is not base-64 or does not decode into
     * XrayOutputResponse, so xray() treats all of these as a failed start.
     */
    private fun processXrayResponse(base64Response: String): Boolean {
        try {
            val decodeResponse = String(Base64.getDecoder().decode(base64Response))
            VpnLog.d("$TAG: Xray response : $decodeResponse")

            val response = jsonDecoder.decodeFromString(XrayOutputResponse.serializer(), decodeResponse)
            return response.success
        } catch (e: Exception) {
            Log.e(TAG, "Error processing Xray response", e)
            return false
        }
    }

    @Throws(VPNBackendErrors.UnableToStartXray::class)
    private fun xray(input: XrayInputRequest) {
        val base64Input = createXrayRequest(input)

        VpnLog.d("$TAG: Xray version : ${LibXray.xrayVersion()}")

        // Only the success field of the decoded reply decides whether the flag is set or
        // UnableToStartXray is thrown.
        val result = LibXray.runXrayFromJSON(base64Input)
        val success = processXrayResponse(result)
        if (!success) {
            isXrayRunning = false
            throw VPNBackendErrors.UnableToStartXray
        } else {
            isXrayRunning = true
        }
    }

    private fun socks(
        config: String,
        workingDirectory: File,
        socksFileDescriptor: Int,
    ) {
        try {
            // TProxyService takes a file path rather than config text, so the config is written to
            // tproxy.conf in the cache directory, overwriting any earlier copy.
            val configFile = File(workingDirectory, "tproxy.conf")
            configFile.writeText(config)

            VpnLog.i("$TAG: Starting SOCKS tunnel with fd : $socksFileDescriptor")
            TProxyService.TProxyStartService(configFile.absolutePath, socksFileDescriptor)
            // Any failure while writing the file or starting the service clears the flag and is
            // mapped to UnableToStartSocks.
            isSocksRunning = true
        } catch (e: Exception) {
            Log.e(TAG, "Error starting SOCKS tunnel", e)
            isSocksRunning = false
            throw VPNBackendErrors.UnableToStartSocks
        }
    }

    // MARK: - Stats Collection

    /**
     * Start periodic stats collection.
     */
    private fun startStatsCollection() {
        VpnLog.d("$TAG: Starting stats collection")
        statsProvider?.startCollecting()

        // Cancel existing job if any
        statsJob?.cancel()

        // Start new collection job
        statsJob =
            scope.launch {
                // The loop only sleeps, and it ends when the job is cancelled or when both running
                // flags are false. Cancelling makes delay throw, which the catch logs; isActive is
                // then false and the loop exits.
                while (isActive && (isXrayRunning || isSocksRunning)) {
                    try {
                        delay(StatsProvider.UPDATE_INTERVAL)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in stats collection loop", e)
                    }
                }
            }
    }

    /**
     * Stop stats collection.
     */
    private fun stopStatsCollection() {
        VpnLog.d("$TAG: Stopping stats collection")
        statsProvider?.stopCollecting()
        // Setting the job to null lets a later start launch a fresh one.
        statsJob?.cancel()
        statsJob = null
    }

    companion object {
        private const val TAG = "XrayBackend"
        /**
         * This is a shared instance, but the constructor stays public, so any other instance keeps
         * its own flags and job.
         */
        val instance = XrayBackend()
    }
}
