/*
 * Exception carrying only a message, thrown by BlackoutFallback when the blackout kit, carrier or
 * config can't be used.
 */
package co.tornetro.shared.xray

class BlackoutFallbackException(message: String) : Exception(message)
