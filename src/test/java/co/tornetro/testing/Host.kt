package co.tornetro.testing

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.IVpnManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Looper
import android.os.ParcelFileDescriptor

import co.tornetro.shared.vpn.LoopVpnService
import co.tornetro.shared.vpn.VPNManager

import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.ReactApplication

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.FileDescriptor
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.time.Duration

import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

/** What the tests play of the host: the OS VPN service, the network, the JS side. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [done] holds (10 s at most). */
    fun waitFor(done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Advances the clock (timers of handlers and the main looper) by [ms]. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private val sockets = mutableListOf<SocketChannel>()

    /** A connected pair of sockets: the test's end and the tun's ParcelFileDescriptor. */
    fun tunPair(): Pair<SocketChannel, ParcelFileDescriptor> {
        val path = Files.createTempDirectory("tun").resolve("s")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
        val ours = SocketChannel.open(UnixDomainSocketAddress.of(path))
        val theirs = server.accept()
        server.close()
        val socketFd = theirs.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(theirs) as FileDescriptor
        // Robolectric's ParcelFileDescriptor holds a file: point the file's descriptor at the socket.
        val tun = ParcelFileDescriptor.open(Files.createTempFile("tun", null).toFile(), ParcelFileDescriptor.MODE_READ_WRITE)
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
        number.setInt(tun.fileDescriptor, number.getInt(socketFd))
        sockets.add(theirs)
        return ours to tun
    }

    /** The OS VPN service: establish() hands out [tun] (null: no tun). */
    fun vpnOs(tun: ParcelFileDescriptor?) {
        val binder = Binder()
        val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IVpnManager::class.java)) { _, m, _ ->
            when (m.name) {
                "establishVpn" -> tun
                "asBinder" -> binder
                else -> if (m.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        } as IVpnManager
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager::class.java, manager)
    }

    /** The "key" codes broadcast under [action]: by default the VPN service's statuses to the app. */
    fun broadcasts(action: String = VPNManager.ACTION_ACTIVITY): MutableList<Int> {
        val keys = java.util.concurrent.CopyOnWriteArrayList<Int>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent) { keys.add(i.getIntExtra(VPNManager.EXTRA_KEY, 0)) }
        }, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        return keys
    }

    /** Starts the service that the app asked for last, as Android does. */
    fun startRequestedService(): LoopVpnService {
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(LoopVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** A physical Wi-Fi network with internet whose requests go to [server]. */
    fun network(server: HttpServer) {
        ShadowLoopbackNetwork.port = server.address.port
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A loopback HTTP server; [route] answers (status, body) per "/host/path", or null: no reply. */
    fun server(route: (String) -> Pair<Int, ByteArray>?): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex: HttpExchange ->
                val (code, body) = route(ex.requestURI.toString()) ?: return@createContext ex.close()
                ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) ex.responseBody.write(body)
                ex.close()
            }
            start()
        }

    fun b64(s: String): String = java.util.Base64.getEncoder().encodeToString(s.toByteArray())

    /** A blackout blob: base64(iv || AES-256-CBC(plain)) under the raw [key] text. */
    fun encrypt(plain: String, key: String): String {
        val iv = ByteArray(16) { it.toByte() }
        val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(key.toByteArray().copyOf(32), "AES"),
            javax.crypto.spec.IvParameterSpec(iv))
        return java.util.Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray()))
    }

    /** The JS side: events emitted to it are recorded. */
    class JsContext : BridgeReactContext(RuntimeEnvironment.getApplication()) {
        val events = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Any?>>()

        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, m, args ->
                if (m.name == "emit") events.add(args[0] as String to args[1]); null
            } as T
    }

    /** Arguments.createMap/createArray without native code. */
    fun jsArguments(): MockedStatic<Arguments> = Mockito.mockStatic(Arguments::class.java).apply {
        `when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
        `when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
    }

    /** A module as the app's own packages create it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(context: JsContext, name: String): T {
        val host = (app as ReactApplication).reactNativeHost
        val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            .apply { isAccessible = true }.invoke(host) as List<ReactPackage>
        return packages.drop(1).flatMap { it.createNativeModules(context) }.single { it.name == name } as T
    }

    /** A JS promise: what it was settled with ("resolve" or a reject code, and the value). */
    class JsPromise {
        @Volatile var result: Pair<String, Any?>? = null
        val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
            result = if (m.name == "resolve") "resolve" to args?.getOrNull(0) else (args[0] as String) to args.getOrNull(1)
            null
        } as Promise

        fun await(): Pair<String, Any?> { waitFor { result != null }; return result!! }
    }

    /** Calls a module method as JS does and waits for how its promise was settled. */
    fun call(method: (Promise) -> Unit) = JsPromise().also { method(it.promise) }.await()
}
