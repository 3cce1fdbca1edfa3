package obraro.com.obraro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.SecurePrefs;
import obraro.com.obraro.Obraro.SplashActivity;
import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.ServiceTools.ServiceTools;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the start and the log-in rest on: the credentials of the old store and the device check of the server. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @ClassRule
    public static final ExternalResource server = StubServer.running();

    // The credentials of the old store are moved before the splash reads them, so the first start after the update logs in.
    @Test
    public void credentialsOfTheOldStoreLogInOnTheFirstStart() {
        AppDriver.startFirebase();
        String email = AppDriver.registerUser("clave1234", false);
        SharedPreferences old = RuntimeEnvironment.getApplication().getSharedPreferences("OBRARO", Context.MODE_PRIVATE);
        old.edit().putString("user", email).putString("password", Utils.md5("clave1234")).apply();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = AppDriver.nextStarted(splash);

        assertEquals(PMenu.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(new String[]{email, Utils.md5("clave1234")}, SecurePrefs.loadPreferences());
        assertFalse(old.contains("user") || old.contains("password"));
    }

    // The codes of inputlogin.php funcion=2 and the device token the phone keeps for each user.
    @Test
    public void theDeviceCheckGivesItsCodesAndKeepsTheToken() {
        String email = AppDriver.registerUser("clave1234", false);
        String hash = Utils.md5("clave1234");

        assertEquals(402, ServiceTools.validateTokenDevice("sin-arroba", hash));
        assertEquals(402, ServiceTools.validateTokenDevice(email, Utils.md5("otraClave")));

        assertEquals(200, ServiceTools.validateTokenDevice(email, hash));   // the first device is authorised
        String first = SecurePrefs.getTokenDevice(email);
        assertNotEquals("", first);
        assertEquals(200, ServiceTools.validateTokenDevice(email, hash));
        assertEquals(first, SecurePrefs.getTokenDevice(email));

        SecurePrefs.saveTokenDevice(email, "desconocido");   // -3: the server does not know it, the phone forgets it
        assertEquals(9999, ServiceTools.validateTokenDevice(email, hash));
        assertEquals("", SecurePrefs.getTokenDevice(email));

        assertEquals(9998, ServiceTools.validateTokenDevice(email, hash));   // -2: a new device, e-mail sent
        String second = SecurePrefs.getTokenDevice(email);
        assertNotEquals("", second);
        assertNotEquals(first, second);
        assertEquals(9999, ServiceTools.validateTokenDevice(email, hash));   // -1: still waiting for the e-mail
        assertEquals(second, SecurePrefs.getTokenDevice(email));
        assertEquals(403, ServiceTools.validateUserCredentials(email, hash, 1));   // its user data refused: the server's code
    }

    // An object request that the server refuses (an unknown session) gives the server's code, not the no-answer 429.
    @Test
    public void aRefusedObjectRequestGivesTheServersCode() {
        assertEquals(Integer.valueOf(401), ServiceTools.getObjectModel("gasolineras.php", "caducado", null, false).getResponseCode());
    }
}
