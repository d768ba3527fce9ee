package exceptions;

/**
 * Exception helpers.
 */
public abstract class ExceptionUtils {

    /**
     * Records suppressed on thrown, so the pending failure keeps both.
     */
    public static void addSuppressed(Throwable thrown, Throwable suppressed) {
        thrown.addSuppressed(suppressed);
    }
}
