/*
 * Checks that processConfig turns a base-64 JSON config into the JSON text for the core, and how
 * decodeConfigIfNeeded tells JSON from base-64 input.
 */
package co.tornetro.shared.xray

import co.tornetro.testing.Host

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The config passed to the core. */
@RunWith(RobolectricTestRunner::class)
class XrayConfigFixerTest {

    @Test
    fun processConfigResolvesTheNodeSetsDirectStrategyAndDns() {
        // The input mixes cases: a vless node on localhost, a freedom outbound tagged direct, a
        // bare string among the outbounds, a fractional log level and one DNS server.
        val out = JSONObject(XrayConfigFixer.processConfig(Host.b64("""{"log":{"level":2.5},"outbounds":[
            {"protocol":"vless","settings":{"vnext":[{"address":"localhost","port":443}]}},
            {"tag":"direct","protocol":"freedom","settings":{"domainStrategy":"AsIs"}}, "odd"],
            "dns":{"servers":["9.9.9.9"]}}""")))
        val outbounds = out.getJSONArray("outbounds")
        val vnext = outbounds.getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1", vnext.getString("address"))
        // get rather than getInt, so the port must stay an integer.
        assertEquals(443, vnext.get("port"))
        assertEquals("UseIP", outbounds.getJSONObject(1).getJSONObject("settings").getString("domainStrategy"))
        // Non-object entries pass through in place.
        assertEquals("odd", outbounds.getString(2))
        assertEquals(2.5, out.getJSONObject("log").getDouble("level"), 0.0)
        // The single given server becomes four entries.
        assertEquals(4, out.getJSONObject("dns").getJSONArray("servers").length())
        assertEquals("UseIPv4", out.getJSONObject("dns").getString("queryStrategy"))
    }

    @Test
    fun processConfigKeepsJsonNulls() {
        // JSONObject.NULL values must survive the round trip, not be dropped or turned into text.
        val out = JSONObject(XrayConfigFixer.processConfig(Host.b64("""{"remarks":null,"outbounds":[{"protocol":"trojan","mux":null}]}""")))
        assertEquals(JSONObject.NULL, out.get("remarks"))
        assertEquals(JSONObject.NULL, out.getJSONArray("outbounds").getJSONObject(0).get("mux"))
    }

    @Test
    fun processConfigRejectsWhatIsNotABase64JsonObject() {
        assertThrows(IllegalArgumentException::class.java) { XrayConfigFixer.processConfig("{not base-64}") }
        // Valid base-64 of a JSON array, not an object, is rejected too.
        assertThrows(IllegalArgumentException::class.java) { XrayConfigFixer.processConfig(Host.b64("[1]")) }
    }

    @Test
    fun decodeConfigIfNeededPassesJsonDecodesBase64AndKeepsTheRest() {
        // JSON comes back untouched, leading spaces included; base-64 is trimmed before decoding;
        // anything else is returned as given.
        assertEquals("  {\"a\":1}", XrayConfigFixer.decodeConfigIfNeeded("  {\"a\":1}"))
        assertEquals("{\"a\":1}", XrayConfigFixer.decodeConfigIfNeeded(" " + Host.b64("{\"a\":1}") + "\n"))
        assertEquals("not*base64", XrayConfigFixer.decodeConfigIfNeeded("not*base64"))
    }
}
