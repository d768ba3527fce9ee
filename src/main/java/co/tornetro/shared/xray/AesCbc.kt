package co.tornetro.shared.xray

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-CBC decrypt for the Yandex Disk blackout blob.
 *
 * Layout: base64(iv_16 || ciphertext || pkcs7_padding). AES key = the trimmed UTF-8 text of the
 * base64-decoded `cryptoKey`, zero-padded or cut to 32 bytes.
 *
 * The base64 is decoded strictly, and the plaintext is strict-UTF-8 decoded, so a wrong key
 * variant fails instead of producing replacement characters.
 */
object AesCbc {
    private const val AES_KEY_SIZE = 32

    /** Plain AES/CBC/PKCS5 decrypt; null on any crypto failure (wrong key / bad padding). */
    private fun decryptCBC(ciphertext: ByteArray, key: ByteArray, iv: ByteArray): ByteArray? =
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            cipher.doFinal(ciphertext)
        } catch (_: Exception) {
            null
        }

    /** String(bytes, UTF8) — inserts U+FFFD for malformed sequences (never throws). */
    private fun lossyUtf8(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    /** STRICT base64 decode — null on any invalid input. */
    private fun strictBase64Decode(s: String): ByteArray? {
        // java.util.Base64 accepts unpadded input, so this length check makes padding mandatory.
        // The caller therefore tries explicit padding variants instead.
        if (s.length % 4 != 0) return null
        return try {
            Base64.getDecoder().decode(s)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** STRICT UTF-8 decode — null on any malformed sequence. */
    private fun strictUtf8(bytes: ByteArray): String? = try {
        val dec = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        dec.decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: Exception) {
        null
    }

    /** @param base64Ciphertext full blob: base64(iv || ciphertext || padding)
     *  @param cryptoKeyRaw base64 key string; whitespace is ignored and missing padding is tried */
    fun decryptToString(base64Ciphertext: String, cryptoKeyRaw: String): String? {
        val blob = strictBase64Decode(base64Ciphertext.trim()) ?: return null
        // The blob must hold the 16-byte IV plus at least one ciphertext byte. A 16-byte blob has
        // no ciphertext.
        if (blob.size <= 16) return null
        val iv = blob.copyOfRange(0, 16)
        val ciphertext = blob.copyOfRange(16, blob.size)

        val cleaned = buildString { for (c in cryptoKeyRaw) if (!c.isWhitespace()) append(c) }
        // At most one variant has a length divisible by 4, so at most one decodes. For example,
        // cleaned length 43 works only with "=", and length 42 only with "==". A length of 4n+1
        // decodes with none of them.
        for (variant in listOf(cleaned + "=", cleaned, cleaned + "==")) {
            val keyData = strictBase64Decode(variant) ?: continue
            val keyStr = lossyUtf8(keyData).trim()
            if (keyStr.isEmpty()) continue
            val keyBytes = keyStr.toByteArray(Charsets.UTF_8)
            // The key is zero-padded or cut to 32 bytes. A 20-byte key leaves bytes 20–31 as zero,
            // and a 40-byte key keeps only its first 32.
            val aesKey = ByteArray(AES_KEY_SIZE)
            System.arraycopy(keyBytes, 0, aesKey, 0, minOf(keyBytes.size, AES_KEY_SIZE))
            val plaintext = decryptCBC(ciphertext, aesKey, iv) ?: continue
            val result = strictUtf8(plaintext)
            // An empty plaintext counts as failure, so the next variant is tried.
            if (result != null && result.isNotEmpty()) return result
        }
        return null
    }
}
