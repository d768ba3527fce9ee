package co.tornetro.loopvpn;

/**
 * Build constants of a release build, written by hand (no Gradle here).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
