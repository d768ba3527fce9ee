/*
 * Describes an owner of a VPN-permission launcher. The companion holds the handler that
 * MainActivity sets and clears.
 */
package co.tornetro.shared

import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

interface VPNPermissionHandler {
    val vpnPermissionLauncher: ActivityResultLauncher<Intent>
    
    companion object {
        var currentHandler: VPNPermissionHandler? = null
    }
}
