package app.io;

import exceptions.ExceptionUtils;

import closing.Closer;

/**
 * Close utilities.
 */
public abstract class Closeables {

    /**
     * Closes the given AutoCloseable. Without a pending throwable a failure while
     * closing propagates; otherwise it is added to {@code thrown} as suppressed.
     */
    public static final void closeQuietly(AutoCloseable closeable, Throwable thrown) {
        // A null closeable is a no-op.
        if (closeable != null) {
            // With no pending failure, a close failure propagates to the caller.
            if (thrown == null) {
                Closer.close(closeable);
            } else {
                // A failure is already pending, so a close failure is attached to it as suppressed
                // rather than replacing it.
                try {
                    Closer.close(closeable);
                } catch (Throwable t) {
                    ExceptionUtils.addSuppressed(thrown, t);
                }
            }
        }
    }
}
