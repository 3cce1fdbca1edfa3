/*
 * Checks that the app reports a screen name to Firebase Analytics for each screen it opens,
 * together with the activity that shows it. The Pantallas shadow intercepts setCurrentScreen,
 * records "name@ActivitySimpleName" in a static list, and then lets the real method run. The
 * single test visits the menu's entries in turn. After each visit, informadas compares the record
 * with the expected names and clears it, so each section sees only its own reports. alMenu then
 * pops back to the menu, so the next click starts from the root.
 */
package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import obraro.com.obraro.Obraro.Contacto;
import obraro.com.obraro.Obraro.Historial;
import obraro.com.obraro.Obraro.HistorialCompletarRefueling;
import obraro.com.obraro.Obraro.LoginActivity;
import obraro.com.obraro.Obraro.MisDatos;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.PagoFinalizado;
import obraro.com.obraro.model.Refueling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Every screen reports itself to Firebase Analytics (ObraroAplication.trackScreen) with the activity that shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnaliticaTest.Pantallas.class)
public class AnaliticaTest {

    /** Notes each screen report, then hands it on to the real FirebaseAnalytics. */
    @Implements(FirebaseAnalytics.class)
    public static class Pantallas {
        /**
         * Static so that the test can read it without holding the shadow instance; it is cleared
         * at the start and after each check.
         */
        static final List<String> informes = new ArrayList<>();
        @RealObject
        private FirebaseAnalytics real;

        @Implementation
        protected void setCurrentScreen(Activity activity, String pantalla, String clase) {
            // A null activity is recorded as "name@null" instead of throwing, so such a report
            // still shows up as a mismatch in the assertion.
            informes.add(pantalla + "@" + (activity == null ? null : activity.getClass().getSimpleName()));
            // The @Direct reflector calls the real FirebaseAnalytics method; calling
            // setCurrentScreen plainly would come back into this shadow and recurse.
            reflector(Analytics.class, real).setCurrentScreen(activity, pantalla, clase);
        }

        @ForType(FirebaseAnalytics.class)
        interface Analytics {
            @Direct
            void setCurrentScreen(Activity activity, String pantalla, String clase);
        }
    }

    /**
     * Started once for the class; registering the user and logging in need it running.
     */
    @ClassRule
    public static final ExternalResource server = StubServer.running();

    private static PMenu menu;

    private static void pulsa(View vista) {
        vista.performClick();
        AppDriver.idle();
    }

    /**
     * Pops one screen per loop and runs the looper after each pop, until the stack is empty; after
     * Historial and CompletarTicket, for example, it loops twice.
     */
    private static void alMenu() {
        while (!menu.getMainFragments().isEmpty()) {
            menu.DesencuarFragment(false);
            AppDriver.idle();
        }
    }

    /** The screens reported since the last call, each shown by the menu. */
    private static void informadas(String... pantallas) {
        // Every screen in these sections lives inside the menu activity, so "Menu" is expected as
        // "Menu@PMenu".
        List<String> esperadas = new ArrayList<>();
        for (String p : pantallas)
            esperadas.add(p + "@PMenu");
        // The record is compared as an ordered list, so both the order and the count matter: a
        // screen that reports twice fails.
        assertEquals(esperadas, new ArrayList<>(Pantallas.informes));
        Pantallas.informes.clear();
    }

    @Test
    public void cadaPantallaSeInforma() {
        Pantallas.informes.clear();
        menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", true), "clave1234");
        informadas("Menu");

        // Tapping the station field's input on the refuelling screen opens the station list, which
        // makes the second report.
        pulsa(menu.findViewById(R.id.menu_repostar));
        pulsa(AppDriver.topScreen(menu).getView().findViewById(R.id.gasolinera).findViewById(R.id.input));
        informadas("Repostar", "Gasolineras");
        alMenu();

        pulsa(menu.findViewById(R.id.menu_historial));
        // a pending ticket opens its completion screen (the ticket comes from a payment: other tests)
        menu.TransaccioFragment(HistorialCompletarRefueling.newInstance(new Refueling(), (Historial) AppDriver.topScreen(menu)));
        AppDriver.idle();
        informadas("Historial", "CompletarTicket");
        alMenu();

        pulsa(menu.findViewById(R.id.menu_promociones));
        // The promotions entries load in the background, so the test waits for the "Todas las
        // promociones" entry before clicking it; that click makes the second "Promociones" report.
        AppDriver.waitUntil(() -> AppDriver.withText(menu.findViewById(R.id.container), "Todas las promociones") != null);
        pulsa(AppDriver.withText(menu.findViewById(R.id.container), "Todas las promociones"));
        informadas("Promociones", "Promociones");
        alMenu();

        pulsa(menu.findViewById(R.id.menu_contacto));
        // the wash's payment ends on PagoFinalizado (the payment itself: other tests)
        menu.TransaccioFragment(PagoFinalizado.newInstance(true));
        AppDriver.idle();
        // The menu_contacto entry is expected to report "Lavar/Aspirar", and the payment-finished
        // screen then reports its own name.
        informadas("Lavar/Aspirar", "PagoFinalizado");
        alMenu();

        pulsa(menu.findViewById(R.id.menu_repostaje_profesional));
        pulsa(AppDriver.topScreen(menu).getView().findViewById(R.id.btn_extracto));
        // Extracto is popped first, so RecargarSaldo opens from the professional refuelling
        // screen, yet all three reports stay in the record in order.
        menu.DesencuarFragment(false);
        AppDriver.idle();
        pulsa(AppDriver.topScreen(menu).getView().findViewById(R.id.btn_recarga_saldo));
        informadas("RepostajeProfesional", "Extracto", "RecargarSaldo");
        alMenu();

        AppDriver.openFromAccountSheet(menu, R.id.atencionClienteButton, Contacto.class);
        informadas("Contacto");
        alMenu();

        AppDriver.openFromAccountSheet(menu, R.id.misDatos, MisDatos.class);
        pulsa(AppDriver.topScreen(menu).getView().findViewById(R.id.button_left));
        menu.DesencuarFragment(false);
        AppDriver.idle();
        pulsa(AppDriver.withText(menu.findViewById(R.id.container), menu.getString(R.string.gestionarDispositivo)));
        informadas("MisDatos", "ModificarPassword", "GestionarDispositivos");
        alMenu();

        // The vehicles entry and the cards entry both open MisDatos, which reports "MisDatos" each
        // time; its add image then opens the matching form.
        AppDriver.openFromAccountSheet(menu, R.id.misVehiculosMenuButton, MisDatos.class);
        pulsa(AppDriver.topScreen(menu).getView().findViewById(R.id.image_anadir));
        informadas("MisDatos", "DatosVehiculos");
        alMenu();

        AppDriver.openFromAccountSheet(menu, R.id.misTarjetas, MisDatos.class);
        pulsa(AppDriver.topScreen(menu).getView().findViewById(R.id.image_anadir));
        informadas("MisDatos", "NuevaTarjeta");

        // This LoginActivity runs outside the menu, so it is checked against the raw list and not
        // through informadas, which would expect "@PMenu".
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(Arrays.asList("Login@LoginActivity"), Pantallas.informes);
    }
}
