/*
 * Walks a protobuf byte array by hand to turn a native crash record into a short text report.
 * render scans the top-level message for thread id, command line, signal and abort message,
 * collecting each thread map entry as a sub-reader over the same input array. It then picks the
 * thread whose id equals the top-level id and passes it to renderThread, which formats frames
 * through renderFrame. Every Reader is a bounded view of the one array and moves only its own pos,
 * so nested readers advance independently of their parent.
 */
package co.tornetro.shared.util

/**
 * Renders a bounded, human-readable summary of a Tombstone protobuf (the native crash
 * trace reported for ApplicationExitInfo.REASON_CRASH_NATIVE): command line, signal,
 * abort message and the frames of the crashed thread.
 *
 * Hand-rolled proto wire-format reader covering only the fields read here.
 */
object TombstoneSummary {

    /**
     * Returns null when no collected thread id equals the top-level tid; a malformed buffer can
     * throw from Reader (array index out of range, or error on an unknown wire type), so callers
     * must catch exceptions.
     */
    fun render(data: ByteArray, maxFrames: Int): String? {
        val root = Reader(data, 0, data.size)
        var signal = ""
        var cmdline: String? = null
        var tid = -1L
        var abortMessage: String? = null

        // collect raw thread readers first so we can pick crashed thread
        val threadList = mutableListOf<Pair<Long, Reader>>()
        while (root.more()) {
            val (num, wire) = root.tag()
            when {
                num == T_TID && wire == 0 -> tid = root.varint()
                num == T_ABORT_MESSAGE && wire == 2 -> abortMessage = root.string()
                // Only the first command-line element is kept; later ones fail the null check and
                // fall through to skip, which still advances the reader.
                num == T_CMDLINE && wire == 2 && cmdline == null -> cmdline = root.string()
                num == T_SIGNAL && wire == 2 -> signal = renderSignal(root.bytes())
                num == T_THREADS && wire == 2 -> {
                    // Map entry: field 1 is the thread id, field 2 the thread message.
                    val entry = root.bytes()
                    var ttid = -1L
                    var trace: Reader? = null
                    while (entry.more()) {
                        val (n2, w2) = entry.tag()
                        when {
                            n2 == 1 && w2 == 0 -> ttid = entry.varint()
                            n2 == 2 && w2 == 2 -> trace = entry.bytes()
                            else -> entry.skip(w2)
                        }
                    }
                    // Entries without a thread message are dropped; an entry lacking field 1 keeps
                    // id -1, which matches a missing top-level tid.
                    if (trace != null) threadList.add(ttid to trace)
                }
                else -> root.skip(wire)
            }
        }

        val crashed = threadList.firstOrNull { it.first == tid }?.second ?: return null
        return buildString {
            cmdline?.let { append("cmdline: ").append(it).append('\n') }
            append("signal: ").append(signal).append('\n')
            // The abort message is cut to its first 2000 characters.
            abortMessage?.let { append("abort: ").append(it.take(2000)).append('\n') }
            renderThread(crashed, this, maxFrames)
        }
    }

    private fun renderSignal(r: Reader): String {
        var name = ""; var code = ""; var hasFault = false; var fault = 0L
        while (r.more()) {
            val (n, wire) = r.tag()
            when {
                n == S_NAME && wire == 2 -> name = r.string()
                n == S_CODE_NAME && wire == 2 -> code = r.string()
                n == S_HAS_FAULT_ADDRESS && wire == 0 -> hasFault = r.varint() != 0L
                n == S_FAULT_ADDRESS && wire == 0 -> fault = r.varint()
                else -> r.skip(wire)
            }
        }
        // The address prints only when the has-fault flag is set, so a flagged zero address still
        // appears; fault 4096 gives " fault addr 0x1000".
        val fa = if (hasFault) " fault addr 0x${java.lang.Long.toHexString(fault)}" else ""
        return "$name ($code)$fa"
    }

    private fun renderThread(r: Reader, sb: StringBuilder, maxFrames: Int) {
        var frameCount = 0
        while (r.more()) {
            val (n, wire) = r.tag()
            when {
                n == TH_NAME && wire == 2 -> sb.append("thread: ").append(r.string()).append('\n')
                n == TH_FRAMES && wire == 2 -> {
                    val frame = r.bytes()
                    // Frames past maxFrames are still read with bytes() so pos moves beyond them,
                    // and they are counted but not rendered.
                    if (frameCount < maxFrames) sb.append(renderFrame(frameCount, frame)).append('\n')
                    frameCount++
                }
                else -> r.skip(wire)
            }
        }
        // For example, 60 frames with maxFrames 48 appends "… 12 more frames".
        if (frameCount > maxFrames) sb.append("… ${frameCount - maxFrames} more frames\n")
    }

    private fun renderFrame(index: Int, r: Reader): String {
        var relPc = 0L; var fn = ""; var fnOff = 0L; var file = ""; var buildId = ""
        while (r.more()) {
            val (n, wire) = r.tag()
            when {
                n == F_REL_PC && wire == 0 -> relPc = r.varint()
                n == F_FUNCTION_NAME && wire == 2 -> fn = r.string()
                n == F_FUNCTION_OFFSET && wire == 0 -> fnOff = r.varint()
                n == F_FILE_NAME && wire == 2 -> file = r.string()
                n == F_BUILD_ID && wire == 2 -> buildId = r.string()
                else -> r.skip(wire)
            }
        }
        val sym = if (fn.isNotEmpty()) " ($fn+$fnOff)" else ""
        val bid = if (buildId.isNotEmpty()) " (BuildId: $buildId)" else ""
        // Trim the /data/app/ prefix and the two install directories below it.
        val afterApp = file.substringAfterLast("/data/app/")
        // Without "/data/app/" the whole path is returned unchanged, so afterApp equals file;
        // otherwise "/data/app/~~a/b-c/lib/arm64/libx.so" becomes "…/lib/arm64/libx.so".
        val shortFile = if (afterApp != file) "…/" + afterApp.substringAfter("/").substringAfter("/") else file
        // Index 3 with relPc 0x1a2b renders "#03 pc 0000000000001a2b" followed by two spaces and
        // the file.
        return "#%02d pc %016x  %s%s%s".format(index, relPc, shortFile, sym, bid)
    }

    // Protobuf field numbers of the messages read above.
    private const val T_TID = 6
    private const val T_CMDLINE = 9
    private const val T_SIGNAL = 10
    private const val T_ABORT_MESSAGE = 14
    private const val T_THREADS = 16
    private const val TH_NAME = 2
    private const val TH_FRAMES = 4
    private const val S_NAME = 2
    private const val S_CODE_NAME = 4
    private const val S_HAS_FAULT_ADDRESS = 8
    private const val S_FAULT_ADDRESS = 9
    private const val F_REL_PC = 1
    private const val F_FUNCTION_NAME = 4
    private const val F_FUNCTION_OFFSET = 5
    private const val F_FILE_NAME = 6
    private const val F_BUILD_ID = 8

    /** Proto wire-format reader over b[pos, end). */
    private class Reader(val b: ByteArray, var pos: Int, val end: Int) {

        fun more() = pos < end

        /** Reads a field key and returns (field number, wire type). */
        fun tag(): Pair<Int, Int> {
            val key = varint()
            // The low three bits hold the wire type and the rest the field number; key 82 gives
            // field 10, wire 2.
            return (key ushr 3).toInt() to (key and 7).toInt()
        }

        fun varint(): Long {
            var result = 0L; var shift = 0
            while (true) {
                val b = this.b[pos++].toInt()
                // Groups of seven bits arrive least significant first; bytes 0xAC 0x02 decode to
                // 44 + (2 shl 7) = 300.
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) break
                shift += 7
            }
            return result
        }

        fun bytes(): Reader {
            val len = varint().toInt()
            // The child shares the array and covers exactly the length-prefixed payload, while the
            // parent jumps past it.
            val r = Reader(b, pos, pos + len)
            pos += len
            return r
        }

        fun string(): String {
            val r = bytes()
            return String(b, r.pos, r.end - r.pos, Charsets.UTF_8)
        }

        fun skip(wire: Int) {
            when (wire) {
                0 -> varint()
                2 -> { val len = varint().toInt(); pos += len }
                // Wire type 5 is a fixed 32-bit value and type 1 a fixed 64-bit value; group types
                // 3 and 4 reach error.
                5 -> pos += 4
                1 -> pos += 8
                else -> error("wire $wire")
            }
        }
    }
}
