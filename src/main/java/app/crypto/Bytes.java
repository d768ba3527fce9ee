/*
 * Wraps a byte array so its content cannot change after creation: the factories copy the given
 * range into a private array, and toByteArray returns a fresh copy. equals, hashCode and toString
 * all read that content, so two instances with the same bytes are equal and hash alike, whatever
 * arrays they came from.
 */
package app.crypto;

import encoding.HexEncoder;

import java.util.Arrays;

/**
 * Immutable byte array wrapper. Defensive copy on input/output.
 */
public final class Bytes {

    private final byte[] bytes;

    /**
     * A negative length fails when the array is allocated; a range past the end of data fails in
     * arraycopy.
     */
    private Bytes(byte[] data, int offset, int length) {
        bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
    }

    public static Bytes of(byte[] data) {
        if (data == null) {
            throw new NullPointerException("data must be non-null");
        }
        return ofRange(data, 0, data.length);
    }

    public static Bytes ofRange(byte[] data, int offset, int length) {
        if (data == null) {
            throw new NullPointerException("data must be non-null");
        }
        return new Bytes(data, offset, length);
    }

    public int length() {
        return bytes.length;
    }

    /**
     * Returns a new copy on each call, so callers cannot alter the stored bytes.
     */
    public byte[] toByteArray() {
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Bytes)) {
            return false;
        }
        Bytes other = (Bytes) obj;
        return Arrays.equals(other.bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "Bytes(" + HexEncoder.encode(bytes) + ")";
    }
}
