package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Static helpers over the private "OBRARO" preferences. Flags are stored as the strings "1" and
 * "0".
 */
public class CredentialsCheck {

    public static void saveIdentificacionHuella(Activity Context,boolean value){
        SharedPreferences prefs = Context.getSharedPreferences(
                "OBRARO", Context.MODE_PRIVATE);
        prefs.edit().putString("huellaSelected", value ? "1" : "0").apply();
    }

    public static String getIdentificacionHuella(Activity Context){

        SharedPreferences prefs = Context.getSharedPreferences(
                "OBRARO", Context.MODE_PRIVATE);

        // Returns null if never saved, which keeps "unset" distinct from "0".
        String huellaSelect = prefs.getString("huellaSelected", null);

        return huellaSelect;
    }

    public static void savePopUpShowed(Activity Context){
            SharedPreferences prefs = Context.getSharedPreferences(
                    "OBRARO", Context.MODE_PRIVATE);
            prefs.edit().putString("popuprated", "1").apply();
    }

    public static boolean popUpRatedAlreadyShowed(Activity Context){

            SharedPreferences prefs = Context.getSharedPreferences(
                    "OBRARO", Context.MODE_PRIVATE);

            // A missing key reads as "", so the popup counts as not shown until savePopUpShowed
            // runs.
            String popuprated = prefs.getString("popuprated", "");

            return popuprated.equalsIgnoreCase("1");

    }

}
