/*
 * Shadows the core's start call so tests can read each config it was handed, then runs the
 * unshadowed method.
 */
package co.tornetro.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import libXray.LibXray;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Records the configs the Xray core stand-in is given, from any thread, and runs it as it is. */
@Implements(LibXray.class)
public class ShadowLibXray {
    public static final List<String> configs = new CopyOnWriteArrayList<>();

    @Implementation
    protected static String runXrayFromJSON(String request) throws Exception {
        // Recorded before the core runs, so rejected configs are listed too; a request without
        // base-64 JSON holding configJSON throws here.
        configs.add(new JSONObject(new String(Base64.getDecoder().decode(request), StandardCharsets.UTF_8)).getString("configJSON"));
        // Direct bypasses this shadow, so the real method runs instead of recursing.
        return reflector(Core.class).runXrayFromJSON(request);
    }

    @ForType(LibXray.class)
    interface Core {
        @Static @Direct
        String runXrayFromJSON(String request);
    }
}
