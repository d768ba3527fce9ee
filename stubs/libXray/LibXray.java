// Stand-in for the Xray core's native Go library (libXray), which cannot be built here. It takes
// the same base-64 JSON requests and answers and checks the config it is given; it moves no
// traffic.
package libXray;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static final String VERSION = "stand-in";

    private static BlackoutLogCallback blackoutLogCallback;

    private LibXray() {}

    /**
     * Decodes the base-64 request {"datDir":..., "configJSON":...}, checks the config (a JSON
     * object whose inbounds and outbounds each name a protocol) and answers base-64
     * {"success":...}.
     */
    public static synchronized String runXrayFromJSON(String base64Request) {
        String response;
        try {
            JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(base64Request), StandardCharsets.UTF_8));
            String config = request.getString("configJSON");
            JSONObject root = new JSONObject(config);
            checkProtocols(root.optJSONArray("inbounds"));
            checkProtocols(root.optJSONArray("outbounds"));
            response = "{\"success\":true}";
        } catch (Exception e) {
            log("xray failed to start: " + e.getMessage());
            response = "{\"success\":false}";
        }
        return Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8));
    }

    private static void checkProtocols(JSONArray entries) throws Exception {
        if (entries == null) return;
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).optString("protocol").isEmpty()) {
                throw new IllegalArgumentException("entry " + i + " names no protocol");
            }
        }
    }

    public static String stopXray() {
        return "";
    }

    public static String xrayVersion() {
        return VERSION;
    }

    public static synchronized void setBlackoutLogCallback(BlackoutLogCallback callback) {
        blackoutLogCallback = callback;
    }

    static synchronized void log(String line) {
        if (blackoutLogCallback != null) blackoutLogCallback.onLog(line);
    }
}
