/*
 * Robolectric tests of the ticket history and of completing a pending ticket, against a stub
 * server whose card gateway approves charges. Each test builds its data through UserController:
 * companyWithTickets registers a company user, adds a card, tops up the balance and gives n
 * tickets of 20 € to a new vehicle, while pay charges the card for a refuel or a wash. Both
 * helpers read the card from SingletonObraro, so they must run after registration and addCard. The
 * UI is then driven from the menu's history button through history, completion and codeShown.
 * holdBackgroundWork orders background loads relative to taps.
 */
package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import obraro.com.obraro.Obraro.Historial;
import obraro.com.obraro.Obraro.HistorialCompletarRefueling;
import obraro.com.obraro.Obraro.MostrarBarCode;
import obraro.com.obraro.Obraro.MyProgressImage;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Ticket history (Historial) and completing a pending ticket (HistorialCompletarRefueling). */
@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

    /**
     * Charges succeed for the whole class; the test that stops the server restarts it with this
     * same gateway.
     */
    @ClassRule
    public static final ExternalResource server = StubServer.running(ApprovingGateway.class);

    @Test
    public void historyFromTheMenu() throws Exception {
        // 31 pending tickets plus the 30 € refuel make 32 tickets to spend, and the wash is the
        // only spent one. A first page of 30 therefore leaves 2 for the next page.
        String email = companyWithTickets(31);
        pay("12", Vehicle.FuelType.Lavado, "1");
        Refueling refuel = pay("12", Vehicle.FuelType.SinPlomo, null);
        PMenu menu = AppDriver.startLoggedIn(email, "clave1234");
        ListView list = history(menu);
        // Waits for the progress image to go, so the count below is read after the first page has
        // arrived.
        AppDriver.waitUntil(() -> AppDriver.shown(menu, MyProgressImage.class, false) == null);
        // tickets to spend, newest first, 30 a page
        assertEquals(30, list.getCount());
        String first = AppDriver.visibleTexts(list.getChildAt(0));
        // The newest ticket is the 30 € refuel at station 12; its date only has to match the
        // dd/dd/20dd pattern.
        assertTrue(first, first.matches("Estación Castellana\n30.00€ - Sin plomo 95\n\\d\\d/\\d\\d/20\\d\\d\n"));
        assertTrue(AppDriver.visibleTexts(list.getChildAt(1)).startsWith("20.00€\n"));
        assertTrue(AppDriver.text(AppDriver.topScreen(menu).getView(), R.id.txtUltimoActualizado).startsWith("Actualizado: "));
        // Jumps to the last of the 30 rows, then calls the private mOnScrollListener, read by
        // reflection, with SCROLL_STATE_IDLE to trigger the next page; the count then grows to 32.
        list.setSelection(29);
        AppDriver.waitUntil(() -> list.getLastVisiblePosition() == 29);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener")).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppDriver.waitUntil(() -> list.getCount() == 32);

        // spent tickets: the wash; tapping it does nothing
        AppDriver.topScreen(menu).getView().findViewById(R.id.option1).performClick();
        AppDriver.waitUntil(() -> list.getCount() == 1);
        assertTrue(AppDriver.visibleTexts(list.getChildAt(0)).startsWith("Estación Castellana\n5.00€ - Lavado\n"));
        // Tapping a spent ticket opens no barcode screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppDriver.idle();
        assertNull(AppDriver.shown(menu, MostrarBarCode.class, false));

        // a complete ticket opens its code; closing the code closes the history
        AppDriver.topScreen(menu).getView().findViewById(R.id.option0).performClick();
        // Switching back reloads the first page of 30, with the refuel at row 0.
        AppDriver.waitUntil(() -> list.getCount() == 30);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The shown code must equal the paid refuel's code after Utils.formatTicketCode.
        assertEquals(Utils.formatTicketCode(refuel.codigo), codeShown(menu));
        AppDriver.shown(menu, MostrarBarCode.class, true).getView().findViewById(R.id.btn_salir).performClick();
        // Closing the code empties the screen stack, which is why the history is opened again
        // below.
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) == null);

        // a pending ticket without station or fuel is completed, then its code shows
        ListView again = history(menu);
        // Row 1 is a company ticket with no station or fuel; its id is kept so the saved ticket
        // can be matched.
        Refueling pending = (Refueling) again.getItemAtPosition(1);
        again.performItemClick(again.getChildAt(1), 1, 1);
        View complete = completion(menu);
        complete.findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        // Station 12 is picked and the diesel tile tapped; the server copy is expected to store
        // that tile as FuelType.Excellence.
        AppDriver.pickStation(menu, 12);
        complete.findViewById(R.id.diesel).performClick();
        complete.findViewById(R.id.completar_refueling).findViewById(R.id.button).performClick();
        String code = codeShown(menu);
        // The code is shown while the history remains the top screen beneath it.
        assertTrue(AppDriver.topScreen(menu) instanceof Historial);
        // The ticket is read back from the server to check its id, code, station and fuel.
        Refueling saved = ((List<Refueling>) UserController.getHistorialTickets(false, 1, 1).getObjectResponse()).get(0);
        assertEquals(pending.id_ticket, saved.id_ticket);
        assertEquals(Utils.formatTicketCode(saved.codigo), code);
        assertEquals("12", saved.estacion);
        assertTrue(saved.combustible.equals(Vehicle.FuelType.Excellence));
    }

    @Test
    public void completingChecksStationThenFuelAndKeepsAFailedTicketPending() throws Exception {
        PMenu menu = AppDriver.startLoggedIn(companyWithTickets(1), "clave1234");   // no location fix: no station preselected
        ListView list = history(menu);
        list.performItemClick(list.getChildAt(0), 0, 0);
        View complete = completion(menu);
        // The same button is clicked several times; the checks run in order, station first, then
        // fuel.
        View button = complete.findViewById(R.id.completar_refueling).findViewById(R.id.button);
        button.performClick();
        assertEquals(menu.getString(R.string.errorSeleccionGasolinera), AppDriver.lastAlertMessage());

        // the fuel tiles follow the station's products; a fuel the new station lacks is dropped
        complete.findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        AppDriver.pickStation(menu, 15);
        // Station 15 has no 98 tile but does offer plus. After plus is chosen, switching to
        // station 12, which lacks it, clears the choice, so the fuel error follows.
        assertEquals(View.GONE, complete.findViewById(R.id.img_sin_plomo_98).getVisibility());
        assertEquals(View.VISIBLE, complete.findViewById(R.id.img_gasolina_plus).getVisibility());
        complete.findViewById(R.id.gasolinaPlus).performClick();
        complete.findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        AppDriver.pickStation(menu, 12);
        assertEquals(View.GONE, complete.findViewById(R.id.img_gasolina_plus).getVisibility());
        button.performClick();
        assertEquals(menu.getString(R.string.errorSeleccionTipoCombustible), AppDriver.lastAlertMessage());

        // the server does not answer: the ticket stays pending and opens the completion again
        complete.findViewById(R.id.sinPlomo).performClick();
        // With the server stopped, the completion request fails; finally restarts it with the same
        // gateway so later tests still have a server.
        StubServer.stop();
        try {
            button.performClick();
            AppDriver.waitUntil(() -> menu.getString(R.string.vuelvaIntentar).equals(AppDriver.lastAlertMessage()));
            // Back on the history, the same row opens the completion screen again, not a code, so
            // the ticket stayed pending.
            AppDriver.back(menu);
            AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof Historial);
            list.performItemClick(list.getChildAt(0), 0, 0);
            completion(menu);
            assertNull(AppDriver.shown(menu, MostrarBarCode.class, false));
        } finally {
            StubServer.start(ApprovingGateway.class);
        }
    }

    @Test
    public void theOtherTabTappedWhileTheHistoryLoadsShowsOnlyItsTickets() throws Exception {
        // One pending ticket, plus a 5 € wash at station 21, bay 3, which is the only spent
        // ticket.
        String email = companyWithTickets(1);
        pay("21", Vehicle.FuelType.Lavado, "3");
        PMenu menu = AppDriver.startLoggedIn(email, "clave1234");
        // Background requests are held so the tab tap happens before the first page of tickets to
        // spend arrives.
        List<Runnable> requests = AppDriver.holdBackgroundWork();
        menu.findViewById(R.id.menu_historial).performClick();
        // Waits until the history's first request is queued, so the tap comes after that request
        // started.
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof Historial && !requests.isEmpty());
        AppDriver.topScreen(menu).getView().findViewById(R.id.option1).performClick();
        // the first page of the tickets to spend comes after the tap on the spent ones
        requests.forEach(Runnable::run);
        // The to-spend page arrives after the spent tab was chosen, yet the list must hold only
        // the spent wash.
        AppDriver.idle();
        ListView list = AppDriver.topScreen(menu).getView().findViewById(R.id.lstHistorial);
        assertEquals(1, list.getCount());
        assertTrue(AppDriver.visibleTexts(list.getChildAt(0)).startsWith("Estación Pozuelo\n5.00€ - Lavado\n"));
    }

    @Test
    public void aHistoryThatLoadedWhileTheAppWasAwayLoadsOnReturn() throws Exception {
        PMenu menu = AppDriver.startLoggedIn(companyWithTickets(1), "clave1234");
        // The first history load is held and then released with the app away; on return the single
        // ticket must be listed.
        List<Runnable> held = AppDriver.holdBackgroundWork();
        menu.findViewById(R.id.menu_historial).performClick();
        AppDriver.idle();
        AppDriver.inBackgroundWhile(held);
        ListView list = AppDriver.topScreen(menu).getView().findViewById(R.id.lstHistorial);
        AppDriver.waitUntil(() -> list.getCount() == 1);
    }

    /** A company user with a card and n tickets given to a vehicle without station or fuel (the company flow). */
    private static String companyWithTickets(int n) throws Exception {
        // The true flag gives the company account that this vehicle-ticket flow uses.
        String email = AppDriver.registerUser("clave1234", true);
        AppDriver.addCard(email, "clave1234", "4111111111111111");
        Refueling topUp = new Refueling();
        // The balance is 20 € per ticket, matching n tickets of 20 €; for n = 31 that is 620 €.
        topUp.importe_total = topUp.importe_cobrado = 20 * n;
        // Takes the first card, the one addCard registered for this user.
        topUp.idCard = SingletonObraro.getInstance().userData.creditCards.get(0).idPayment;
        assertTrue(UserController.repostarSaldo(topUp, Utils.md5("clave1234")).responseOK());
        Vehicle van = new Vehicle();
        van.name = "Furgoneta";
        van.plate = "1234BCD";
        assertTrue(UserController.saveVehicle(van).responseOK());
        Refueling tickets = new Refueling();
        // saveVehicle filled idVehicle, which is parsed here as the driver the tickets are given
        // to.
        tickets.idDriver = Integer.parseInt(van.idVehicle);
        tickets.importe_total = tickets.importe_cobrado = 20;
        tickets.cantidadTickets = n;
        assertTrue(UserController.asignarSaldoVehiculo(tickets).responseOK());
        return email;
    }

    /** A 30 € refuel or a 5 € wash paid with the user's card. */
    private static Refueling pay(String station, Vehicle.FuelType fuel, String bay) {
        Refueling r = new Refueling();
        r.estacion = station;
        r.combustible = fuel;
        r.rele = bay;
        // No bay means a 30 € refuel and a bay means a 5 € wash; total and charged amounts are
        // equal.
        r.importe_total = r.importe_cobrado = bay == null ? 30 : 5;
        r.idCard = SingletonObraro.getInstance().userData.creditCards.get(0).idPayment;
        assertTrue(UserController.setRefueling(r, Utils.md5("clave1234")).responseOK());
        return r;
    }

    /**
     * Waits for the history screen and for at least one row, since the list fills in the
     * background.
     */
    static ListView history(PMenu menu) {
        menu.findViewById(R.id.menu_historial).performClick();
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof Historial);
        ListView list = AppDriver.topScreen(menu).getView().findViewById(R.id.lstHistorial);
        AppDriver.waitUntil(() -> list.getCount() > 0);
        return list;
    }

    private static View completion(PMenu menu) {
        // The completion screen opens after background work, so the helper waits for it to be on
        // top.
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof HistorialCompletarRefueling);
        return AppDriver.topScreen(menu).getView();
    }

    private static String codeShown(PMenu menu) {
        // Reads the formatted code from the barcode text of the shown MostrarBarCode screen.
        MostrarBarCode code = AppDriver.shown(menu, MostrarBarCode.class, true);
        return AppDriver.text(code.getView(), R.id.barcode);
    }
}
