package co.tornetro.shared.util

/**
 * VPN-path logging. Messages are discarded; the message lambdas are never evaluated.
 */
object VpnLog {
    /**
     * Callers pass a lambda, so no message text is built for a discarded call.
     */
    fun v(tag: String, message: () -> Any?) {
    }

    fun d(tag: String, message: () -> Any?) {
    }

    fun i(tag: String, message: () -> Any?) {
    }
}
