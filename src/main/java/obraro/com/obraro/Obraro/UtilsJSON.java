package obraro.com.obraro.Obraro;

import org.json.JSONObject;

/**
 * Reads a key that may be missing: null (0 for numbers) when the key is absent or JSON null.
 */
public class UtilsJSON {

    public static String MyGetString(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key))
            return null;
        return json.optString(key);
    }

    public static float MyGetFloat(JSONObject json, String key) {
        return (float) json.optDouble(key, 0);
    }

    public static int MyGetInt(JSONObject json, String key) {
        return json.optInt(key, 0);
    }
}
