/*
 * Rewrites an Xray client config before use. A base-64 payload is decoded into plain Kotlin maps,
 * lists and primitives, each outbound is adjusted, the DNS block is replaced, and the result is
 * encoded back to JSON text. VLESS outbounds get their first server address resolved to an IP on
 * this device, and the outbound tagged direct gets domainStrategy UseIP. The conversion runs from
 * JsonElement to maps and back, so each edit is a plain map write. decodeConfigIfNeeded stands
 * apart and only turns a possibly base-64 payload into text.
 */
package co.tornetro.shared.xray

import android.util.Log

import co.tornetro.shared.util.VpnLog

import java.net.InetAddress
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object XrayConfigFixer {
    private const val TAG = "XrayConfigFixer"

    /**
     * Decodes the base-64 config, passes each outbound through processOutbound, sets the DNS
     * block and re-encodes it as a JSON string.
     */
    fun processConfig(base64EncodedConfig: String): String {
        // unwrapConfig throws IllegalArgumentException for bad base-64 or a non-object root, so
        // processConfig fails the same way; outbound entries that are not maps pass through
        // untouched.
        val config = unwrapConfig(base64EncodedConfig).toMutableMap()
        (config["outbounds"] as? List<*>)?.let { outbounds ->
            @Suppress("UNCHECKED_CAST")
            config["outbounds"] = outbounds.map { (it as? MutableMap<String, Any?>)?.let(::processOutbound) ?: it }
        }
        // Any dns block in the input is dropped and replaced as a whole.
        config["dns"] = buildDns()

        // Values that toJsonElement does not cover are written as strings through toString.
        return Json.encodeToString(JsonObject.serializer(), config.toJsonObject())
    }

    private fun processOutbound(
        outbound: MutableMap<String, Any?>,
    ): MutableMap<String, Any?> {
        // VLESS: resolve server domain to IP
        if (outbound["protocol"] == "vless") {
            @Suppress("UNCHECKED_CAST")
            val settings = outbound["settings"] as? MutableMap<String, Any?>

            @Suppress("UNCHECKED_CAST")
            val vnext = settings?.get("vnext") as? MutableList<Any?>

            // Only the first vnext entry is rewritten, and its domain stays as it was when
            // resolution fails.
            if (vnext != null && vnext.isNotEmpty()) {
                @Suppress("UNCHECKED_CAST")
                val firstVnext = vnext[0] as MutableMap<String, Any?>
                val address = firstVnext["address"] as? String
                if (address != null) {
                    // This is a blocking lookup on the calling thread, once per VLESS outbound; an
                    // IP literal comes back unchanged without a lookup.
                    val ip = resolveServerDomain(address)
                    if (ip != null) {
                        firstVnext["address"] = ip
                        VpnLog.d("$TAG: Resolved $address -> $ip")
                    }
                }
            }
        }

        // On the "direct" outbound, use UseIP
        if (outbound["tag"] == "direct") {
            // A direct outbound that has no settings gets a new map, so the strategy is set in
            // every case.
            @Suppress("UNCHECKED_CAST")
            val settings = (outbound["settings"] as? MutableMap<String, Any?>) ?: mutableMapOf()
            settings["domainStrategy"] = "UseIP"
            outbound["settings"] = settings
        }

        return outbound
    }

    /**
     * Returns the text form of the first address that getByName yields, IPv4 or IPv6, or null when
     * the lookup fails.
     */
    private fun resolveServerDomain(domain: String): String? =
        try {
            InetAddress
                .getByName(domain)
                .hostAddress
        } catch (e: Exception) {
            Log.w(TAG, "Failed to resolve domain: $domain", e)
            null
        }

    /**
     * DNS configuration with multiple public resolvers.
     */
    private fun buildDns(): Map<String, Any?> =
        mapOf(
            "servers" to listOf("8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1"),
            "queryStrategy" to "UseIPv4",
            "disableCache" to false,
            "disableFallback" to false,
        )

    // MARK: - JSON Utilities

    private fun Any?.toJsonElement(): JsonElement =
        when (this) {
            null -> JsonNull
            is String -> JsonPrimitive(this)
            is Number -> JsonPrimitive(this)
            is Boolean -> JsonPrimitive(this)
            is Map<*, *> ->
                JsonObject(
                    this.mapKeys { it.key.toString() }.mapValues { it.value.toJsonElement() },
                )
            is List<*> -> JsonArray(map { it.toJsonElement() })
            else -> JsonPrimitive(this.toString())
        }

    private fun Map<String, Any?>.toJsonObject(): JsonObject =
        JsonObject(this.mapValues { it.value.toJsonElement() })

    /**
     * For example, input with characters outside the base-64 alphabet makes decode throw, and that
     * exception's message is folded into the IllegalArgumentException.
     */
    private fun unwrapConfig(base64EncodedConfig: String): Map<String, Any?> =
        try {
            val decoded = String(Base64.getDecoder().decode(base64EncodedConfig))
            Json.parseToJsonElement(decoded).toMap()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unwrap config", e)
            throw IllegalArgumentException("Invalid config: ${e.message}")
        }

    /**
     * Decode a config payload at the tunnel-service boundary.
     *
     * Inputs that already carry the literal xray JSON (a JSON object once trimmed
     * of leading whitespace) pass through; anything else is standard-base-64
     * decoded.
     *
     * A payload that is neither JSON nor decodable is logged and passed through
     * unchanged.
     */
    fun decodeConfigIfNeeded(config: String): String {
        // Only a leading brace counts as JSON, so a JSON array or any other text goes to the
        // base-64 branch.
        if (config.trimStart().startsWith("{")) {
            return config
        }
        return try {
            // trim drops surrounding whitespace, such as a trailing newline, which the standard
            // decoder rejects.
            String(Base64.getDecoder().decode(config.trim()))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to base64-decode config; passing through", e)
            config
        }
    }

    private fun JsonElement.toMap(): Map<String, Any?> =
        when (this) {
            is JsonObject ->
                mapValues {
                    it.value.toAny()
                }
            else -> throw IllegalArgumentException("Expected JsonObject")
        }

    /**
     * Numbers become Double when written with a dot and Long otherwise. For example, 443 becomes
     * Long 443 and 1.5 becomes Double 1.5, while 1e5 has no dot and is no Long, so it stays the
     * String "1e5" and is later written back as a JSON string.
     */
    private fun JsonElement.toAny(): Any? =
        when (this) {
            JsonNull -> null
            is JsonPrimitive -> {
                when {
                    this.isString -> this.content
                    // isString is checked first, so a quoted "true" stays a String and only bare
                    // true and false become Booleans.
                    this.content == "true" -> true
                    this.content == "false" -> false
                    this.content.contains('.') -> this.content.toDoubleOrNull() ?: this.content
                    else -> this.content.toLongOrNull() ?: this.content
                }
            }
            is JsonObject -> mapValues { it.value.toAny() }
            is JsonArray -> map { it.toAny() }
        }
}
