package co.tornetro.shared.xray

import libXray.BlackoutLogCallback

/**
 * Receives the log lines of libXray's blackout engine; they are discarded.
 */
internal class BlackoutLogForwarder : BlackoutLogCallback {
    /**
     * Every line is dropped, null messages included.
     */
    override fun onLog(msg: String?) {
    }
}
