/*
 * Exposes to JavaScript the reading and removal of two string values kept in the encrypted
 * preferences file "encrypted_prefs". Each bridge method opens that file anew through
 * getLegacyEncryptedPrefs and keeps no state between calls. A file that cannot be opened yields
 * null, which the methods treat as having no data rather than as an error. hasLegacyData and
 * getLegacyValue report values under the JavaScript names userKey and clientId, and
 * cleanupLegacyData deletes the stored keys.
 */
package co.tornetro.loopvpn

import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = LegacyStorageMigratorModule.NAME)
class LegacyStorageMigratorModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val NAME = "LegacyStorageMigrator"
        
        /**
         * Each key is the literal preference name. The when in hasLegacyData has no else, so a new
         * constant needs a branch there. getLegacyValue would pass a new constant's JavaScript
         * name through unchanged unless it gets its own mapping.
         */
        enum class LegacyKeys(val key: String) {
            USER_KEY("USER_KEY"),
            DEVICE_ID("DEVICE_ID")
        }
    }

    override fun getName(): String {
        return NAME
    }

    /**
     * Any failure while creating the key or opening the file becomes null instead of an exception,
     * so callers resolve with empty results rather than rejecting.
     */
    private fun getLegacyEncryptedPrefs(): SharedPreferences? {
        return try {
            // Creates the AES-256-GCM master key in the Android Keystore on first use and returns
            // the same alias afterwards.
            val masterKeyAlias: String = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            
            EncryptedSharedPreferences.create(
                "encrypted_prefs",
                masterKeyAlias,
                reactApplicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            null
        }
    }

    @ReactMethod
    fun hasLegacyData(promise: Promise) {
        try {
            val encryptedPrefs = getLegacyEncryptedPrefs()
            val resultData = mutableMapOf<String, String>()
            
            if (encryptedPrefs != null) {
                for (legacyKey in LegacyKeys.values()) {
                    // Null and empty strings are both skipped. For example, USER_KEY="abc" with
                    // DEVICE_ID absent resolves {hasLegacyData: true, data: {userKey: "abc"}}.
                    val value = encryptedPrefs.getString(legacyKey.key, null)
                    if (!value.isNullOrEmpty()) {
                        val newKey = when (legacyKey) {
                            LegacyKeys.USER_KEY -> "userKey"
                            LegacyKeys.DEVICE_ID -> "clientId"
                        }
                        resultData[newKey] = value
                    }
                }
            }

            // The data entry is always present. When nothing was found, it is an empty map and
            // hasLegacyData is false.
            val result = Arguments.createMap().apply {
                putBoolean("hasLegacyData", resultData.isNotEmpty())
                val dataMap = Arguments.createMap()
                resultData.forEach { (key, value) ->
                    dataMap.putString(key, value)
                }
                putMap("data", dataMap)
            }

            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("LEGACY_DATA_ERROR", "Failed to check legacy data: ${e.message}", e)
        }
    }

    @ReactMethod
    fun cleanupLegacyData(promise: Promise) {
        try {
            val encryptedPrefs = getLegacyEncryptedPrefs()
            val cleanedKeys = mutableListOf<String>()

            if (encryptedPrefs != null) {
                // All removals go through one editor. apply() updates memory at once but writes to
                // disk asynchronously, so the promise can resolve before the file is written.
                val editor = encryptedPrefs.edit()
                for (legacyKey in LegacyKeys.values()) {
                    // contains is also true for keys holding an empty string, so such keys are
                    // removed and reported here even though hasLegacyData ignores them.
                    if (encryptedPrefs.contains(legacyKey.key)) {
                        editor.remove(legacyKey.key)
                        cleanedKeys.add(legacyKey.key)
                    }
                }
                editor.apply()
            }

            val result = Arguments.createMap().apply {
                val keysArray = Arguments.createArray()
                cleanedKeys.forEach { keysArray.pushString(it) }
                putArray("cleanedKeys", keysArray)
                // success is true whenever this resolves. If the file could not be opened,
                // cleanedKeys is simply empty.
                putBoolean("success", true)
            }

            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("CLEANUP_ERROR", "Failed to cleanup legacy data: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getLegacyValue(key: String, promise: Promise) {
        try {
            val encryptedPrefs = getLegacyEncryptedPrefs()
            if (encryptedPrefs == null) {
                // An unavailable file resolves null, the same as an absent key, so JavaScript
                // cannot tell the two apart.
                promise.resolve(null)
                return
            }

            // Map the JS-side key names to the keys stored by the legacy app
            val legacyKey = when (key) {
                "userKey" -> LegacyKeys.USER_KEY.key
                "clientId" -> LegacyKeys.DEVICE_ID.key
                else -> key
            }

            // Unmapped names are looked up verbatim, so passing "DEVICE_ID" directly also works. A
            // non-string stored value makes getString throw, and that ends in the reject below.
            val value = encryptedPrefs.getString(legacyKey, null)
            promise.resolve(value)
        } catch (e: Exception) {
            promise.reject("LEGACY_VALUE_ERROR", "Failed to get legacy value: ${e.message}", e)
        }
    }
}
