package obraro.com.obraro;

import android.app.Activity;
import android.content.Intent;

import obraro.com.obraro.Obraro.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=StartApp), not a test: starts the backend stand-in,
 * launches the app from its launcher activity under Robolectric and prints each screen it reaches
 * with the texts the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        try {
            AppDriver.startFirebase();
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            show(screen);
            Intent next = AppDriver.nextStarted(screen);
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            AppDriver.idle();
            show(screen);
        } finally {
            StubServer.stop();
        }
    }

    private static void show(Activity screen) {
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.print(AppDriver.visibleTexts(screen.getWindow().getDecorView()));
    }
}
