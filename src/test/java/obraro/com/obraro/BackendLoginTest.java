package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log-in against the backend stand-in through the app's own ServiceTools and UserController. */
@RunWith(RobolectricTestRunner.class)
public class BackendLoginTest {

    @ClassRule
    public static final ExternalResource server = StubServer.running();

    @Test
    public void registeredUserLogsIn() {
        String email = AppDriver.registerUser("clave1234", false);

        assertEquals(200, UserController.validateCredentials(email, Utils.md5("clave1234")));
        assertEquals(email, SingletonObraro.getInstance().userData.email);
        assertFalse(SingletonObraro.getInstance().userData.tokenUser.isEmpty());
    }

    @Test
    public void wrongPasswordIsRefused() {
        String email = AppDriver.registerUser("clave1234", false);

        assertNotEquals(200, UserController.validateCredentials(email, Utils.md5("otraClave")));
    }
}
