package app.crypto;

import access.SecretKeyAccess;

/**
 * Access-controlled byte container. Requires SecretKeyAccess for creation.
 */
public final class KeyedBytes {

    private final Bytes value;

    /**
     * Private, so instances come only through create, which requires an access token.
     */
    private KeyedBytes(Bytes value) {
        this.value = value;
    }

    /**
     * Creates a KeyedBytes from raw bytes with a secret key access token.
     */
    public static KeyedBytes create(byte[] data, SecretKeyAccess keyAccess) {
        // Only null is rejected; the token itself is not inspected.
        if (keyAccess == null) {
            throw new NullPointerException("SecretKeyAccess required");
        }
        // Bytes.of copies data and rejects a null array.
        return new KeyedBytes(Bytes.of(data));
    }

    public int length() {
        return value.length();
    }
}
