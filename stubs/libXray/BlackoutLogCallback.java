// Stand-in for the Xray core's native Go library (libXray): receives the blackout engine's log lines.
package libXray;

public interface BlackoutLogCallback {
    void onLog(String msg);
}
