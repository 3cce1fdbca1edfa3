/*
 * Stores the login user, password and a device token for each user. init opens the store as
 * EncryptedSharedPreferences with a keystore master key, or as a plain private preferences file if
 * that fails. init must run before the other methods, because they all use the static prefs. Token
 * keys are the user name followed by "_device_aut".
 */
package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SecurePrefs {

    private static final String USER_KEY = "user";
    private static final String PASSWORD_KEY = "password";

    /**
     * Null until init runs.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            prefs = EncryptedSharedPreferences.create(
                    "secure_prefs",
                    masterKeyAlias,
                    context.getApplicationContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // If encryption setup throws, a separate private preferences file is used.
            prefs = context.getSharedPreferences("secure_prefs_fallback", Context.MODE_PRIVATE);
        }
    }

    /**
     * Moves the credentials from the old "OBRARO" file into prefs and then deletes them there,
     * so a second call finds nothing to move.
     */
    public static void migratePreferences(Activity activity) {

        SharedPreferences oldPrefs = activity.getSharedPreferences("OBRARO", Context.MODE_PRIVATE);
        SharedPreferences.Editor oldPrefsEditor = oldPrefs.edit();

        String user = oldPrefs.getString(USER_KEY, null);
        String password = oldPrefs.getString(PASSWORD_KEY, null);

        // Both values are written even when one is null; a null putString removes that key.
        if (user != null || password != null) {

            SharedPreferences.Editor newPrefsEditor = prefs.edit();
            newPrefsEditor.putString(USER_KEY, user).apply();
            newPrefsEditor.putString(PASSWORD_KEY, password).apply();

            if (user != null) {
                String userTokenKey = user + "_device_aut";
                String tokenDevice = oldPrefs.getString(userTokenKey, null);
                if (tokenDevice != null) {
                    newPrefsEditor.putString(userTokenKey, tokenDevice).apply();
                    oldPrefsEditor.remove(userTokenKey).apply();
                }
            }
                // User and password are removed from the old file only after they have been
                // copied.
                oldPrefsEditor.remove(PASSWORD_KEY).apply();
                oldPrefsEditor.remove(USER_KEY).apply();
        }
    }

    public static void deleteTokenDevice() {
        // With no stored user, string concatenation gives the key "null_device_aut".
        String user = prefs.getString(USER_KEY, null);
        String userTokenKey = user + "_device_aut";
        prefs.edit().remove(userTokenKey).apply();
    }

    public static void deleteTokenDevice(String user) {
        String userTokenKey = user + "_device_aut";
        prefs.edit().remove(userTokenKey).apply();
    }

    public static String getTokenDevice(String user) {
        String userTokenKey = user + "_device_aut";
        // Returns an empty string when no token is stored.
        return prefs.getString(userTokenKey, "");
    }


    public static String getTokenDevice() {
        String user = prefs.getString(USER_KEY, null);
        String userTokenKey = user + "_device_aut";
        return prefs.getString(userTokenKey, "");
    }

    public static void saveTokenDevice(String user, String tokenDevice) {
        String userTokenKey = user + "_device_aut";
        prefs.edit().putString(userTokenKey, tokenDevice).apply();
    }

    /**
     * Always returns two slots. Both are null when no user is stored, and the password slot is
     * null when only the user is stored.
     */
    public static String[] loadPreferences() {
        String[] prefUserPassword = new String[2];
        String user = prefs.getString(USER_KEY, null);
        String password = prefs.getString(PASSWORD_KEY, null);
        if (user != null && password != null) {
            prefUserPassword[0] = user;
            prefUserPassword[1] = password;
        } else if (user != null) {
            prefUserPassword[0] = user;
            prefUserPassword[1] = null;
        }
        return prefUserPassword;
    }

    public static void savePreferences(String user, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        // Both puts share one editor, so the second apply commits both values.
        editor.putString(USER_KEY, user).apply();
        editor.putString(PASSWORD_KEY, password).apply();
    }

    public static void savePassword(String password) {
        prefs.edit().putString(PASSWORD_KEY, password).apply();
    }

    public static String getPasswordXifrat() {
        return prefs.getString(PASSWORD_KEY, null);
    }

    public static void deletePreferences() {
        // Removes only the password; the user and device tokens stay.
        prefs.edit().remove(PASSWORD_KEY).apply();
    }
}
