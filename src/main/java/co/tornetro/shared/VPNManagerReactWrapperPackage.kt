/*
 * Registers VPNManagerReactWrapper as this package's only native module, with no view managers.
 * MainApplication appends the package after LegacyStorageMigratorPackage.
 */
package co.tornetro.shared

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VPNManagerReactWrapperPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(VPNManagerReactWrapper(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
