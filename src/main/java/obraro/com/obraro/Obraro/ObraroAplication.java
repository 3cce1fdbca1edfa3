/*
 * Runs once per process before any activity. It forces light mode and keeps the application
 * context in a static field for getAppContext. It initialises SecurePrefs and the analytics
 * instance, then swaps default fonts, logging rather than failing if that throws. trackScreen
 * needs onCreate to have set the analytics instance.
 */
package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ObraroAplication extends Application {
    private static final int monospace_idx = 3;
    private static final int sans_idx = 1;
    private static final int serif_idx = 2;
    private static final int normal_idx = 0;
    private static Context context;
    private static FirebaseAnalytics mFirebaseAnalytics;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        ObraroAplication.context = getApplicationContext();

        // Initialize the secure preferences
        SecurePrefs.init(getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        try {
            Utils.setDefaultFont(this,"SERIF", "MuseoSans_700.otf");
            Utils.setDefaultFont(this,"SANS", "MuseoSans_300.otf");
        } catch (Exception e) {
            Utils.Escriure("Aplication error: " + e.toString());
        }
    }

    public static Context getAppContext() {

        return ObraroAplication.context;
    }


    /**
     * Reports the given activity's screen under ScreenName; the null keeps the default screen
     * class.
     */
    public static void trackScreen(String ScreenName, Activity activity) {

        mFirebaseAnalytics.setCurrentScreen(activity, ScreenName, null);

    }
}
