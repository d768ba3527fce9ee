/*
 * Holds the shared module's resource IDs: one string and one drawable, each a static int in a
 * nested holder with a private constructor.
 */
package co.tornetro.shared;

/**
 * Resource IDs of the shared module.
 */
public final class SharedResources {
    private SharedResources() {}

    public static final class string {
        private string() {}
        public static int qs_tile_connecting = 0x7f1100e8;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_qs_loop = 0x7f0800bf;
    }
}
