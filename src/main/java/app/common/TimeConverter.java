package app.common;

/**
 * Time conversion utility.
 */
public abstract class TimeConverter {

    /**
     * Converts milliseconds to seconds; returns -1 for the sentinel -1.
     */
    public static int millisToSeconds(int millis) {
        // The -1 sentinel passes through instead of becoming 0.
        if (millis == -1) {
            return -1;
        }
        // Integer division truncates toward zero: 1999 gives 1, -1999 gives -1.
        return millis / 1000;
    }
}
