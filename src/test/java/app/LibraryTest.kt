/*
 * Checks small library helpers under Robolectric: array lookup, millisecond truncation, byte
 * wrappers and their copying, the key-access token, quiet closing and the base notification
 * handler. Each test calls the helpers directly and asserts on their results or on captured log
 * lines.
 */
package app

import access.SecretKeyAccess
import app.common.ArrayUtils
import app.common.TimeConverter
import app.crypto.Bytes
import app.crypto.KeyedBytes
import app.io.Closeables
import app.notify.NotificationHandlerBase
import app.notify.ResultCallback

import java.io.IOException

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The library classes under src/main/java/app. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    @Test
    fun arrayUtilsFindValuesAndTreatNullAsEmpty() {
        assertTrue(ArrayUtils.containsInt(intArrayOf(3, 5), 5))
        assertFalse(ArrayUtils.containsInt(intArrayOf(3), 4))
        // A null array behaves like an empty one for both lookups.
        assertFalse(ArrayUtils.containsInt(null, 0))
        // The built string is a separate instance equal to "b", so the lookup goes by equals; a
        // null element matches only a null query.
        assertTrue(ArrayUtils.containsObject(arrayOf("a", null, String(charArrayOf('b'))), "b"))
        assertTrue(ArrayUtils.containsObject(arrayOf("a", null), null))
        assertFalse(ArrayUtils.containsObject(arrayOf<Any?>("a"), null))
        assertFalse(ArrayUtils.containsObject(null, "a"))
    }

    @Test
    fun millisToSecondsTruncatesAndKeepsTheSentinel() {
        assertEquals(1, TimeConverter.millisToSeconds(1999))
        // Truncation is toward zero, so 1999 ms gives 1 and -1999 gives -1. Yet -1 also stays -1
        // instead of truncating to 0, which keeps it as a marker value.
        assertEquals(-1, TimeConverter.millisToSeconds(-1999))
        assertEquals(-1, TimeConverter.millisToSeconds(-1))
    }

    @Test
    fun bytesCopyCompareAndPrintAsHex() {
        val data = byteArrayOf(0x00, 0x1f, 0xab.toByte(), 0x7f)
        val bytes = Bytes.ofRange(data, 1, 2)
        // ofRange took the two bytes starting at index 1, 1f and ab; changing the source
        // afterwards must not show in the copy.
        data[1] = 0
        assertArrayEquals(byteArrayOf(0x1f, 0xab.toByte()), bytes.toByteArray())
        // toByteArray hands out a copy, so writing into it leaves toString unchanged.
        bytes.toByteArray()[0] = 9
        assertEquals("Bytes(1fab)", bytes.toString())
        assertEquals(Bytes.of(byteArrayOf(0x1f, 0xab.toByte())), bytes)
        assertEquals(Bytes.of(byteArrayOf(0x1f, 0xab.toByte())).hashCode(), bytes.hashCode())
        assertNotEquals(Bytes.of(byteArrayOf(0x1f)), bytes)
        assertThrows(NullPointerException::class.java) { Bytes.of(null) }
        // Offset 3 plus length 2 runs past the end of the four-byte array.
        assertThrows(IndexOutOfBoundsException::class.java) { Bytes.ofRange(data, 3, 2) }
    }

    @Test
    fun keyedBytesNeedAnAccessToken() {
        assertEquals(3, KeyedBytes.create(byteArrayOf(1, 2, 3), SecretKeyAccess()).length())
        // A null access token is rejected even when the bytes are valid.
        assertThrows(NullPointerException::class.java) { KeyedBytes.create(byteArrayOf(1), null) }
    }

    @Test
    fun closeQuietlyPropagatesOrSuppressesCloseFailures() {
        val failure = IOException("close")
        val failing = AutoCloseable { throw failure }
        // With no pending failure, the close exception is rethrown as the same instance.
        assertSame(failure, assertThrows(IOException::class.java) { Closeables.closeQuietly(failing, null) })
        val pending = IllegalStateException("pending")
        // With a pending failure, the close exception is attached to it as suppressed and not
        // thrown.
        Closeables.closeQuietly(failing, pending)
        assertSame(failure, pending.suppressed.single())
        var closed = false
        Closeables.closeQuietly({ closed = true }, null)
        assertTrue(closed)
        // A null closeable is a no-op.
        Closeables.closeQuietly(null, null)
    }

    @Test
    fun notificationsAreOnlyLogged() {
        val handler = object : NotificationHandlerBase() {
            override fun handleRequest(unused: Any?, resultCallback: ResultCallback?) {}
        }
        handler.handleNotification("ignored")
        // ShadowLog captures the log line, so the test can check both its tag and its message.
        val log = ShadowLog.getLogs().single { it.tag == "UnsupportedNotification" }
        assertEquals("Notification is not supported", log.msg)
    }
}
