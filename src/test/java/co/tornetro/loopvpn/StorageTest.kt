/*
 * Exercises the legacy migrator against a file written in the encrypted legacy format, and the
 * config storage's save, load and clear. A test keystore is installed before and removed after
 * each test. Removing it early shows how both behave without a keystore.
 */
package co.tornetro.loopvpn

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import co.tornetro.shared.vpn.VPNConfigStorage
import co.tornetro.shared.vpn.VPNManagerData
import co.tornetro.testing.Host
import co.tornetro.testing.Host.app
import co.tornetro.testing.TestKeyStore

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The legacy migrator on the legacy encrypted file, and VPNConfigStorage. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Static mock of the React Arguments factory; it must be closed after each test, which
     * tearDown does.
     */
    private val arguments = Host.jsArguments()
    private val migrator = Host.module<LegacyStorageMigratorModule>(Host.JsContext(), "LegacyStorageMigrator")

    @Before fun setUp() = TestKeyStore.install()

    @After
    fun tearDown() {
        TestKeyStore.remove()
        arguments.close()
    }


    @Test
    fun legacyValuesAreMappedReadAndCleanedUp() {
        // Writes the legacy encrypted file directly, with one mapped key, one empty value and one
        // unmapped key.
        @Suppress("DEPRECATION")
        EncryptedSharedPreferences.create("encrypted_prefs", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), app,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).edit().putString("USER_KEY", "user-1").putString("DEVICE_ID", "").putString("THEME", "dark").commit()

        val found = Host.call(migrator::hasLegacyData).second as ReadableMap
        assertTrue(found.getBoolean("hasLegacyData"))
        // Only USER_KEY is reported, under the name userKey; the empty DEVICE_ID is left out.
        assertEquals(mapOf("userKey" to "user-1"), found.getMap("data")!!.toHashMap())
        assertEquals("user-1", Host.call { migrator.getLegacyValue("userKey", it) }.second)
        // A key without a mapped name is still readable by its raw name.
        assertEquals("dark", Host.call { migrator.getLegacyValue("THEME", it) }.second)
        fun cleaned() = (Host.call(migrator::cleanupLegacyData).second as ReadableMap).getArray("cleanedKeys")!!.toArrayList()
        // Cleanup removes the two mapped keys but not THEME, and a second run finds nothing left.
        assertEquals(listOf("USER_KEY", "DEVICE_ID"), cleaned())
        assertEquals(emptyList<Any>(), cleaned())
        assertFalse((Host.call(migrator::hasLegacyData).second as ReadableMap).getBoolean("hasLegacyData"))
    }

    @Test
    fun withoutKeystoreThereIsNoLegacyData() {
        TestKeyStore.remove()
        assertFalse((Host.call(migrator::hasLegacyData).second as ReadableMap).getBoolean("hasLegacyData"))
        // Without a keystore the lookup resolves with null instead of rejecting.
        assertEquals("resolve" to null, Host.call { migrator.getLegacyValue("userKey", it) })
    }

    @Test
    fun configStorageRoundTripsEncryptedAndFallsBackToPlainPrefs() {
        val data = VPNManagerData(configJson = "{\"secret\":1}", socksConfig = "socks5:", disallowedApps = listOf("a"))
        VPNConfigStorage(app).saveConfig(data)
        assertEquals(data, VPNConfigStorage(app).loadConfig())
        val file = File(app.filesDir.parentFile, "shared_prefs/vpn_config_storage.xml")
        // The stored file must not hold the config in plain text.
        assertFalse(file.readText().contains("secret"))
        VPNConfigStorage(app).clearConfig()
        assertNull(VPNConfigStorage(app).loadConfig())

        // With no keystore and the old file deleted, saving and loading still round-trip through
        // plain preferences.
        TestKeyStore.remove()
        file.delete()
        VPNConfigStorage(app).saveConfig(data)
        assertEquals(data, VPNConfigStorage(app).loadConfig())
    }
}
