package co.tornetro.shared.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exit reports of the `:vpn` process, returned as a JSON array:
 *  - on API 30+, entries from [ActivityManager.getHistoricalProcessExitReasons]
 *    newer than the last seen timestamp, with a BOUNDED text trace for ANR and,
 *    on API 31+, a BOUNDED native stack summary rendered via [TombstoneSummary]
 *    for REASON_CRASH_NATIVE;
 *  - a Java/Kotlin crash written by the handler from [installJavaCrashHandler]
 *    is attached to the first CRASH entry, or reported on its own below API 30.
 */
object VpnExitReports {
    private const val PREFS = "vpn_exit_reports"
    private const val KEY_LAST_TS = "last_ts"
    private const val JAVA_CRASH_FILE = "vpn_java_crash.txt"
    private const val MAX_REPORTS = 5
    private const val MAX_TEXT = 12000
    private const val MAX_FRAMES = 48

    /**
     * Each call consumes what it returns: the crash file is deleted and last_ts advanced. With
     * nothing new the result is "[]".
     */
    fun take(context: Context): String {
        val arr = JSONArray()
        val javaCrash = takeJavaCrash(context)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // No history API; still report a captured Java crash.
            if (javaCrash != null) {
                arr.put(JSONObject().apply {
                    put("reason", "CRASH")
                    put("timestamp", javaCrash.first)
                    put("javaTrace", javaCrash.second)
                })
            }
            return arr.toString()
        }
        collectExitInfo(context, arr, javaCrash)
        return arr.toString()
    }

    @SuppressLint("NewApi") // guarded by Build.VERSION_CODES.R at the call site.
    private fun collectExitInfo(ctx: Context, arr: JSONArray, javaCrash: Pair<Long, String>?) {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastTs = prefs.getLong(KEY_LAST_TS, 0L)
        var newest = lastTs
        val infos = try {
            // pid 0 and maxNum 0 request every recorded exit of the package.
            am.getHistoricalProcessExitReasons(ctx.packageName, 0, 0)
        } catch (e: Exception) {
            return
        }
        var javaAttached = false
        for (info in infos) {
            // newest advances for every newer entry, even ones filtered out below, so those are
            // never examined again.
            if (info.timestamp <= lastTs) continue
            if (info.timestamp > newest) newest = info.timestamp
            // Only the :vpn process is reported.
            if (info.processName?.contains(":vpn") != true) continue
            if (!isReportable(info)) continue
            // continue, not break, so later entries still advance newest; entries past the cap are
            // dropped for good.
            if (arr.length() >= MAX_REPORTS) continue
            val entry = JSONObject().apply {
                put("reason", reasonName(info.reason))
                put("timestamp", info.timestamp)
                put("status", info.status)
                put("importance", info.importance)
                put("pssKb", info.pss)
                put("rssKb", info.rss)
                // Cut to 500 characters before IP literals are replaced.
                info.description?.let { put("description", scrub(it.take(500))) }
            }
            when (info.reason) {
                ApplicationExitInfo.REASON_ANR -> readText(info)?.let { entry.put("anrTrace", it) }
                // The tombstone protobuf is parsed only on API 31+.
                ApplicationExitInfo.REASON_CRASH_NATIVE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    readTombstone(info)?.let { entry.put("nativeTrace", it) }
                }
                // The captured Java trace goes to the first CRASH entry only.
                ApplicationExitInfo.REASON_CRASH -> if (javaCrash != null && !javaAttached) {
                    entry.put("javaTrace", javaCrash.second)
                    javaAttached = true
                }
            }
            arr.put(entry)
        }
        // Stored only when it moved; apply writes asynchronously.
        if (newest > lastTs) prefs.edit().putLong(KEY_LAST_TS, newest).apply()
    }

    private fun isReportable(info: ApplicationExitInfo): Boolean = when (info.reason) {
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> true
        // A self exit counts only with a non-zero status.
        ApplicationExitInfo.REASON_EXIT_SELF -> info.status != 0
        else -> false
    }

    private fun readText(info: ApplicationExitInfo): String? = try {
        info.traceInputStream?.use { it.readBytes().toString(Charsets.UTF_8).take(MAX_TEXT) }
            ?.let { scrub(it) }
    } catch (e: Exception) {
        null
    }

    @SuppressLint("NewApi")
    private fun readTombstone(info: ApplicationExitInfo): String? = try {
        // A tombstone without the crashed thread gives null; malformed data throws and also ends
        // as null.
        info.traceInputStream?.use { TombstoneSummary.render(it.readBytes(), MAX_FRAMES) }
            ?.let { scrub(it) }
    } catch (e: Exception) {
        null
    }

    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        else -> "REASON_$reason"
    }

    private fun takeJavaCrash(ctx: Context): Pair<Long, String>? {
        val f = File(ctx.filesDir, JAVA_CRASH_FILE)
        if (!f.exists()) return null
        return try {
            val text = f.readText()
            // The first line is the timestamp (0 if not a number). The handler appends, so later
            // records stay inside the trace text, cut to MAX_TEXT.
            val ts = text.substringBefore('\n').toLongOrNull() ?: 0L
            val trace = text.substringAfter('\n').take(MAX_TEXT)
            ts to scrub(trace)
        } catch (e: Exception) {
            null
        } finally {
            // Deleted even when reading fails, so a bad file is not read again.
            f.delete()
        }
    }

    /**
     * Appends each uncaught exception (timestamp, thread name, stack trace) to
     * the crash file, then chains to the previous handler.
     */
    fun installJavaCrashHandler(context: Context) {
        val f = File(context.filesDir, JAVA_CRASH_FILE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                // Same layout takeJavaCrash parses: timestamp line, then thread name and trace.
                f.appendText("${System.currentTimeMillis()}\n${thread.name}\n$sw")
            } catch (e: Throwable) {
                // Failures while writing the record are ignored.
            }
            // The previous handler still runs after the record is written.
            previous?.uncaughtException(thread, throwable)
        }
    }

    // Replaces IPv4 and IPv6 literals in report text.
    private val IPV4 = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
    private val IPV6 = Regex("""\b(?:[0-9a-fA-F]{1,4}:){3,7}[0-9a-fA-F]{1,4}\b""")
    internal fun scrub(s: String): String = s
        .replace(IPV4, "<ip>")
        .replace(IPV6, "<ip6>")
}
