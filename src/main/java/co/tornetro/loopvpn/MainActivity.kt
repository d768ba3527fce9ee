/*
 * Hosts the React Native UI and owns the launcher that asks for VPN permission, passing the result
 * to VPNManager. Between onCreate and onDestroy it publishes itself through its companion
 * currentActivity and through VPNPermissionHandler.currentHandler. Both references are cleared
 * when it is destroyed.
 */
package co.tornetro.loopvpn

import android.content.Intent
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult

import co.tornetro.shared.VPNPermissionHandler
import co.tornetro.shared.vpn.VPNManager

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory

class MainActivity : ReactActivity(), VPNPermissionHandler {
    companion object {
        /**
         * Only the activity can assign this, because the setter is private.
         */
        var currentActivity: MainActivity? = null
            private set
    }

    /**
     * Registered while the property is initialised, which is before the activity starts, as
     * registerForActivityResult requires. Any code other than RESULT_OK, including a cancel, is
     * treated as a denial.
     */
    override val vpnPermissionLauncher: ActivityResultLauncher<Intent> = 
        registerForActivityResult(StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                VPNManager.onVpnPermissionGranted(this)
            } else {
                VPNManager.onVpnPermissionDenied()
            }
        }

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

    override fun getMainComponentName(): String = "TheLoopKit"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be set before super.onCreate, because fragments are restored during that call and
        // need this factory.
        supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
        super.onCreate(savedInstanceState)
        
        // Set current activity reference
        currentActivity = this
        VPNPermissionHandler.currentHandler = this
        
        VPNManager.initialize(vpnPermissionLauncher, "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so the static fields do not keep a destroyed activity reachable.
        currentActivity = null
        VPNPermissionHandler.currentHandler = null
    }

}
