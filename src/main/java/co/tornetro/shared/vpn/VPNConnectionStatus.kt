/*
 * The three connection states that VPNManager's status flow reports; it starts at NotConnected.
 */
package co.tornetro.shared.vpn

enum class VPNConnectionStatus {
    Connected,
    Connecting,
    NotConnected
}
