/*
 * Keeps a single VPNManagerData as a JSON string under one preference key: save encodes it, load
 * decodes it and clear removes the key. The preference store is opened lazily on first use, so
 * constructing this class does no I/O. Any error while building the encrypted store surfaces only
 * on that first call.
 */
package co.tornetro.shared.vpn

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class VPNConfigStorage(context: Context) {

    /**
     * The encrypted store is tried first. If building it throws, the same file name is opened as
     * ordinary private preferences, and later calls use that store for the rest of this object's
     * life.
     */
    private val prefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                PREF_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create EncryptedSharedPreferences, falling back to standard (INSECURE)", e)
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }
    }

    private val json = Json {
        // Stored JSON that has keys VPNManagerData no longer declares still decodes, instead of
        // failing and being reported as no config.
        ignoreUnknownKeys = true
    }

    fun loadConfig(): VPNManagerData? {
        // A missing key returns null without logging. A present but undecodable string is logged
        // and also returns null, so callers cannot tell the two cases apart.
        val jsonString = prefs.getString(KEY_VPN_DATA, null) ?: return null
        return try {
            json.decodeFromString<VPNManagerData>(jsonString)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load VPN config", e)
            null
        }
    }

    fun saveConfig(data: VPNManagerData) {
        try {
            val jsonString = json.encodeToString(data)
            // apply() writes in the background and reports no disk errors, so in practice only
            // encoding failures reach the catch.
            prefs.edit().putString(KEY_VPN_DATA, jsonString).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save VPN config", e)
        }
    }

    fun clearConfig() {
        prefs.edit().remove(KEY_VPN_DATA).apply()
    }

    companion object {
        private const val TAG = "VPNConfigStorage"
        private const val PREF_NAME = "vpn_config_storage"
        private const val KEY_VPN_DATA = "vpn_data"
    }
}
