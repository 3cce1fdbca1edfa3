/*
 * Robolectric tests of a company account's vehicle screens, reached from the account sheet:
 * adding, editing and deleting a vehicle, the checks run on save, recreating the menu, opening the
 * list with the server stopped, and a save whose result arrives after the user has left. Each test
 * registers and logs in a new user and then drives the screens through the AppDriver helpers. The
 * tests check the vehicles the server holds as well as what the list shows.
 */
package obraro.com.obraro;

import static obraro.com.obraro.AppDriver.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.Obraro.DatosVehiculo;
import obraro.com.obraro.Obraro.MisDatos;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Vehicle;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A company's vehicles from the account sheet, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VehiculosTest {

    /**
     * Set up once for the whole class, not once per test, so every test talks to the same running
     * server; the test that stops it must start it again.
     */
    @ClassRule
    public static final ExternalResource server = StubServer.running();

    /** Opens a vehicle screen from the list (its row, or "Añadir" when row is null). */
    private static View openVehicle(PMenu menu, View list, String row) {
        (row == null ? list.findViewById(R.id.image_anadir) : withText(list, row)).performClick();
        // Checking isResumed as well as the type makes sure the fragment has built its view, so
        // getView below does not return null.
        waitUntil(() -> topScreen(menu) instanceof DatosVehiculo && topScreen(menu).isResumed());
        return topScreen(menu).getView();
    }

    /**
     * The cast of getObjectResponse to a list of Vehicle is unchecked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    private static List<Vehicle> onServer() {
        return (List<Vehicle>) UserController.getVehiclesList().getObjectResponse();
    }

    @Test
    public void vehiclesAreAddedEditedAndDeletedOnTheServer() {
        // A fresh user for each test, so the server's vehicle list starts empty and get(0) below
        // is the one vehicle added.
        PMenu menu = startLoggedIn(registerUser("clave1234", true), "clave1234");
        View list = openFromAccountSheet(menu, R.id.misVehiculosMenuButton, MisDatos.class).getView();
        assertNotNull(withText(list, "Mis vehículos"));

        View vehicle = openVehicle(menu, list, null);
        input(vehicle, "Nombre del conductor").setText("Juan");
        input(vehicle, "Teléfono móvil").setText("600111222");
        input(vehicle, "Correo electrónico").setText("juan@example.com");
        input(vehicle, "Matrícula").setText("1234ABC");
        input(vehicle, "Tarjeta de gasóleo").setText("7001");
        withText(vehicle, "GUARDAR").performClick();
        // The wait needs both the list back on top and the new plate in it; list is the view
        // captured before the vehicle screen opened, so that same view must be refreshed on
        // return.
        waitUntil(() -> topScreen(menu) instanceof MisDatos && withText(list, "1234ABC") != null);
        assertNotNull(withText(list, "Juan"));
        assertEquals("7001", onServer().get(0).gasoleoCard);

        View edit = openVehicle(menu, list, "1234ABC");
        // The edit screen must come filled from the saved vehicle, not empty.
        assertEquals("juan@example.com", value(edit, "Correo electrónico"));
        input(edit, "Nombre del conductor").setText("Juana");
        withText(edit, "GUARDAR").performClick();
        waitUntil(() -> topScreen(menu) instanceof MisDatos && withText(list, "Juana") != null);
        assertEquals("Juana", onServer().get(0).name);

        // Opens the saved vehicle again and deletes it; the list must drop the plate and the
        // server must hold no vehicle.
        withText(openVehicle(menu, list, "1234ABC"), "ELIMINAR").performClick();
        waitUntil(() -> topScreen(menu) instanceof MisDatos && withText(list, "1234ABC") == null);
        assertTrue(onServer().isEmpty());
    }

    @Test
    public void vehicleChecks() {
        PMenu menu = startLoggedIn(registerUser("clave1234", true), "clave1234");
        View list = openFromAccountSheet(menu, R.id.misVehiculosMenuButton, MisDatos.class).getView();
        View vehicle = openVehicle(menu, list, null);
        View save = withText(vehicle, "GUARDAR");

        // Saving an empty form: the checks run in field order and each click reports only the
        // first that fails (name, then mobile, then the e-mail format).
        save.performClick();
        assertEquals("El campo Nombre del conductor es obligatorio", lastAlertMessage());
        input(vehicle, "Nombre del conductor").setText("Juan");
        save.performClick();
        assertEquals("El campo Teléfono móvil es obligatorio", lastAlertMessage());
        input(vehicle, "Teléfono móvil").setText("600111222");
        input(vehicle, "Correo electrónico").setText("juan@example");
        save.performClick();
        assertEquals("El correo electrónico no es válido", lastAlertMessage());
        // A failed check keeps the user on the vehicle screen.
        assertTrue(topScreen(menu) instanceof DatosVehiculo);

        // spaces are taken out of the e-mail
        input(vehicle, "Correo electrónico").setText("juan @example.com");
        input(vehicle, "Matrícula").setText("1234ABC");
        save.performClick();
        waitUntil(() -> topScreen(menu) instanceof MisDatos && withText(list, "1234ABC") != null);
        // The e-mail reaches the server with the space taken out.
        assertEquals("juan@example.com", onServer().get(0).mail);

        // an empty plate keeps the one the vehicle had
        View edit = openVehicle(menu, list, "1234ABC");
        input(edit, "Matrícula").setText("");
        withText(edit, "GUARDAR").performClick();
        // Only the return to the list is awaited, because the plate shown in the list stays the
        // same.
        waitUntil(() -> topScreen(menu) instanceof MisDatos);
        assertEquals("1234ABC", onServer().get(0).plate);
    }

    @Test
    public void aRecreatedMenuStartsAfreshAtTheMenu() {
        PMenu menu = startLoggedIn(registerUser("clave1234", true), "clave1234");
        openVehicle(menu, openFromAccountSheet(menu, R.id.misVehiculosMenuButton, MisDatos.class).getView(), null);

        // the vehicle screen (and any other screen or dialog) is built by its factory: the system cannot restore it
        menuController.recreate();
        // Lets the recreation finish before the new activity is read; menu still refers to the
        // destroyed one.
        idle();
        PMenu again = menuController.get();
        // After recreation no screen is on top of the menu.
        assertNull(topScreen(again));
        View list = openFromAccountSheet(again, R.id.misVehiculosMenuButton, MisDatos.class).getView();
        assertNotNull(withText(openVehicle(again, list, null), "Nombre del conductor"));
    }

    @Test
    public void theVehiclesOpenWithTheListHeldWhenTheServerDoesNotAnswer() throws Exception {
        PMenu menu = startLoggedIn(registerUser("clave1234", true), "clave1234");
        // Stopped after login, so the list has to open from the vehicles already held.
        StubServer.stop();
        try {
            assertNotNull(withText(openFromAccountSheet(menu, R.id.misVehiculosMenuButton, MisDatos.class).getView(), "Mis vehículos"));
        } finally {
            // Restarted in finally so that a failed assertion does not leave later tests without
            // the server.
            StubServer.start();
        }
    }

    @Test
    public void aVehicleRequestThatFailsAfterTheUserLeftShowsNothing() {
        PMenu menu = startLoggedIn(registerUser("clave1234", true), "clave1234");
        View vehicle = openVehicle(menu, openFromAccountSheet(menu, R.id.misVehiculosMenuButton, MisDatos.class).getView(), null);
        // Kept so the test can check later that this fragment was removed.
        Fragment screen = topScreen(menu);
        input(vehicle, "Nombre del conductor").setText("Juan");
        input(vehicle, "Teléfono móvil").setText("600111222");
        input(vehicle, "Correo electrónico").setText("juan@example.com");

        // saved offline, and the result comes once the user is back on the list
        List<Runnable> running = holdBackgroundWork();
        goOffline();
        // The save starts while background work is held, so its result cannot arrive yet.
        withText(vehicle, "GUARDAR").performClick();
        back(menu);
        // Waits until the vehicle screen is detached before the held work runs.
        waitUntil(() -> !screen.isAdded());
        // Runs the held work only now, so the failed request completes after the screen is gone.
        running.forEach(Runnable::run);
        idle();
        // The list stays on top: nothing opens over it when the late result comes.
        assertTrue(topScreen(menu) instanceof MisDatos);
    }
}
