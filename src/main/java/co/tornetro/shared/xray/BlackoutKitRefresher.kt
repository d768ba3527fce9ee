package co.tornetro.shared.xray

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64

/**
 * Periodically downloads an encrypted blob from a Yandex Disk public link, decrypts it with the
 * bundle's key and hands the fresh carrier creds to [onRefresh].
 *
 * Downloads are bound to the underlying physical network via `ConnectivityManager`, not the VPN.
 */
class BlackoutKitRefresher(
    context: Context,
    private val onRefresh: (creds: JSONObject, expiresAt: Int, dropUrl: String?) -> Unit,
) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The thread starts at construction. All state except `running` is touched only on this
     * handler thread.
     */
    private val thread = HandlerThread("BlackoutKitRefresher").apply { start() }
    private val handler = Handler(thread.looper)
    private var cryptoKey: String = ""
    private var dropUrl: String = ""
    @Volatile private var running = false
    private var fetching = false

    private val tick = object : Runnable {
        override fun run() {
            // A tick already dequeued can still run after cancel. This check stops it and prevents
            // a repost.
            if (!running) return
            try { fetchAndApply() } catch (e: Exception) {
                Log.e(TAG, "tick error", e)
            }
            // Rescheduled after the fetch finishes, even a failed one, so the 3 h interval counts
            // from the end of each fetch.
            if (running) handler.postDelayed(this, INTERVAL_MS)
        }
    }

    /** Stop any running loop, then start a new one with the bundle's own cryptoKey
     *  (dropbox_key) and dropUrl. */
    fun start(bundleJson: String?) {
        handler.post {
            cancelInternal()
            val bundle = if (bundleJson != null) decodeJSONObject(bundleJson) else null
            // Non-string values are treated as missing.
            val ck = bundle?.opt("dropbox_key") as? String ?: ""
            val du = bundle?.opt("dropUrl") as? String ?: ""
            // Leaves the loop stopped, because cancelInternal already ran.
            if (ck.isEmpty() || du.isEmpty()) {
                return@post
            }
            cryptoKey = ck
            dropUrl = du
            running = true
            // First refresh after FIRST_DELAY_MS; there is no fetch at startup.
            handler.postDelayed(tick, FIRST_DELAY_MS)
        }
    }

    /** Stop and drain the serial queue. Without the quit the HandlerThread (+ its Looper)
     *  would keep running. */
    fun shutdown() {
        handler.post { cancelInternal() }
        // quitSafely still runs messages that are already due, including the cancel just posted.
        // Delayed ticks are dropped.
        thread.quitSafely()
    }

    private fun cancelInternal() {
        running = false
        handler.removeCallbacks(tick)
    }

    private fun fetchAndApply() {
        if (fetching) return  // a fetch is already in progress
        fetching = true
        try {
            val blob = download(dropUrl)
            if (blob == null) {
                return
            }
            applyBlob(blob)
        } finally {
            fetching = false
        }
    }

    private fun download(publicKey: String): String? {
        // Both requests are bound to the underlying physical network rather than the VPN.
        val underlying = underlyingPhysicalNetwork() ?: return null
        // The public link is URL-encoded as the `public_key` query parameter.
        val api = "$DOWNLOAD_API?public_key=${URLEncoder.encode(publicKey, "UTF-8")}"
        // The first request returns JSON whose "href" is the file location. Only the second
        // request follows redirects to the content.
        val first = httpGet(underlying, api, followRedirects = false) ?: return null
        val href = try { JSONObject(first).optString("href", "") } catch (_: Exception) { "" }
        if (href.isEmpty()) return null
        return httpGet(underlying, href, followRedirects = true)
    }

    private fun applyBlob(blobBase64: String) {
        val plain = AesCbc.decryptToString(blobBase64, cryptoKey)
        val root = if (plain != null) decodeJSONObject(plain) else null
        val creds = root?.optJSONObject("creds")
        // expiresAt must be present. optInt yields 0 for a non-numeric value.
        val expiresAt = if (root != null && root.has("expiresAt")) root.optInt("expiresAt") else null
        if (root == null || creds == null || expiresAt == null) {
            return
        }
        if (!validCreds(creds)) {
            return
        }
        // A missing or empty dropUrl is passed on as null (unchanged).
        var drop: String? = null
        val rawDrop = root.opt("dropUrl") as? String
        if (!rawDrop.isNullOrEmpty()) drop = rawDrop
        // The new dropUrl is used from the next fetch on.
        if (drop != null && drop != dropUrl) dropUrl = drop  // also for the next fetch
        onRefresh(creds, expiresAt, drop)
    }

    // ── transport: direct HTTPS bound to the underlying physical network ─────────────
    // Picks the first non-VPN network with INTERNET over Wi-Fi, cellular or Ethernet; requests
    // are bound to it with `Network.openConnection`.
    private fun underlyingPhysicalNetwork(): Network? =
        connectivityManager.allNetworks.firstOrNull { network ->
            val caps = connectivityManager.getNetworkCapabilities(network) ?: return@firstOrNull false
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }

    private fun httpGet(net: Network, url: String, followRedirects: Boolean): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = net.openConnection(URL(url)) as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.instanceFollowRedirects = followRedirects
            conn.useCaches = false
            val code = conn.responseCode
            // Any non-2xx code, including an unfollowed 3xx, yields null.
            if (code !in 200..299) return null
            val raw = conn.inputStream.readCapped(MAX_BODY_BYTES) ?: return null
            String(raw, Charsets.UTF_8)
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) { /* best-effort */ }
        }
    }

    /** Reads the whole stream; null when it exceeds [cap] bytes or reading fails. */
    private fun InputStream.readCapped(cap: Int): ByteArray? {
        try {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            while (true) {
                val n = read(buf)
                if (n < 0) return out.toByteArray()
                total += n
                // A body of exactly 256 KiB is accepted, and one more byte rejects the whole
                // response.
                if (total > cap) return null
                out.write(buf, 0, n)
            }
        } catch (_: Exception) {
            return null
        }
    }

    companion object {
        private const val TAG = "BlackoutKitRefresher"
        /**
         * 3 h = 10,800,000 ms.
         */
        private const val INTERVAL_MS = 3L * 60L * 60L * 1000L   // 3h
        private const val FIRST_DELAY_MS = 120_000L
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val MAX_BODY_BYTES = 256 * 1024
        private const val DOWNLOAD_API =
            "https://cloud-api.yandex.net/v1/disk/public/resources/download"

        /** Reads kit_meta.expiresAt from the bundle; 0 when missing or unparseable. */
        fun expiresAtInBundle(bundleJson: String?): Int {
            if (bundleJson == null) return 0
            val meta = decodeJSONObject(bundleJson)?.optJSONObject("kit_meta")
                ?: return 0
            // optInt returns 0 for a non-numeric value as well as a missing one.
            return if (meta.has("expiresAt")) meta.optInt("expiresAt", 0) else 0
        }

        /** Writes creds and expiresAt into the bundle's kit_meta (and a non-empty dropUrl at the
         *  top level); null when the bundle can't be parsed. */
        fun merged(bundleJson: String, creds: JSONObject, expiresAt: Int, dropUrl: String?): String? {
            val bundle = decodeJSONObject(bundleJson) ?: return null
            val meta = bundle.optJSONObject("kit_meta") ?: return null
            // Replaces any existing creds and expiresAt. Other kit_meta fields are kept.
            meta.put("creds", creds)
            meta.put("expiresAt", expiresAt)
            bundle.put("kit_meta", meta)
            if (!dropUrl.isNullOrEmpty()) bundle.put("dropUrl", dropUrl)
            return try { bundle.toString() } catch (_: Exception) { null }
        }

        /** Creds need a non-empty user, pass and a non-empty list of non-empty turnUrls. */
        private fun validCreds(creds: JSONObject): Boolean {
            // A non-string user or pass counts as empty.
            if ((creds.opt("user") as? String ?: "").isEmpty()) return false
            if ((creds.opt("pass") as? String ?: "").isEmpty()) return false
            val urls: JSONArray = creds.optJSONArray("turnUrls") ?: return false
            if (urls.length() == 0) return false
            for (i in 0 until urls.length()) {
                // A null or non-string entry rejects the whole list.
                val url = urls.opt(i) as? String ?: return false
                if (url.isEmpty()) return false
            }
            return true
        }

        /** Parse a JSON object that may be plain JSON or base64(JSON). */
        private fun decodeJSONObject(s: String): JSONObject? {
            try { return JSONObject(s) } catch (_: Exception) { /* try base64 */ }
            return try {
                JSONObject(String(Base64.getDecoder().decode(s.trim()), Charsets.UTF_8))
            } catch (_: Exception) {
                null
            }
        }
    }
}
