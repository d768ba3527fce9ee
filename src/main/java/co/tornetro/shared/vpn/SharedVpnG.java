/*
 * Empty abstract class with no fields or methods; never instantiated directly.
 */
package co.tornetro.shared.vpn;

public abstract class SharedVpnG {
}
