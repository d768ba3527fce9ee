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

    /** Plain-text call forms; the message is discarded as well. */
    fun d(tag: String, message: String) {
    }

    fun i(tag: String, message: String) {
    }

    fun d(message: String) {
    }

    fun i(message: String) {
    }
}
