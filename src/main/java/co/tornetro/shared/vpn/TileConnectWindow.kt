package co.tornetro.shared.vpn

import android.content.Context
import android.util.Log
import androidx.core.util.AtomicFile
import java.io.File

/**
 * Time window during which a Quick Settings tile connect is allowed.
 *
 * The window is **self-extending**: an already-live window stamps forward to
 * `now + TTL_MS`, capped at `freshAt + MAX_CONFIG_AGE_MS`, where `freshAt` is the last time
 * a fresh config was noted. Once the ceiling is reached, stamping closes the window.
 *
 * Persisted to app-private storage rather than in-memory so it survives the app being killed.
 */
object TileConnectWindow {

    /** Length of the window opened by [stamp]. */
    const val TTL_MS = 1L * 60 * 60 * 1000

    /** How long after the last fresh config the window may still be extended. */
    const val MAX_CONFIG_AGE_MS = 12L * 60 * 60 * 1000

    private const val FILE_NAME = "tile_connect_window"
    private const val TAG = "TileConnectWindow"

    private data class State(val deadline: Long, val freshAt: Long)

    private fun file(context: Context): AtomicFile =
        AtomicFile(File(context.filesDir, FILE_NAME))

    private fun read(context: Context): State? = runCatching {
        /**
         * Any read or parse failure, a missing file included, yields null.
         */
        val parts = file(context).readFully().toString(Charsets.UTF_8).trim().lines()
        // Unlabeled positional format: deadline on the first line, freshAt on the second.
        // A malformed file throws below and is treated as "no window".
        State(parts[0].trim().toLong(), parts[1].trim().toLong())
    }.getOrNull()

    private fun write(context: Context, deadline: Long, freshAt: Long) {
        runCatching {
            val f = file(context)
            // AtomicFile commits on finishWrite and rolls back on failWrite, so readers see the
            // old or the new contents, never a partial write.
            val out = f.startWrite()
            try {
                out.write("$deadline\n$freshAt".toByteArray(Charsets.UTF_8))
                f.finishWrite(out)
            } catch (e: Throwable) {
                f.failWrite(out)
                throw e
            }
        }.onFailure { Log.e(TAG, "Failed to write tile connect window", it) }
    }

    /** Deletes the stored window, including its freshness stamp. */
    fun clear(context: Context) {
        // After this, stamp does nothing until noteFreshConfig stores a state again.
        runCatching { file(context).delete() }
            .onFailure { Log.e(TAG, "Failed to clear tile connect window", it) }
    }

    /** Closes an existing window (deadline → 0) while keeping its freshness stamp. */
    fun closeWindow(context: Context) {
        val st = read(context) ?: return
        write(context, 0, st.freshAt)
    }

    /** Self-extend an existing window to `now + TTL_MS`, bounded by
     *  `freshAt + MAX_CONFIG_AGE_MS`. Ceiling reached: the window closes (deadline → 0).
     *  Does nothing when no window has been stored. */
    fun stamp(context: Context) {
        // Any stored state is extended, even a closed one with deadline 0. Only a missing file
        // stops it.
        val st = read(context) ?: return
        val now = System.currentTimeMillis()
        // If freshAt is 11.5 h ago, the cap is now + 0.5 h, so the deadline is now + 0.5 h. If
        // freshAt is 13 h ago, the cap is already past.
        val deadline = minOf(now + TTL_MS, st.freshAt + MAX_CONFIG_AGE_MS)
        if (deadline <= now) {
            write(context, 0, st.freshAt) // closes it: 0 <= now
        } else {
            write(context, deadline, st.freshAt)
        }
    }

    /** Records that a fresh config was just fetched; this also closes any open window. */
    fun noteFreshConfig(context: Context) {
        // Deadline 0 keeps isOpen false until a later stamp opens the window.
        write(context, 0, System.currentTimeMillis())
    }

    /** True while the stored window's deadline has not yet passed. */
    fun isOpen(context: Context): Boolean {
        val st = read(context) ?: return false
        // Strict comparison, so a deadline of 0 is always closed.
        return System.currentTimeMillis() < st.deadline
    }
}
