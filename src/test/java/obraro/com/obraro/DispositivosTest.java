/*
 * Robolectric tests of the device-management screen, reached from My data on the account sheet and
 * run against a stub server. openDevices opens the screen and waits for its container to become
 * visible, which marks a finished load. options opens a device's options dialog, and renameDialog
 * opens the rename prompt from it. The tests chain these helpers, then check list rows and alert
 * messages for listing, renaming and deleting another device, for offline renames, and for loads
 * that end while the app is in the background.
 */
package obraro.com.obraro;

import static obraro.com.obraro.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.function.Supplier;

import obraro.com.obraro.Obraro.GestionarDispositivos;
import obraro.com.obraro.Obraro.MisDatos;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.SecurePrefs;
import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.ServiceTools.ServiceTools;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My data → manage devices, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DispositivosTest {

    @ClassRule
    public static final ExternalResource server = StubServer.running();

    private static View openDevices(PMenu menu) {
        // The GESTIONAR DISPOSITIVOS button is found by its visible text inside the My data
        // screen.
        withText(openFromAccountSheet(menu, R.id.misDatos, MisDatos.class).getView(), "GESTIONAR DISPOSITIVOS").performClick();
        // The list loads in the background, and the container only turns visible once that load
        // ends, so rows are read after this wait.
        waitUntil(() -> topScreen(menu) instanceof GestionarDispositivos && loaded(topScreen(menu).getView()));
        return topScreen(menu).getView();
    }

    private static boolean loaded(View screen) {
        return screen.findViewById(R.id.container).getVisibility() == View.VISIBLE;
    }

    private static Dialog options(View device) {
        // The current-device header and each list row have their own options button nested in
        // opcionesDispositivoActual; the dialog it opens is taken as the latest shown.
        device.findViewById(R.id.opcionesDispositivoActual).findViewById(R.id.button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static AlertDialog renameDialog(Dialog options) {
        options.findViewById(R.id.modifyName).performClick();
        // Waits until the latest alert holds nameInput, so an earlier alert dialog is not returned
        // in its place.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.nameInput) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void devicesAreListedRenamedAndDeleted() {
        String email = registerUser("clave1234", false);
        PMenu menu = startLoggedIn(email, "clave1234");
        // the same user on another phone: a new device, waiting for its e-mail
        String thisDevice = SecurePrefs.getTokenDevice(email);
        // Removing the saved token makes the next validation act as a new phone, expected to
        // return 9998. The original token is then saved back, so the logged-in session keeps its
        // own device.
        SecurePrefs.deleteTokenDevice(email);
        assertEquals(9998, ServiceTools.validateTokenDevice(email, Utils.md5("clave1234")));
        SecurePrefs.saveTokenDevice(email, thisDevice);

        View screen = openDevices(menu);
        ListView others = screen.findViewById(R.id.lstDispositivos);
        // The Supplier renders row 0 from the adapter on each call, so every check sees data from
        // the latest reload rather than a stale view.
        Supplier<View> other = () -> others.getAdapter().getView(0, null, others);
        // The phone in use shows in the header fields; the other phone is the only list row.
        assertEquals("Sin nombre", text(screen, R.id.nombreDispositvoActual));
        assertTrue(text(screen, R.id.versionDispositivoActual).startsWith("Android"));
        assertEquals(1, others.getAdapter().getCount());
        assertEquals("Pendiente de confirmar por correo", text(other.get(), R.id.activoDispositivoActual));
        // Delete is hidden in the current device's options, so only other devices can be removed.
        assertEquals(View.GONE, options(screen).findViewById(R.id.deleteDevice).getVisibility());

        AlertDialog rename = renameDialog(options(other.get()));
        ((EditText) rename.findViewById(R.id.nameInput)).setText("   ");
        // A name of only spaces is refused with an alert before any request; the padded " Tablet "
        // below is expected to show trimmed.
        rename.findViewById(R.id.modificar).findViewById(R.id.button).performClick();
        assertEquals("El nombre no puede estar vacío", lastAlertMessage());
        ((EditText) rename.findViewById(R.id.nameInput)).setText(" Tablet ");
        rename.findViewById(R.id.modificar).findViewById(R.id.button).performClick();
        waitUntil(() -> loaded(screen) && text(other.get(), R.id.nombreDispositvoActual).equals("Tablet"));

        options(other.get()).findViewById(R.id.deleteDevice).performClick();
        assertEquals("El dispositivo dejará de tener acceso a tu cuenta. ¿Quieres eliminarlo?", lastAlertMessage());
        // Deletion needs the alert's positive button; afterwards the empty-state view shows and
        // the adapter has no rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> loaded(screen) && screen.findViewById(R.id.noHayDispositivos).getVisibility() == View.VISIBLE);
        assertEquals(0, others.getAdapter().getCount());
    }

    @Test
    public void renamingOfflineReportsItAndKeepsTheList() {
        PMenu menu = startLoggedIn(registerUser("clave1234", false), "clave1234");
        View screen = openDevices(menu);
        AlertDialog rename = renameDialog(options(screen));
        ((EditText) rename.findViewById(R.id.nameInput)).setText("Móvil");

        // Going offline before the tap makes the rename request fail, so the list stays loaded and
        // the header keeps its old name.
        goOffline();
        rename.findViewById(R.id.modificar).findViewById(R.id.button).performClick();
        waitUntil(() -> lastAlertMessage().startsWith("No hay conexión a internet"));
        assertTrue(loaded(screen));
        assertEquals("Sin nombre", text(screen, R.id.nombreDispositvoActual));
    }

    @Test
    public void theListShowsAfterALoadEndedInTheBackgroundOrAFailedReload() {
        PMenu menu = startLoggedIn(registerUser("clave1234", false), "clave1234");
        // the user leaves the app while the list loads: it is loaded again on return
        View data = openFromAccountSheet(menu, R.id.misDatos, MisDatos.class).getView();
        // Held background work is released only by inBackgroundWhile, so the list's load ends
        // while the app is away from the foreground.
        List<Runnable> held = holdBackgroundWork();
        withText(data, "GESTIONAR DISPOSITIVOS").performClick();
        idle();
        inBackgroundWhile(held);
        waitUntil(() -> topScreen(menu) instanceof GestionarDispositivos && loaded(topScreen(menu).getView()));
        View screen = topScreen(menu).getView();

        // the rename is sent, the reload after it finds no connection: the list stays on screen
        AlertDialog rename = renameDialog(options(screen));
        ((EditText) rename.findViewById(R.id.nameInput)).setText("Móvil");
        rename.findViewById(R.id.modificar).findViewById(R.id.button).performClick();
        // goOffline runs after the click, so the rename request is already sent and only the
        // reload that follows finds no connection.
        goOffline();
        // String.valueOf turns a null message into "null" while no alert has shown, where calling
        // startsWith directly would throw.
        waitUntil(() -> String.valueOf(lastAlertMessage()).startsWith("No hay conexión a internet"));
        assertTrue(loaded(screen));
    }
}
