/*
 * Keeps one traffic-statistics snapshot (up and down packets and bytes, a date and a memory value)
 * as JSON in an xray_data folder under the app's files directory. A process-wide singleton owns
 * one coroutine Mutex, so readStats and write in this process never touch the file at the same
 * time. write saves through a temp file and then replaces the target, clear deletes the file, and
 * readStats returns null when the file is missing or can't be decoded.
 */
package co.tornetro.shared.vpn

import android.content.Context
import android.util.Log
import co.tornetro.shared.util.VpnLog
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * File-based VPN statistics storage.
 */
class VPNStats private constructor(context: Context) {

    private val TAG = "VPNStats"

    /**
     * ignoreUnknownKeys lets a file with extra fields still decode; encodeDefaults makes memory
     * appear in the JSON even when it is 0.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val filesDir = File(context.filesDir, "xray_data")
    private val statsFile = File(filesDir, FILE_NAME)
    private val tempStatsFile = File(filesDir, "stats.tmp.json")

    private val mutex = Mutex()

    /**
     * The folder is created at construction, so the temp file has a parent directory when write
     * runs.
     */
    init {
        if (!filesDir.exists()) {
            filesDir.mkdirs()
        }
    }

    /**
     * Stats data structure stored as JSON.
     */
    @Serializable
    data class StatsObject(
        val up: StatObject,
        val down: StatObject,
        val date: Long,
        val memory: Long = 0L,
    ) {
        // Equality and hash ignore memory.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StatsObject) return false
            return up.packets == other.up.packets && up.bytes == other.up.bytes &&
                down.packets == other.down.packets && down.bytes == other.down.bytes &&
                date == other.date
        }

        /**
         * StatObject's generated hashCode depends only on packets and bytes, so this stays
         * consistent with the field-by-field checks in equals.
         */
        override fun hashCode(): Int =
            (up.hashCode() * 31 + down.hashCode()) * 31 + date.hashCode()

        @Serializable
        data class StatObject(
            val packets: Long,
            val bytes: Long,
        )
    }

    companion object {
        const val FILE_NAME = "stats.json"
        const val READ_INTERVAL = 3000L // 3 seconds
        const val WRITE_INTERVAL = 2000L // 2 seconds

        /**
         * Volatile lets threads see a published instance without locking; the second null check
         * inside synchronized stops two threads from each building one.
         */
        @Volatile
        private var INSTANCE: VPNStats? = null

        /** Get singleton instance. */
        fun getInstance(context: Context): VPNStats =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: VPNStats(context.applicationContext).also {
                    INSTANCE = it
                }
            }
    }

    /**
     * Read current stats from file.
     *
     * @return StatsObject if available, null otherwise or on error
     */
    suspend fun readStats(): StatsObject? {
        // The lock is taken before try, so finally only unlocks a mutex this call holds.
        mutex.lock()
        return try {
            if (!statsFile.exists()) {
                VpnLog.d(TAG, "Stats file not found at: ${statsFile.absolutePath}")
                // Returning here still runs finally, which releases the mutex.
                return null
            }

            val content = statsFile.readText()
            val stats = json.decodeFromString<StatsObject>(content)
            VpnLog.d(TAG, "Stats read successfully: $stats")
            stats
        } catch (_: FileNotFoundException) {
            VpnLog.d(TAG, "Stats file not found (expected during startup)")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error reading stats: ${e.message}", e)
            Log.e(TAG, "Stats file path: ${statsFile.absolutePath}")
            null
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Write stats to file via a temp file that is then renamed.
     *
     * @param stats StatsObject to write, or null to clear stats
     */
    suspend fun write(stats: StatsObject?) {
        mutex.lock()
        try {
            if (stats != null) {
                // Write to temp file first
                val statsJson = json.encodeToString(stats)
                // If this write throws, the catch below runs and the existing stats.json is left
                // as it was.
                tempStatsFile.writeText(statsJson)

                // Replace target: delete it first, then rename temp to target
                if (statsFile.exists()) {
                    statsFile.delete()
                }
                tempStatsFile.renameTo(statsFile)
                VpnLog.d(TAG, "Stats written successfully")
            } else {
                // Clear stats by deleting the file
                if (statsFile.exists()) {
                    statsFile.delete()
                }
                VpnLog.d(TAG, "Stats cleared")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error writing stats: ${e.message}", e)
            Log.e(TAG, "Stats file path: ${statsFile.absolutePath}")
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Clear stats file.
     */
    suspend fun clear() {
        // Kotlin's Mutex is not reentrant, so calling clear from code that already holds this lock
        // would suspend forever.
        write(null)
    }
}
