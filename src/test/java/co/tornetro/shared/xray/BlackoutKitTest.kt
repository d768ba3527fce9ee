/*
 * Covers the blackout kit pieces: the refresher that fetches an encrypted credentials blob through
 * a public-share lookup, and the AES-CBC helper that decrypts it. It also covers the fallback that
 * splits a bundle and builds the core config around a carrier engine, and the VPN stats store. The
 * refresher runs on its own HandlerThread, read by reflection so the test can idle it after moving
 * the clock. Host.encrypt makes blobs with the same key that the bundles carry base64-encoded.
 */
package co.tornetro.shared.xray

import android.os.HandlerThread

import co.tornetro.shared.vpn.VPNStats
import co.tornetro.testing.Host


import libXray.BlackoutEngine

import kotlinx.coroutines.runBlocking

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BlackoutKitRefresher, AesCbc, BlackoutFallback and VPNStats rules. */
@RunWith(RobolectricTestRunner::class)
class BlackoutKitTest {
    /**
     * A 32-character key, used raw by Host.encrypt and base64-encoded inside bundles.
     */
    private val key = "0123456789abcdef0123456789abcdef"

    @Test
    fun refresherAppliesOnlyValidCredsWithinTheSizeCap() {
        var blob = ""
        val server = Host.server { path ->
            when {
                // Answers the lookup only when public_key is the URL-encoded drop URL; the later
                // d2 URL still contains this prefix.
                path.startsWith("/cloud-api.yandex.net/") && path.contains("public_key=https%3A%2F%2Fdisk.test%2Fd") ->
                    200 to """{"href":"https://downloader.test/file"}""".toByteArray()
                path == "/downloader.test/file" -> 200 to blob.toByteArray()
                else -> null
            }
        }
        Host.network(server)
        val refreshed = mutableListOf<Triple<String, Int, String?>>()
        // Records the user, expiresAt and drop URL of each applied refresh.
        val refresher = BlackoutKitRefresher(Host.app) { creds, at, drop -> refreshed.add(Triple(creds.getString("user"), at, drop)) }
        val looper = (BlackoutKitRefresher::class.java.getDeclaredField("thread").apply { isAccessible = true }.get(refresher) as HandlerThread).looper
        // Encrypts the next reply, moves the clock by ms and runs whatever the refresher has due.
        fun fetch(ms: Long, plain: String) { blob = Host.encrypt(plain, key); Host.advance(ms); shadowOf(looper).idle() }
        // The bundle goes in as base64 and holds the key, itself base64, and the drop URL.
        refresher.start(Host.b64("""{"dropbox_key":"${Host.b64(key)}","dropUrl":"https://disk.test/d"}"""))
        shadowOf(looper).idle()

        // The first reply has an empty TURN URL, so it must not be applied.
        fetch(120_000, """{"creds":{"user":"u","pass":"p","turnUrls":[""]},"expiresAt":5}""")
        // A reply of 256 × 1024 bytes must not be applied either.
        fetch(3 * 3_600_000, "x".repeat(256 * 1024))
        fetch(3 * 3_600_000, """{"creds":{"user":"u","pass":"p","turnUrls":["turn:a"]},"expiresAt":7,"dropUrl":"https://disk.test/d2"}""")
        // Only the third reply is applied, with its expiresAt 7 and its new drop URL.
        assertEquals(listOf(Triple("u", 7, "https://disk.test/d2")), refreshed)
        refresher.shutdown()
        server.stop(0)
    }

    @Test
    fun mergedAndExpiresAtInBundle() {
        val bundle = Host.b64("""{"kit_meta":{"carrier":"c","expiresAt":3},"dropUrl":"old"}""")
        // expiresAt read from a base64 bundle's kit_meta is 3; a non-numeric value and a null
        // bundle both give 0.
        assertEquals(3, BlackoutKitRefresher.expiresAtInBundle(bundle))
        assertEquals(0, BlackoutKitRefresher.expiresAtInBundle("""{"kit_meta":{"expiresAt":"soon"}}"""))
        assertEquals(0, BlackoutKitRefresher.expiresAtInBundle(null))
        // merged keeps kit_meta's other fields, sets expiresAt to the given 9 and keeps the old
        // dropUrl when none is passed.
        val merged = JSONObject(BlackoutKitRefresher.merged(bundle, JSONObject().put("user", "u"), 9, null)!!)
        assertEquals("c", merged.getJSONObject("kit_meta").getString("carrier"))
        assertEquals(9, merged.getJSONObject("kit_meta").getInt("expiresAt"))
        assertEquals("old", merged.getString("dropUrl"))
        assertEquals("new", JSONObject(BlackoutKitRefresher.merged(bundle, JSONObject(), 9, "new")!!).getString("dropUrl"))
        // A bundle without kit_meta gives null.
        assertNull(BlackoutKitRefresher.merged("""{"no_meta":1}""", JSONObject(), 1, null))
    }

    @Test
    fun aesCbcKeyVariants() {
        val blob = Host.encrypt("secret", key)
        // The key as base64 with its padding stripped.
        val keyB64 = Host.b64(key).trimEnd('=')
        assertEquals("secret", AesCbc.decryptToString(blob, keyB64))
        // Whitespace around the blob and inside the key is ignored.
        assertEquals("secret", AesCbc.decryptToString(" $blob\n", keyB64.chunked(8).joinToString(" ")))
        // A 20-byte key with spaces around it, decoded from base64, still decrypts.
        assertEquals("short", AesCbc.decryptToString(Host.encrypt("short", "twenty-byte-key-1234"), Host.b64(" twenty-byte-key-1234 ")))
        // Key bytes past the 32-byte key are ignored.
        assertEquals("long", AesCbc.decryptToString(Host.encrypt("long", key), Host.b64(key + "ignored tail")))
        // The wrong key gives null rather than an exception.
        assertNull(AesCbc.decryptToString(blob, Host.b64("another key")))
        // A blob of exactly 16 bytes, an IV with no ciphertext, gives null.
        assertNull(AesCbc.decryptToString(Host.b64("sixteen bytes iv"), keyB64))
    }

    @Test
    fun fallbackSplitsTheBundleAndSplicesTheWireGuardCarrier() {
        // splitBundle needs both xray_template and kit_meta, and rejects text that is neither JSON
        // nor base64 JSON.
        assertThrows(BlackoutFallbackException::class.java) { BlackoutFallback.splitBundle("""{"kit_meta":{}}""") }
        assertThrows(BlackoutFallbackException::class.java) { BlackoutFallback.splitBundle("""{"xray_template":{}}""") }
        assertThrows(BlackoutFallbackException::class.java) { BlackoutFallback.splitBundle("neither") }
        val (template, meta) = BlackoutFallback.splitBundle(Host.b64("""{"xray_template":{"outbounds":[{"protocol":"freedom"}]},"kit_meta":{"carrier":"wg-relay"}}"""))
        val fallback = BlackoutFallback()
        // Building the fallback config before an engine has started throws.
        assertThrows(BlackoutFallbackException::class.java) { fallback.fallbackXrayConfig(template) }
        fallback.startEngine(meta, 5_000)
        val outbounds = JSONObject(fallback.fallbackXrayConfig(template)).getJSONArray("outbounds")
        // With the wg-relay carrier, the template gains a wireguard outbound in front of its
        // freedom outbound.
        assertEquals(listOf("wireguard", "freedom"), (0 until 2).map { outbounds.getJSONObject(it).getString("protocol") })
        assertThrows(BlackoutFallbackException::class.java) { fallback.fallbackXrayConfig("not json") }
        fallback.stopEngine()
        assertTrue(!fallback.isActive)
    }

    @Test
    fun aStartThatTimesOutLeavesALaterStartsEngineRunning() {
        val fallback = BlackoutFallback()
        val meta = """{"carrier":"wg-relay"}"""
        // Waits until isActive turns true, which the first start must set while it is still
        // waiting for its engine, then starts with a 5 s timeout.
        val later = kotlin.concurrent.thread { while (!fallback.isActive) Thread.sleep(10); fallback.startEngine(meta, 5_000) }
        // This thread's engine never comes up; the later start's engine is a working one.
        Mockito.mockConstructionWithAnswer(BlackoutEngine::class.java, Mockito.RETURNS_MOCKS).use {
            // The mocked engine never comes up, so this start throws after 1.5 s.
            assertThrows(BlackoutFallbackException::class.java) { fallback.startEngine(meta, 1_500) }
        }
        later.join()
        // The timed-out start's cleanup must leave the later start's engine active.
        assertTrue(fallback.isActive)
        fallback.stopEngine()
    }

    @Test
    fun vpnStatsWriteReadClear() = runBlocking {
        // Clears the cached singleton so getInstance builds a fresh store for this test's app.
        VPNStats::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val stats = VPNStats.getInstance(Host.app)
        val sample = VPNStats.StatsObject(VPNStats.StatsObject.StatObject(1, 2), VPNStats.StatsObject.StatObject(3, 4), 5, 6)
        stats.write(sample)
        // The fourth value, 6, reads back as memory.
        assertEquals(6L, stats.readStats()!!.memory)
        assertEquals(sample, stats.readStats())
        stats.clear()
        // After clear, nothing is read back.
        assertNull(stats.readStats())
    }
}
