package access;

/**
 * Token that callers hand over to create key material; it carries no data.
 */
public final class SecretKeyAccess {
}
