package app.notify;

/**
 * Names the log tag of notifications that a handler does not support.
 */
public final class UnsupportedNotification {
}
