package obraro.com.obraro.Obraro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/**
 * Static helpers that build a notification channel or builder from the given id, name and
 * importance.
 */
public final class PMenu$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static void m() {
    }

    public static void m$1() {
    }
}
