/*
 * Drives PMenu after an automatic log-in through its tiles, the account sheet opened from
 * ActionBarTextLeft, Back and log-out, with the StubServer class rule. The opens helper taps,
 * waits until the expected fragment is on top, checks the ActionBarText title, goes Back and waits
 * until AppDriver.topScreen returns null, which is how the tests detect the bare menu. Log-out and
 * the forced log-out are both detected through startedLogin, which reads the started intents one
 * by one and consumes each one it reads.
 */
package obraro.com.obraro;

import static obraro.com.obraro.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import obraro.com.obraro.Obraro.CategoriasPromociones;
import obraro.com.obraro.Obraro.Historial;
import obraro.com.obraro.Obraro.LavarAspirar;
import obraro.com.obraro.Obraro.LoginActivity;
import obraro.com.obraro.Obraro.MisDatos;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.Promociones;
import obraro.com.obraro.Obraro.RepostarProfesional;
import obraro.com.obraro.Obraro.Repostar;
import obraro.com.obraro.Obraro.SecurePrefs;
import obraro.com.obraro.controller.UserController;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The menu's tiles and account sheet, the title bar and Back, log-out and the forced log-out. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @ClassRule
    public static final ExternalResource server = StubServer.running();

    /** Opens a screen, checks it and its title, then goes Back to the menu. */
    static void opens(PMenu menu, Runnable tap, Class<?> screen, int title) {
        TextView bar = menu.findViewById(R.id.ActionBarText);
        // The title is read from the same TextView before and after, so it must change to the
        // screen's title and then return to menuTitle.
        tap.run();
        AppDriver.waitUntil(() -> screen.isInstance(AppDriver.topScreen(menu)));
        assertEquals(menu.getString(title), bar.getText().toString());
        AppDriver.back(menu);
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) == null);
        assertEquals(menu.getString(R.string.menuTitle), bar.getText().toString());
    }

    /** The login screen the menu started, or null (other intents, e.g. the permission requests, are skipped). */
    static Intent startedLogin(PMenu menu) {
        // Each call pops intents off Robolectric's queue until it finds a LoginActivity one, so
        // any intent it skips is gone for later reads; with none left it returns null.
        for (Intent next; (next = shadowOf(menu).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(LoginActivity.class.getName()))
                return next;
        return null;
    }

    static Dialog sheet(PMenu menu) {
        // The sheet is taken as the newest dialog after the tap, so each step opens it again and
        // taps on the dialog it just opened.
        menu.findViewById(R.id.ActionBarTextLeft).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tilesAndSheetOpenTheirScreensBackReturnsAndLogOutGoesToLogin() {
        String email = AppDriver.registerUser("clave1234", true);
        PMenu menu = AppDriver.startLoggedIn(email, "clave1234");
        AppDriver.idle();
        // the menu (and each screen added to its container) starts below the action bar
        View actionBar = (View) menu.getSupportActionBar().getCustomView().getParent();
        View first = ((ViewGroup) menu.findViewById(R.id.container)).getChildAt(0);
        int[] barAt = new int[2], firstAt = new int[2];
        actionBar.getLocationInWindow(barAt);
        first.getLocationInWindow(firstAt);
        // The first child's top must be at or below the bar's bottom; with a bar at y 0 and 56 px
        // high, a child at 40 fails with the message 40 < 56.
        assertTrue(firstAt[1] + " < " + (barAt[1] + actionBar.getHeight()), firstAt[1] >= barAt[1] + actionBar.getHeight());

        opens(menu, () -> menu.findViewById(R.id.menu_repostar).performClick(), Repostar.class, R.string.repostarMenu);
        opens(menu, () -> menu.findViewById(R.id.menu_historial).performClick(), Historial.class, R.string.historialMenu);
        opens(menu, () -> menu.findViewById(R.id.menu_contacto).performClick(), LavarAspirar.class, R.string.lavarButton);
        opens(menu, () -> menu.findViewById(R.id.menu_repostaje_profesional).performClick(), RepostarProfesional.class,
                R.string.repostarProfesionalMenu);
        opens(menu, () -> sheet(menu).findViewById(R.id.misDatos).performClick(), MisDatos.class, R.string.misDatosMenu);
        // misTarjetas and misVehiculosMenuButton lead to the same MisDatos screen and misDatosMenu
        // title as misDatos.
        opens(menu, () -> sheet(menu).findViewById(R.id.misTarjetas).performClick(), MisDatos.class, R.string.misDatosMenu);
        opens(menu, () -> sheet(menu).findViewById(R.id.misVehiculosMenuButton).performClick(), MisDatos.class, R.string.misDatosMenu);
        // (contact, terms and privacy: ContactoVisorWebTest)

        // Back returns through the screens: promotions, then its list, then back to the categories and the menu
        TextView bar = menu.findViewById(R.id.ActionBarText);
        menu.findViewById(R.id.menu_promociones).performClick();
        // The categories fragment fills its entries after it appears, so the wait also needs the
        // Todas las promociones entry before it is tapped.
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof CategoriasPromociones
                && withText(AppDriver.topScreen(menu).getView(), "Todas las promociones") != null);
        withText(AppDriver.topScreen(menu).getView(), "Todas las promociones").performClick();
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof Promociones);
        AppDriver.back(menu);
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof CategoriasPromociones);
        // One Back leaves the list and restores the categories' promocionesMenu title; a second
        // Back empties the fragment back stack.
        assertEquals(menu.getString(R.string.promocionesMenu), bar.getText().toString());
        AppDriver.back(menu);
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) == null);
        assertEquals(0, menu.getSupportFragmentManager().getBackStackEntryCount());

        // log-out: confirmed, it goes to the login screen and keeps the user
        sheet(menu).findViewById(R.id.salirButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.prompSalirTitle), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] login = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found, because startedLogin
        // consumes it.
        AppDriver.waitUntil(() -> (login[0] = startedLogin(menu)) != null);
        assertTrue(menu.isFinishing());
        assertEquals(email, SecurePrefs.loadPreferences()[0]);
        // Log-out clears the stored password at index 1 but keeps the e-mail and the device token,
        // so the rebuilt login screen shows the e-mail.
        assertNull(SecurePrefs.loadPreferences()[1]);
        assertFalse(SecurePrefs.getTokenDevice().isEmpty());   // the phone stays an authorised device of the user
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login[0]).setup().get();
        assertEquals(email, ((EditText) screen.findViewById(R.id.txtUser)).getText().toString());
    }

    @Test
    public void backAtTheMenuLeavesTheApp() {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        AppDriver.idle();
        // With no screen on top, Back finishes PMenu instead of popping a fragment.
        AppDriver.back(menu);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aDeletedDeviceIsLoggedOutByThePopUpRequest() throws Exception {
        String email = AppDriver.registerUser("clave1234", false);
        PMenu menu = AppDriver.startLoggedIn(email, "clave1234");
        AppDriver.idle();
        // the device is deleted (from another phone, or this one's device list)
        JSONArray devices = UserController.getDispositivos().getResponseMessage().getJSONArray("device_aut");
        // The id of the first device_aut entry is deleted through the server while the menu stays
        // open.
        assertTrue(UserController.eliminarDispositivo(devices.getJSONObject(0).getInt("id")));

        // back at the menu, the pop-up request gets 405: the device token goes and the login opens
        menu.findViewById(R.id.menu_historial).performClick();
        // Opening and closing historial brings the app back to the menu, where the pop-up request
        // is made.
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) != null);
        AppDriver.back(menu);
        AppDriver.waitUntil(() -> startedLogin(menu) != null);
        // After the 405 the device token reads as empty and the password is cleared, unlike a
        // normal log-out, which keeps the token.
        assertEquals("", SecurePrefs.getTokenDevice());
        assertNull(SecurePrefs.loadPreferences()[1]);
    }
}
