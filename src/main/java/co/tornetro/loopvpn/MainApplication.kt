/*
 * Supplies React Native with the autolinked packages plus three added by hand. It also skips React
 * lifecycle dispatching when running in the separate VPN process. The host's packages are built
 * from this list.
 */
package co.tornetro.loopvpn

import android.app.Application

import co.tornetro.shared.VPNManagerReactWrapperPackage

import com.facebook.react.ApplicationLifecycleDispatcher
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost

import y5.ExtraPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): MutableList<ReactPackage> =
            PackageList(this).packages.apply {
              add(ExtraPackage())
              add(LegacyStorageMigratorPackage())
              add(VPNManagerReactWrapperPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG
      }

  private fun getCurrentProcessName(): String? {
    // Application.getProcessName requires API level 28 or higher.
    return Application.getProcessName()
  }

  // The VPN service runs in its own ":vpn" process, which needs no React Native setup
  private fun isVpnProcess(): Boolean {
    val processName = getCurrentProcessName()
    // The match is case-sensitive and needs the colon. A name such as "co.tornetro.loopvpn:vpn"
    // matches, while "co.tornetro.loopvpn" does not, even though it contains "vpn".
    return processName != null && processName.contains(":vpn", ignoreCase = false)
  }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()

    // super.onCreate still runs in every process. Only the React lifecycle dispatch is skipped.
    if (isVpnProcess()) {
      return
    }

    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
