package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.User;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log-in against the backend stand-in through the app's own ServiceTools and UserController. */
@RunWith(RobolectricTestRunner.class)
public class BackendLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.stop();
    }

    /** Registers a new particular user the way AltaUsuario does and returns its e-mail. */
    private static String register(String password) {
        User user = new User();
        user.email = "user" + System.nanoTime() + "@example.com";
        user.password = Utils.md5(password);
        user.name = "Prueba";
        user.birthDate = "";
        user.mobile = "600000000";
        user.novedades = true;
        user.userType = User.UserType.ParticularUser;
        assertTrue(UserController.createNewUser(user).responseOK());
        return user.email;
    }

    @Test
    public void registeredUserLogsIn() {
        String email = register("clave1234");

        assertEquals(200, UserController.validateCredentials(email, Utils.md5("clave1234")));
        assertEquals(email, SingletonObraro.getInstance().userData.email);
        assertFalse(SingletonObraro.getInstance().userData.tokenUser.isEmpty());
    }

    @Test
    public void wrongPasswordIsRefused() {
        String email = register("clave1234");

        assertNotEquals(200, UserController.validateCredentials(email, Utils.md5("otraClave")));
    }
}
