package co.tornetro.shared.xray

import android.util.Log
import libXray.BlackoutEngine
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

/**
 * Runs the blackout carrier (libXray's BlackoutEngine) and splices its outbound (SOCKS or
 * WireGuard userspace) into an xray config.
 */
class BlackoutFallback {

    /**
     * Guards only the `engine` reference. Engine calls run outside the lock.
     */
    private val lock = Any()
    private var engine: BlackoutEngine? = null

    init {
        try {
            // A failed log hookup is logged only, and the fallback still works without it.
            LibXray.setBlackoutLogCallback(BlackoutLogForwarder())
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to wire blackout log callback: ${e.message}")
        }
    }

    /** Build the spliced xray config: prepend the carrier outbound (SOCKS or WireGuard) so it
     *  becomes the default outbound. */
    fun fallbackXrayConfig(templateJson: String): String {
        // Takes a snapshot of the engine. A concurrent stopEngine can stop it after this read.
        val eng = synchronized(lock) { engine }
            ?: throw BlackoutFallbackException("Blackout carrier not started")
        val addr = eng.socksAddr()
        val carrierOut: JSONObject
        // A non-empty SOCKS address selects the SOCKS carrier. Otherwise the engine's WireGuard
        // outbound JSON is used as-is.
        if (addr.isNotEmpty()) {
            carrierOut = socksOutbound(addr)
        } else {
            val wgProxy = try {
                eng.wgXrayOutbound()
            } catch (e: Exception) {
                throw BlackoutFallbackException("Failed to build WG outbound: ${e.message}")
            }
            carrierOut = try { JSONObject(wgProxy) } catch (e: Exception) {
                throw BlackoutFallbackException("Invalid WG outbound JSON")
            }
        }
        val template = try { JSONObject(templateJson) } catch (e: Exception) {
            throw BlackoutFallbackException("Invalid xray template")
        }
        // A template without "outbounds" ends up with the carrier as its only outbound.
        val outbounds = template.optJSONArray("outbounds") ?: JSONArray()
        val newOutbounds = JSONArray()
        newOutbounds.put(carrierOut)
        for (i in 0 until outbounds.length()) newOutbounds.put(outbounds.get(i))
        template.put("outbounds", newOutbounds)
        return template.toString()
    }

    val isActive: Boolean
        get() = synchronized(lock) { engine != null }

    /** Blocking start with polling — call off the main thread. */
    fun startEngine(kitMetaJson: String, timeoutMs: Long = DEFAULT_TIMEOUT_MS) {
        // Any previous engine is stopped first, so at most one engine is referenced at a time.
        stopEngine()
        val eng = BlackoutEngine()
        val config = engineConfig(kitMetaJson)
        try {
            eng.start(config)
        } catch (e: Exception) {
            throw BlackoutFallbackException("Blackout carrier failed to start: ${e.message}")
        }
        // The engine is published before it is ready, so isActive is true while polling and
        // stopEngine from another thread can stop it.
        synchronized(lock) { engine = eng }

        val deadline = System.currentTimeMillis() + timeoutMs
        // With the defaults, the 45 s deadline and 500 ms polls give about 90 readiness checks.
        while (System.currentTimeMillis() < deadline) {
            // A SOCKS carrier is ready once socksAddr() is set; a WireGuard userspace carrier
            // once both its packet address and WG config are set.
            if (eng.socksAddr().isNotEmpty()) {
                return
            }
            if (eng.packetAddr().isNotEmpty() && eng.wgConfig().isNotEmpty()) {
                return
            }
            // An interrupt ends the polling at once and stays set for the caller.
            try { Thread.sleep(POLL_INTERVAL_MS) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
        }

        Log.e(TAG, "Carrier did not come up within ${timeoutMs}ms")
        // Only this call's engine is stopped; a later start may have replaced it, and already
        // stopped it.
        if (synchronized(lock) { (engine === eng).also { if (it) engine = null } }) {
            try { eng.stop() } catch (_: Exception) { }
        }
        throw BlackoutFallbackException("Blackout tunnel did not come up in time")
    }

    fun stopEngine() {
        // Swapping to null under the lock means concurrent callers stop the engine at most once.
        val eng = synchronized(lock) { val e = engine; engine = null; e } ?: return
        try { eng.stop() } catch (_: Exception) { /* engine stop — nothing actionable */ }
    }

    companion object {
        private const val TAG = "BlackoutFallback"
        private const val DEFAULT_TIMEOUT_MS = 45_000L
        private const val POLL_INTERVAL_MS = 500L
        private const val BLACKOUT_SOCKS_PORT = 18170

        /** Process-wide shared instance. */
        val shared = BlackoutFallback()

        /** Split the blackout bundle into (xray template json, kit_meta json). */
        fun splitBundle(bundleJson: String): Pair<String, String> {
            val bundle = parseJSONObject(bundleJson)
                ?: throw BlackoutFallbackException("Invalid blackout kit JSON")
            val template = bundle.optJSONObject("xray_template")
                ?: throw BlackoutFallbackException("Blackout kit missing xray_template")
            val meta = bundle.optJSONObject("kit_meta")
                ?: throw BlackoutFallbackException("Blackout kit missing kit_meta")
            return Pair(template.toString(), meta.toString())
        }

        /** Build the BlackoutEngine config JSON (carrier defaults to vk-turn). */
        private fun engineConfig(kitMetaJson: String): String {
            val meta = JSONObject(kitMetaJson)
            val carrier = meta.optString("carrier").ifEmpty { "vk-turn" }
            val socks = JSONObject().put("host", "127.0.0.1").put("port", BLACKOUT_SOCKS_PORT)
            val cfg = JSONObject()
                .put("carrier", carrier)
                .put("socks", socks)
                .put("params", meta)
            return cfg.toString()
        }

        /** Parse a JSON object that may be plain JSON or base64(JSON). */
        private fun parseJSONObject(s: String): JSONObject? {
            try { return JSONObject(s) } catch (_: Exception) { /* try base64 next */ }
            return try {
                JSONObject(String(Base64.getDecoder().decode(s.trim()), Charsets.UTF_8))
            } catch (_: Exception) {
                null
            }
        }

        private fun socksOutbound(addr: String): JSONObject {
            val colon = addr.indexOf(':')
            if (colon < 0) throw BlackoutFallbackException("Invalid SOCKS carrier addr: $addr")
            val port = addr.substring(colon + 1).toIntOrNull()
                ?: throw BlackoutFallbackException("Invalid SOCKS carrier port: $addr")
            val host = addr.substring(0, colon)
            return JSONObject()
                .put("tag", "proxy")
                .put("protocol", "socks")
                .put("settings", JSONObject()
                    .put("servers", JSONArray().put(JSONObject().put("address", host).put("port", port))))
        }
    }
}
