/*
 * Boots the main application and its activity under Robolectric and checks what they wire up. This
 * covers the SoLoader setup of React Native, the React packages and their native modules, and the
 * activity registered as permission handler with its launcher passed to VPNManager. It also covers
 * the outcome of the consent dialog and the cleanup after the activity finishes. A second test
 * changes the reported process name to check that the VPN process skips the React Native setup.
 * Both tests read private members by reflection and compare by identity rather than equality.
 */
package co.tornetro.loopvpn

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.ViewGroup

import co.tornetro.shared.VPNPermissionHandler
import co.tornetro.shared.vpn.LoopVpnService
import co.tornetro.shared.vpn.VPNManager
import co.tornetro.shared.vpn.VPNManagerData
import co.tornetro.testing.Host
import co.tornetro.testing.ShadowSoLoader

import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.shell.MainReactPackage


import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

/** App start and its packages; `mainProcessStart` is also the README's start command. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    /**
     * getPackages is not public on ReactNativeHost, so it is read by reflection from the app's
     * host.
     */
    @Suppress("UNCHECKED_CAST")
    private fun packages(): List<ReactPackage> =
        ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>

    @Test
    fun mainProcessStart() {
        println("process: ${Application.getProcessName()} (React Native set up: ${ShadowSoLoader.initializedWith === app})")
        // The shadowed SoLoader records the context it was initialised with, and that must be this
        // application.
        assertSame(app, ShadowSoLoader.initializedWith)

        val context = BridgeReactContext(app)
        val packages = packages()
        // The core package is left out of the module list, so only the app's own packages
        // contribute module names.
        val modules = packages.filter { it !is MainReactPackage }.flatMap { it.createNativeModules(context).map { m -> m.name } }
        println("packages: ${packages.map { it.javaClass.simpleName }}")
        println("modules: $modules")
        assertEquals(listOf("MainReactPackage", "ExtraPackage", "LegacyStorageMigratorPackage", "VPNManagerReactWrapperPackage"),
            packages.map { it.javaClass.simpleName })
        assertEquals(listOf("LegacyStorageMigrator", "VPNManagerReactWrapper"), modules)

        ReactNativeFeatureFlagsForTests.setUp()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The launcher that VPNManager holds is private, so it is read by reflection and compared
        // by identity with the activity's.
        val launcher = VPNManager::class.java.getDeclaredField("vpnPermissionLauncher")
            .apply { isAccessible = true }.get(VPNManager)
        println("activity: ${activity.javaClass.simpleName}, content view: ${content.javaClass.simpleName}")
        println("permission handler is the activity: ${VPNPermissionHandler.currentHandler === activity}, " +
            "VPNManager got its launcher: ${launcher === activity.vpnPermissionLauncher}")
        assertSame(activity, VPNPermissionHandler.currentHandler)
        assertSame(activity, MainActivity.currentActivity)
        assertSame(activity.vpnPermissionLauncher, launcher)

        // The consent dialog's answer: OK starts the pending config, anything else drops it.
        val config = Host.b64("""{"outbounds":[]}""")
        // Each answer sets a new pending config, launches the consent intent, delivers the given
        // result code and then asks VPNManager to proceed. The next started service, or null,
        // shows whether the config survived.
        fun answer(code: Int): Intent? {
            VPNManager.setPendingConfig(VPNManagerData(configJson = config, socksConfig = ""))
            activity.vpnPermissionLauncher.launch(Intent("android.net.VpnService"))
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, code, null)
            VPNManager.onVpnPermissionGranted(app)
            return shadowOf(app as Application).nextStartedService
        }
        // A cancelled dialog drops the config, so no service starts; RESULT_OK starts the VPN
        // service.
        assertNull(answer(Activity.RESULT_CANCELED))
        assertEquals(LoopVpnService::class.java.name, answer(Activity.RESULT_OK)?.component?.className)

        controller.pause().stop().destroy()
        println("after finish: permission handler ${VPNPermissionHandler.currentHandler}, activity ${MainActivity.currentActivity}")
        // Destroying the activity clears both static references.
        assertNull(VPNPermissionHandler.currentHandler)
        assertNull(MainActivity.currentActivity)
    }

    @Test
    fun vpnProcessSkipsReactNativeSetup() {
        // A process name with the :vpn suffix makes onCreate skip SoLoader. After the main name is
        // restored, onCreate initialises it with the app again.
        ShadowApplication.setProcessName("${app.packageName}:vpn")
        ShadowSoLoader.initializedWith = null
        app.onCreate()
        assertNull(ShadowSoLoader.initializedWith)
        ShadowApplication.setProcessName(app.packageName)
        app.onCreate()
        assertTrue(ShadowSoLoader.initializedWith === app)
    }
}
