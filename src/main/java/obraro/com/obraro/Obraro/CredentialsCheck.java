/*
 * Reads and writes two flags, huellaSelected and popuprated, in the activity's private OBRARO
 * preferences. Writes go through apply(), so later reads see them at once while the disk write
 * happens in the background.
 */
package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over the private "OBRARO" preferences. Flags are stored as the strings "1" and
 * "0".
 */
public class CredentialsCheck {

    public static void saveIdentificacionHuella(Activity activity,boolean value){
        SharedPreferences prefs = activity.getSharedPreferences(
                "OBRARO", Context.MODE_PRIVATE);
        prefs.edit().putString("huellaSelected", value ? "1" : "0").apply();
    }

    public static String getIdentificacionHuella(Activity activity){

        SharedPreferences prefs = activity.getSharedPreferences(
                "OBRARO", Context.MODE_PRIVATE);

        // Returns null when the flag was never saved, otherwise "1" or "0".
        String huellaSelect = prefs.getString("huellaSelected", null);

        return huellaSelect;
    }

    public static void savePopUpShowed(Activity activity){
            SharedPreferences prefs = activity.getSharedPreferences(
                    "OBRARO", Context.MODE_PRIVATE);
            // Only ever sets "1"; nothing here clears it.
            prefs.edit().putString("popuprated", "1").apply();
    }

    public static boolean popUpRatedAlreadyShowed(Activity activity){

            SharedPreferences prefs = activity.getSharedPreferences(
                    "OBRARO", Context.MODE_PRIVATE);

            // The empty default makes a missing key read as false instead of null.
            String popuprated = prefs.getString("popuprated", "");

            return popuprated.equalsIgnoreCase("1");

    }

}
