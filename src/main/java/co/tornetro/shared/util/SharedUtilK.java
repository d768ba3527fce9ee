/*
 * Empty abstract class with no fields or methods; never instantiated directly.
 */
package co.tornetro.shared.util;

public abstract class SharedUtilK {
}
