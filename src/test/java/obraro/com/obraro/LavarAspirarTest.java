/*
 * Robolectric tests of the wash and vacuum payment flow against a stub server with an approving
 * card gateway; one test swaps in CardDeclinedGateway. washAt opens the wash screen from the menu,
 * checks its notice alert and picks a station. The screen draws bay buttons in tabla_valores and,
 * once a bay is picked, amount buttons; buttons and labels read these back as visible buttons and
 * their texts. Payment goes through ConfirmarPago and AppDriver.confirmPayment to PagoFinalizado,
 * and the saved ticket is read back through UserController. Other tests cover checks before
 * paying, a declined charge and leaving while the bays load.
 */
package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.Obraro.ConfirmarPago;
import obraro.com.obraro.Obraro.LavarAspirar;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.PagoFinalizado;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Car wash and vacuum (LavarAspirar, ConfirmarPago, PagoFinalizado) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LavarAspirarTest {

    /**
     * Charges approve by default; a test that swaps the gateway restores this one in its finally
     * block.
     */
    @ClassRule
    public static final ExternalResource server = StubServer.running(ApprovingGateway.class);

    @Test
    public void washPaidFromTheMenu() throws Exception {
        String email = AppDriver.registerUser("clave1234", false);
        AppDriver.addCard(email, "clave1234", "4111111111111111");
        PMenu menu = AppDriver.startLoggedIn(email, "clave1234");
        LavarAspirar wash = washAt(menu, 12);
        TableLayout table = wash.getView().findViewById(R.id.tabla_valores);
        // Station 12 has two bays; the labels are read only once the asynchronous load has drawn
        // them.
        AppDriver.waitUntil(() -> labels(table).equals(Arrays.asList("1", "2")));

        // Picking bay 1 replaces the bays with amount buttons, and the second amount, 5 €, is
        // picked next.
        buttons(table).get(0).performClick();
        assertEquals(Arrays.asList("3€", "5€", "8€", "10€"), labels(table));
        buttons(table).get(1).performClick();
        // the station's wash promotion, 2 € off from 5 €
        assertEquals("2 € menos en el lavado", ((TextView) wash.getView().findViewById(R.id.promocionDescription1)).getText().toString());
        // Selects the 2 € discount, so the total is 5 € - 2 € = 3 €.
        wash.getView().findViewById(R.id.promotionLeft).performClick();
        wash.getView().findViewById(R.id.realizar_pago).findViewById(R.id.button).performClick();

        // Every visible text of the confirmation is compared in order: station, service, bay,
        // promotion, amount, total and both buttons.
        Fragment confirm = AppDriver.shown(menu, ConfirmarPago.class, true);
        assertEquals("Confirmar pago\nGasolinera\nEstación Castellana\nServicio\nLavado\nPista\n1\nPromoción\n2.00 €\n"
                + "Importe\n5.00 €\nTotal a pagar\n3.00 €\nCANCELAR\nCONFIRMAR\n", AppDriver.visibleTexts(confirm.getView()));
        // paid with the app in the background: back in it, the wash is confirmed
        List<Runnable> held = AppDriver.holdBackgroundWork();
        // The payment's background work is released only with the app away, and PagoFinalizado
        // must still appear on return.
        AppDriver.confirmPayment(menu, "clave1234");
        AppDriver.inBackgroundWhile(held);
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof PagoFinalizado);
        assertTrue(AppDriver.visibleTexts(AppDriver.topScreen(menu).getView()).contains("Ya puedes usar el servicio de lavado"));

        AppDriver.topScreen(menu).getView().findViewById(R.id.finalizarButton).performClick();
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) == null);
        // The first ticket returned is the wash, charged 3 € after the discount.
        Refueling ticket = ((List<Refueling>) UserController.getHistorialTickets(true, 0, 30).getObjectResponse()).get(0);
        assertTrue(ticket.combustible.equals(Vehicle.FuelType.Lavado));
        assertEquals(3f, ticket.importe_cobrado, 0.001);
    }

    @Test
    public void freeVacuumThroughItsPromotion() {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        // The free-vacuum promotion opens the vacuum screen with no station chosen yet.
        PromocionesTest.tap(PromocionesTest.promotionList(menu), "Primer aspirado gratis");
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof LavarAspirar);
        assertEquals("Aspirar", ((TextView) menu.findViewById(R.id.ActionBarText)).getText().toString());
        LavarAspirar vacuum = (LavarAspirar) AppDriver.topScreen(menu);
        vacuum.getView().findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        AppDriver.pickStation(menu, 12);
        TableLayout table = vacuum.getView().findViewById(R.id.tabla_valores);
        AppDriver.waitUntil(() -> labels(table).equals(Arrays.asList("1", "2")));
        // Bay 2 offers 1, 2 and 3 €; picking 1 € matches the 1 € promotion, so the total is 0 €
        // even without a card.
        buttons(table).get(1).performClick();
        assertEquals(Arrays.asList("1€", "2€", "3€"), labels(table));
        buttons(table).get(0).performClick();
        // the promotion comes selected; the user has no card and pays nothing
        vacuum.getView().findViewById(R.id.realizar_pago).findViewById(R.id.button).performClick();

        Fragment confirm = AppDriver.shown(menu, ConfirmarPago.class, true);
        assertTrue(AppDriver.visibleTexts(confirm.getView()).contains("Aspirado\nPista\n2\nPromoción\n1.00 €\nImporte\n1.00 €\nTotal a pagar\n0.00 €\n"));
        AppDriver.confirmPayment(menu, "clave1234");
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof PagoFinalizado);
        assertTrue(AppDriver.visibleTexts(AppDriver.topScreen(menu).getView()).contains("servicio de aspirado"));
    }

    @Test
    public void baysAmountsPromotionAndCardAreCheckedBeforePaying() {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        LavarAspirar wash = washAt(menu, 15);
        // Station 15 has no wash bays, so an alert shows and the table stays empty.
        assertEquals(menu.getString(R.string.estacionSinPistas), AppDriver.lastAlertMessage());
        TableLayout table = wash.getView().findViewById(R.id.tabla_valores);
        assertEquals(0, table.getChildCount());

        // a bay whose relay is not "0" is busy
        wash.getView().findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        AppDriver.pickStation(menu, 21);
        // Station 21 has three bays, with the middle one busy and disabled; bay 3 is picked.
        AppDriver.waitUntil(() -> labels(table).size() == 3);
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(buttons(table).get(0).isEnabled(), buttons(table).get(1).isEnabled(), buttons(table).get(2).isEnabled()));
        buttons(table).get(2).performClick();

        View pay = wash.getView().findViewById(R.id.realizar_pago).findViewById(R.id.button);
        // The first amount is below the promotion's 5 € minimum. The second amount meets it, but
        // the promotion is valid only at another station. Deselecting the promotion leaves the
        // missing card as the only error.
        buttons(table).get(0).performClick();
        wash.getView().findViewById(R.id.promotionLeft).performClick();
        pay.performClick();
        assertEquals("El importe mínimo para esta promoción es 5 €.", AppDriver.lastAlertMessage());
        buttons(table).get(1).performClick();
        pay.performClick();
        assertEquals("La promoción solo es válida en la estación Estación Castellana.", AppDriver.lastAlertMessage());
        wash.getView().findViewById(R.id.promotionLeft).performClick();
        pay.performClick();
        assertEquals(menu.getString(R.string.errorTarjetaAsignada), AppDriver.lastAlertMessage());
        // None of these errors leads to the confirmation screen.
        AppDriver.idle();
        assertNull(AppDriver.shown(menu, ConfirmarPago.class, false));
    }

    @Test
    public void aDeclinedChargeLeavesTheUserOnTheWashScreen() throws Exception {
        // Restarts the server with a gateway that declines every charge; finally brings back the
        // approving one.
        StubServer.start(CardDeclinedGateway.class);
        try {
            String email = AppDriver.registerUser("clave1234", false);
            AppDriver.addCard(email, "clave1234", "4111111111111111");
            PMenu menu = AppDriver.startLoggedIn(email, "clave1234");
            LavarAspirar wash = washAt(menu, 12);
            TableLayout table = wash.getView().findViewById(R.id.tabla_valores);
            AppDriver.waitUntil(() -> labels(table).size() == 2);
            // The first tap picks bay 1 and the second picks the first amount.
            buttons(table).get(0).performClick();
            buttons(table).get(0).performClick();
            wash.getView().findViewById(R.id.realizar_pago).findViewById(R.id.button).performClick();
            AppDriver.confirmPayment(menu, "clave1234");
            // The declined charge shows the card-refused alert, and the wash screen stays on top.
            AppDriver.waitUntil(() -> menu.getString(R.string.errorPagoTarjetaDenegada).equals(AppDriver.lastAlertMessage()));
            assertEquals(wash, AppDriver.topScreen(menu));
        } finally {
            StubServer.start(ApprovingGateway.class);
        }
    }

    @Test
    public void leavingWhileTheBaysLoadClosesTheProgressDialog() {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        // In this menu, the menu_contacto button opens the wash screen.
        menu.findViewById(R.id.menu_contacto).performClick();
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof LavarAspirar);
        AppDriver.topScreen(menu).getView().findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        // Held work keeps the bay request from finishing, so the progress dialog is still showing
        // when the user goes back.
        List<Runnable> held = AppDriver.holdBackgroundWork();
        AppDriver.pickStation(menu, 12);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        AppDriver.back(menu);
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) == null);
        // The late result runs after the screen is gone and must still close the dialog.
        held.forEach(Runnable::run);
        AppDriver.idle();
        assertFalse(progress.isShowing());
    }

    /** The wash tile, its notice, then the station picked in the picker. */
    private static LavarAspirar washAt(PMenu menu, int station) {
        menu.findViewById(R.id.menu_contacto).performClick();
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof LavarAspirar);
        // The wash notice alert shows each time the screen opens, before any station is picked.
        assertEquals(menu.getString(R.string.alertLavadoBody), AppDriver.lastAlertMessage());
        LavarAspirar wash = (LavarAspirar) AppDriver.topScreen(menu);
        wash.getView().findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        AppDriver.pickStation(menu, station);
        return wash;
    }

    /** The bay or amount buttons drawn in the table. */
    private static List<Button> buttons(TableLayout table) {
        // Table rows hold cells with nested buttons; hidden buttons are skipped, so only tappable
        // ones are returned, in row-then-column order.
        List<Button> buttons = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++)
            for (int c = 0; c < ((TableRow) table.getChildAt(r)).getChildCount(); c++) {
                Button b = ((ViewGroup) ((TableRow) table.getChildAt(r)).getChildAt(c)).findViewById(R.id.button);
                if (b.getVisibility() == View.VISIBLE)
                    buttons.add(b);
            }
        return buttons;
    }

    /**
     * Texts come back in the same order as buttons returns them, ready for comparison with the
     * expected lists.
     */
    private static List<String> labels(TableLayout table) {
        List<String> labels = new ArrayList<>();
        for (Button b : buttons(table))
            labels.add(b.getText().toString());
        return labels;
    }
}
