package app.common;

import lang.ObjectsUtil;

/**
 * Array utility methods.
 */
public abstract class ArrayUtils {

    /**
     * Returns true if the int array contains the given value.
     */
    public static boolean containsInt(int[] ints, int value) {
        // A null array is treated as empty and yields false.
        if (ints != null) {
            for (int i = 0; i < ints.length; i++) {
                if (ints[i] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the Object array contains the given value (by equality).
     */
    public static boolean containsObject(Object[] objects, Object value) {
        // A null array counts as length zero, so the result is false.
        int length = objects != null ? objects.length : 0;
        for (int i = 0; i < length; i++) {
            // Stops at the first element equal to value.
            if (ObjectsUtil.areEqual(objects[i], value)) {
                return true;
            }
        }
        return false;
    }
}
