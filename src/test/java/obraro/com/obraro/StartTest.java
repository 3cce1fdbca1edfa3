/*
 * Checks the first run with nothing stored. The splash screen must start LoginActivity, and
 * tapping the existing-user button there must show the user, password and login fields.
 */
package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import obraro.com.obraro.Obraro.LoginActivity;
import obraro.com.obraro.Obraro.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutStoredCredentialsTheSplashLeadsToLogin() {
        AppDriver.startFirebase();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = AppDriver.nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The intent the splash started is passed on, so LoginActivity is built with the extras it
        // would get when reached from the splash.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        login.findViewById(R.id.btnYaTengoUsuario).performClick();
        AppDriver.idle();
        assertTrue(login.findViewById(R.id.txtUser).isShown());
        assertTrue(login.findViewById(R.id.txtPassword).isShown());
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
    }
}
