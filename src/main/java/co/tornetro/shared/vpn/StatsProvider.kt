/*
 * Polls TProxyService on a background coroutine every UPDATE_INTERVAL and turns its counter array
 * into up and down packet and byte totals. Each successful pass publishes these to the stats
 * StateFlow. It also writes a timestamped snapshot, with the process memory figure, to VPNStats.
 * startCollecting replaces any running loop with a new one. stopCollecting cancels the loop, nulls
 * the flow and clears VPNStats only after the cancelled pass has ended.
 */
package co.tornetro.shared.vpn

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import co.tornetro.shared.util.VpnLog
import hev.htproxy.TProxyService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Provides real-time statistics from TProxyService
 */
class StatsProvider(private val context: Context) {

    private val TAG = "StatsProvider"

    data class Stats(
        val up: Stat,
        val down: Stat
    ) {
        data class Stat(
            val packets: Long,
            val bytes: Long
        )
    }

    private val vpnStats: VPNStats by lazy { 
        VPNStats.getInstance(context) 
    }

    // Scope for stats collection
    private val scope = CoroutineScope(Dispatchers.Default)
    private var statsJob: Job? = null

    // Current stats state
    private val _stats = MutableStateFlow<Stats?>(null)
    val stats: StateFlow<Stats?> = _stats.asStateFlow()
    
    // Get process memory usage
    private fun getMemoryUsage(): Long {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            
            // Get process memory info
            val pid = android.os.Process.myPid()
            val processMemInfo = activityManager.getProcessMemoryInfo(intArrayOf(pid))
            // totalPss is in kilobytes, so 51200 KB becomes 52428800 bytes; an empty result array
            // yields 0.
            if (processMemInfo.isNotEmpty()) {
                // Convert from KB to bytes
                processMemInfo[0].totalPss * 1024L
            } else {
                0L
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting memory usage", e)
            // Memory lookup failures only zero the memory field, so the stats pass itself still
            // completes.
            0L
        }
    }

    /**
     * Start collecting stats from TProxyService
     */
    fun startCollecting() {
        VpnLog.d(TAG, "Starting stats collection")
        // Cancelling first keeps a single polling loop alive when start is called repeatedly.
        statsJob?.cancel()
        statsJob = scope.launch {
            while (isActive) {
                try {
                    val stats = TProxyService.TProxyGetStats()
                    // The array is read by position as up packets, up bytes, down packets, down
                    // bytes; any other length skips the pass and leaves the last published value
                    // unchanged.
                    if (stats.size == 4) {
                        val up = Stats.Stat(
                            packets = stats[0],
                            bytes = stats[1]
                        )
                        val down = Stats.Stat(
                            packets = stats[2],
                            bytes = stats[3]
                        )
                        _stats.value = Stats(up, down)
                        
                        // Get memory usage
                        val memoryUsage = getMemoryUsage()
                        
                        // Also write stats to VPNStats
                        val statsObj = VPNStats.StatsObject(
                            up = VPNStats.StatsObject.StatObject(
                                packets = up.packets,
                                bytes = up.bytes
                            ),
                            down = VPNStats.StatsObject.StatObject(
                                packets = down.packets,
                                bytes = down.bytes
                            ),
                            date = System.currentTimeMillis(),
                            memory = memoryUsage
                        )
                        vpnStats.write(statsObj)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error collecting stats", e)
                    // A failed pass publishes null so observers see stats as unavailable, while
                    // the loop keeps running and retries after the delay.
                    _stats.value = null
                }
                
                // delay is a cancellation point, so a cancelled job normally stops here between
                // passes.
                delay(UPDATE_INTERVAL)
            }
        }
    }

    /**
     * Stop collecting stats
     */
    fun stopCollecting() {
        VpnLog.d(TAG, "Stopping stats collection")
        // The job is captured before statsJob is nulled so the cleanup coroutine can still wait on
        // it.
        val job = statsJob
        job?.cancel()
        statsJob = null
        _stats.value = null
        // Clear the stats held by VPNStats, once a pass still in progress has ended, so it cannot
        // publish or write after the clear
        scope.launch {
            // Joining lets a pass that is already running finish its publish and write before the
            // null and the clear, so none of its results land afterwards.
            job?.join()
            _stats.value = null
            vpnStats.clear()
        }
    }

    companion object {
        // Stats update interval (2 seconds)
        const val UPDATE_INTERVAL = 2000L
    }
}
