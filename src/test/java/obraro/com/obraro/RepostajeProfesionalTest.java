/*
 * Drives the company user's refuelling-balance screens (RepostarProfesional and the screens it
 * opens) through Robolectric, against one StubServer that a ClassRule starts for the whole class.
 * Each test registers and logs in a user through AppDriver and seeds vehicles, a card and a
 * balance with the same UserController calls the app makes. It then clicks through the screens and
 * checks the text they show. Where a save reaches the server, it reads the result back through
 * UserController (balance, ticket history, vehicle list) to confirm it. recarga reads the card id
 * from SingletonObraro's userData, so it works only after AppDriver.addCard has given the
 * logged-in user a card.
 */
package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import obraro.com.obraro.Obraro.CustomDialog;
import obraro.com.obraro.Obraro.Item_promocio_spinner;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.RecargarSaldoProfesional;
import obraro.com.obraro.Obraro.RepostarProfesional;
import obraro.com.obraro.Obraro.SecurePrefs;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A company user's balance, tickets per vehicle, top-up and statement, from the menu's professional tile. */
@RunWith(RobolectricTestRunner.class)
public class RepostajeProfesionalTest {

    /**
     * One password for registering, logging in, adding the card and confirming payments; these
     * calls must all use the same value.
     */
    static final String CLAVE = "clave1234";

    /**
     * A class rule starts once before the first test and stops after the last, so every test here
     * talks to the same server, which runs ApprovingGateway.
     */
    @ClassRule
    public static final ExternalResource server = StubServer.running(ApprovingGateway.class);

    /**
     * Assigns 3 tickets of 50 € to the first vehicle out of a 300 € balance. The screen then shows
     * 300 − 150 = 150. The save must reach the server as three tickets and 150 € pending on that
     * vehicle only.
     */
    @Test
    public void ticketsAssignedToAVehicleAreSavedAndLowerTheBalance() throws Exception {
        String email = AppDriver.registerUser(CLAVE, true);
        PMenu menu = AppDriver.startLoggedIn(email, CLAVE);
        String idVehiculo = vehiculo("Furgoneta", "1234BCD");
        vehiculo("Camion", "5678FGH");
        AppDriver.addCard(email, CLAVE, "4111111111111111");
        // A plain top-up with no promotion: 300 € total, 300 € charged, so importe_promocion comes
        // out 0 and the balance starts at 300.
        recarga(300, 300, "0");
        RepostarProfesional rp = abrirRepostajeProfesional(menu);
        // euros uses String.format with the default locale, so both sides are formatted the same
        // way.
        assertEquals(euros(300), AppDriver.text(rp.getView(), R.id.importe_repostaje));

        // ln holds one row per vehicle; row 0 is the first vehicle saved, whose id is idVehiculo,
        // as the vehicle-list check at the end relies on.
        LinearLayout ln = rp.getView().findViewById(R.id.ln);
        ln.getChildAt(0).performClick();
        AppDriver.idle();
        // The view is captured once here and reused for every tap on the assignment screen.
        View v = AppDriver.topScreen(menu).getView();
        v.findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        // The ticket check at the end matches station "21", the same index picked here.
        AppDriver.pickStation(menu, 21);   // Estación Pozuelo
        v.findViewById(R.id.gasolinaPlus).performClick();
        // The count starts at 1, so two "more" taps make 3; with 50 each the assignment is 150.
        v.findViewById(R.id.butonRecargaMore).performClick();
        v.findViewById(R.id.butonRecargaMore).performClick();
        v.findViewById(R.id.button13).performClick();   // 3 x 50
        v.findViewById(R.id.btnAdd).performClick();
        AppDriver.idle();
        // Adding closes the assignment screen and returns to the balance screen.
        assertEquals(rp, AppDriver.topScreen(menu));
        assertEquals(euros(150), AppDriver.text(rp.getView(), R.id.importe_repostaje));
        assertTrue(AppDriver.visibleTexts(ln).contains("150€"));
        // reopened and assigned again, the vehicle keeps its fuel
        ln.getChildAt(0).performClick();
        AppDriver.idle();
        AppDriver.topScreen(menu).getView().findViewById(R.id.btnAdd).performClick();
        AppDriver.idle();

        // leaving with an unsaved amount asks first
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
        assertEquals(menu.getString(R.string.vehiculosSinGuardar), AppDriver.lastAlertMessage());
        // The negative button cancels the leave, so the balance screen must still be on top.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals(rp, AppDriver.topScreen(menu));

        // Saving first asks for confirmation; only the positive answer sends the assignment to the
        // server, whose reply arrives later, hence the waitUntil.
        rp.getView().findViewById(R.id.btn_guardar).performClick();
        AppDriver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(() -> menu.getString(R.string.asignacionVehiculoCorrecto).equals(AppDriver.lastAlertMessage()));
        // Closing the success alert pops every professional screen off the menu's main fragments.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(menu.getMainFragments().isEmpty());

        // getSaldo fills the passed Refueling rather than returning the figure; saldoDisponible is
        // read after the call.
        Refueling saldo = new Refueling();
        assertTrue(UserController.getSaldo(saldo).responseOK());
        assertEquals(150f, saldo.saldoDisponible, 0.001);
        // tickets() gathers both current and past tickets, so each of the three 50 € Gasolina Plus
        // tickets at station 21 is counted wherever it is filed.
        int tickets = 0;
        for (Refueling t : tickets())
            if (t.estacion.equals("21") && t.combustible.equals(Vehicle.FuelType.GasolinaPlus) && t.importe_total == 50f)
                tickets++;
        assertEquals(3, tickets);
        // The assigned vehicle must carry 150 pending and the second vehicle 0, which shows the
        // amount was not spread over both.
        for (Vehicle vehiculo : (List<Vehicle>) UserController.getVehiclesList().getObjectResponse())
            assertEquals(vehiculo.idVehicle.equals(idVehiculo) ? 150f : 0f, vehiculo.saldoPendiente, 0.001);
    }

    @Test
    public void topUpWithAPromotionFromTheSpinnerRaisesTheBalance() throws Exception {
        String email = AppDriver.registerUser(CLAVE, true);
        PMenu menu = AppDriver.startLoggedIn(email, CLAVE);
        AppDriver.addCard(email, CLAVE, "4111111111111111");
        RepostarProfesional rp = abrirRepostajeProfesional(menu);
        View v = abrirRecarga(menu, rp);
        Spinner spinner = v.findViewById(R.id.codigo_promocion);
        // The promotions fill the spinner's adapter asynchronously; looking up a position before
        // that would fail.
        AppDriver.waitUntil(() -> spinner.getAdapter() != null);
        spinner.performClick();
        AppDriver.idle();
        // posicion looks the item up by its text, so the spinner's order does not matter.
        spinner.setSelection(posicion(spinner, "20 € extra al recargar"));
        v.findViewById(R.id.button23).performClick();   // 200 €
        AppDriver.idle();
        v.findViewById(R.id.recargar_saldo).performClick();
        AppDriver.idle();

        // The confirmation is a support-library dialog fragment tagged "dialog".
        View confirmar = menu.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        // Replacing ',' with '.' lets the check pass under locales with a decimal comma; 220 = 200
        // charged + 20 promotion.
        assertEquals("220.00 €", AppDriver.text(confirmar, R.id.repostaje).replace(',', '.'));
        assertEquals("200.00 €", AppDriver.text(confirmar, R.id.total_pago).replace(',', '.'));
        // paid with the app in the background: back in it, the balance is raised
        List<Runnable> held = AppDriver.holdBackgroundWork();
        AppDriver.confirmPayment(menu, CLAVE);
        AppDriver.inBackgroundWhile(held);
        // The balance screen must come back on top before its amount is read, since it is
        // refreshed only after the payment answer.
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) == rp);
        assertEquals(euros(220), AppDriver.text(rp.getView(), R.id.importe_repostaje));
        Refueling saldo = new Refueling();
        assertTrue(UserController.getSaldo(saldo).responseOK());
        assertEquals(220f, saldo.saldoDisponible, 0.001);
    }

    /** A reversed range is refused; a one-day range passes (end picked on the default start's day, or start picked today with end left at now) and shows its lines. */
    @Test
    public void statementShowsTheLinesOfTheRangeByType() throws Exception {
        String email = AppDriver.registerUser(CLAVE, true);
        PMenu menu = AppDriver.startLoggedIn(email, CLAVE);
        AppDriver.addCard(email, CLAVE, "4111111111111111");
        String idVehiculo = vehiculo("Furgoneta", "1234BCD");
        // Total 220, charged 200, so importe_promocion = 20, under promotion id "4".
        recarga(220, 200, "4");   // PRO20: 20 € more on 200 €
        // Assigns 2 tickets of 30 € directly, so the statement has a vehicle line of −60 and the
        // balance falls to 220 − 60 = 160.
        Refueling asignacion = new Refueling();
        asignacion.idDriver = Integer.parseInt(idVehiculo);
        asignacion.importe_total = 30;
        asignacion.cantidadTickets = 2;
        assertTrue(UserController.asignarSaldoVehiculo(asignacion).responseOK());

        RepostarProfesional rp = abrirRepostajeProfesional(menu);
        rp.getView().findViewById(R.id.btn_extracto).performClick();
        AppDriver.idle();
        View v = AppDriver.topScreen(menu).getView();
        ListView lineas = v.findViewById(R.id.lstExtracto);
        // One shared "today" keeps every picked date relative to the same day, even if the clock
        // passes midnight during the test.
        Calendar hoy = Calendar.getInstance();
        // End set 15 days back, then searched: this range must not give the reversed-range alert.
        elegirFecha(v, R.id.end_date, hoy, -15);
        v.findViewById(R.id.button).performClick();
        AppDriver.idle();
        assertNotEquals(menu.getString(R.string.fechaInferiorSuperior), AppDriver.lastAlertMessage());
        // End today with start tomorrow puts start after end, which must give
        // fechaInferiorSuperior.
        elegirFecha(v, R.id.end_date, hoy, 0);
        elegirFecha(v, R.id.start_date, hoy, 1);
        v.findViewById(R.id.button).performClick();
        AppDriver.idle();
        assertEquals(menu.getString(R.string.fechaInferiorSuperior), AppDriver.lastAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Start today with end still today from before: a one-day range, which passes.
        elegirFecha(v, R.id.start_date, hoy, 0);
        v.findViewById(R.id.button).performClick();
        // The search answer is asynchronous; three lines are expected: the top-up, its promotion
        // and the vehicle assignment.
        AppDriver.waitUntil(() -> lineas.getAdapter() != null && lineas.getAdapter().getCount() == 3);

        assertEquals(menu.getString(R.string.recargaSaldoExtracto), linea(lineas, 0, R.id.descripcio1));
        View fila = lineas.getAdapter().getView(0, null, lineas);
        // The top-up row has no second description line.
        assertEquals(View.INVISIBLE, fila.findViewById(R.id.descripcio2).getVisibility());
        // the row reused for the vehicle's line shows its second line again
        assertEquals(View.VISIBLE, lineas.getAdapter().getView(2, fila, lineas).findViewById(R.id.descripcio2).getVisibility());
        // The top-up line shows the 200 charged, not the 220 credited; the extra 20 is its own
        // line below.
        assertEquals("200.00€", linea(lineas, 0, R.id.importe));
        assertEquals(menu.getString(R.string.promocionExtracto, "20 € extra al recargar"), linea(lineas, 1, R.id.descripcio1));
        assertEquals(menu.getString(R.string.vehiculoExtracto, "1234BCD"), linea(lineas, 2, R.id.descripcio1));
        // 2 tickets × 30 = 60, shown as a debit, and the running balance after it is 220 − 60 =
        // 160.
        assertEquals("-60.00€", linea(lineas, 2, R.id.importe));
        assertEquals(menu.getString(R.string.saldo) + ": 160.00€", linea(lineas, 2, R.id.saldo));
    }

    /** J12 and J11: ticket count 1..10, the total against the balance, a new choice giving the old one back, delete. */
    @Test
    public void ticketChoiceKeepsItsLimitsAndGivesBackTheOldAmount() throws Exception {
        String email = AppDriver.registerUser(CLAVE, true);
        PMenu menu = AppDriver.startLoggedIn(email, CLAVE);
        vehiculo("Furgoneta", "1234BCD");
        AppDriver.addCard(email, CLAVE, "4111111111111111");
        recarga(300, 300, "0");
        // the app goes to the background while balance and vehicles load: they show once it is back
        List<Runnable> held = AppDriver.holdBackgroundWork();
        menu.findViewById(R.id.menu_repostaje_profesional).performClick();
        AppDriver.idle();
        AppDriver.inBackgroundWhile(held);
        // Once the held work has run, the balance screen is on top; the wait below uses the scroll
        // view turning visible as the sign that balance and vehicles have loaded.
        RepostarProfesional rp = (RepostarProfesional) AppDriver.topScreen(menu);
        AppDriver.waitUntil(() -> rp.getView().findViewById(R.id.scroll_repostaje_profesional).getVisibility() == View.VISIBLE);
        LinearLayout ln = rp.getView().findViewById(R.id.ln);

        ln.getChildAt(0).performClick();
        AppDriver.idle();
        View v = AppDriver.topScreen(menu).getView();
        // The count starts at 1 and one "less" leaves it at 1, so 1 is the floor.
        v.findViewById(R.id.butonRecargaLess).performClick();
        assertEquals("1", AppDriver.text(v, R.id.txtNumTickets));
        // Twelve "more" taps stop at 10, the ceiling.
        for (int i = 0; i < 12; i++)
            v.findViewById(R.id.butonRecargaMore).performClick();
        assertEquals("10", AppDriver.text(v, R.id.txtNumTickets));
        // 10 × 100 = 1000 exceeds the 300 balance, so adding is refused with
        // asignarVehiculoMaxImporte.
        v.findViewById(R.id.button23).performClick();   // 10 x 100
        v.findViewById(R.id.btnAdd).performClick();
        AppDriver.idle();
        assertEquals(menu.getString(R.string.asignarVehiculoMaxImporte), AppDriver.lastAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Seven "less" taps bring 10 down to 3; 3 × 100 = 300 equals the balance and is accepted,
        // leaving 0.
        for (int i = 0; i < 7; i++)
            v.findViewById(R.id.butonRecargaLess).performClick();
        v.findViewById(R.id.btnAdd).performClick();   // 3 x 100: the whole balance passes
        AppDriver.idle();
        assertEquals(euros(0), AppDriver.text(rp.getView(), R.id.importe_repostaje));

        ln.getChildAt(0).performClick();   // the 300 held come back as the limit
        AppDriver.idle();
        v = AppDriver.topScreen(menu).getView();
        // The reopened screen restores the vehicle's saved count of 3.
        assertEquals("3", AppDriver.text(v, R.id.txtNumTickets));
        // 3 × 50 = 150 replaces the 300 held: the 300 comes back first, so the balance reads 300 −
        // 150 = 150.
        v.findViewById(R.id.button13).performClick();   // 3 x 50
        v.findViewById(R.id.btnAdd).performClick();
        AppDriver.idle();
        assertEquals(euros(150), AppDriver.text(rp.getView(), R.id.importe_repostaje));

        ln.getChildAt(0).performClick();
        AppDriver.idle();
        // Deleting gives the vehicle's 150 back, so the balance returns to the full 300.
        AppDriver.topScreen(menu).getView().findViewById(R.id.btnDelete).performClick();
        AppDriver.idle();
        assertEquals(euros(300), AppDriver.text(rp.getView(), R.id.importe_repostaje));
        // Saving after the delete, with nothing assigned, ends in the vehiculoAsignado alert.
        rp.getView().findViewById(R.id.btn_guardar).performClick();
        AppDriver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(menu.getString(R.string.vehiculoAsignado), AppDriver.lastAlertMessage());
    }

    /** J13: no amount; a typed amount with a typed code, unknown, then checked with the server and under its minimum; no card. */
    @Test
    public void topUpChecksAmountTypedCodeAndCard() throws Exception {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser(CLAVE, true), CLAVE);
        RepostarProfesional rp = abrirRepostajeProfesional(menu);
        View v = abrirRecarga(menu, rp);
        Spinner spinner = v.findViewById(R.id.codigo_promocion);
        AppDriver.waitUntil(() -> spinner.getAdapter() != null);

        // No preset and no typed amount: refused before any server call.
        v.findViewById(R.id.recargar_saldo).performClick();
        AppDriver.idle();
        assertEquals(menu.getString(R.string.errorSeleccionImporte), AppDriver.lastAlertMessage());

        // Choosing "other amount" hides the grid of preset amounts, and the typed field is used
        // instead.
        v.findViewById(R.id.recargar_otro_importe).performClick();
        AppDriver.waitUntil(() -> v.findViewById(R.id.frame_imports).getVisibility() == View.GONE);
        ((EditText) v.findViewById(R.id.otro_importe).findViewById(R.id.input)).setText("60");
        // NOVALE is checked with the server, hence the wait, and comes back unknown.
        codigoTecleado(menu, spinner, "NOVALE");
        v.findViewById(R.id.recargar_saldo).performClick();
        AppDriver.waitUntil(() -> menu.getString(R.string.errorCodePromotion).equals(AppDriver.lastAlertMessage()));

        // PRO20 requires at least 200; the typed 60 is below that, so the alert is formatted with
        // 200.
        codigoTecleado(menu, spinner, "PRO20");   // 20 € more from 200 €
        v.findViewById(R.id.recargar_saldo).performClick();
        AppDriver.waitUntil(() -> menu.getString(R.string.errorPromotionMinimunImport, 200).equals(AppDriver.lastAlertMessage()));

        // Choosing "none" drops the code. This user never added a card, so the next refusal is
        // about the card.
        spinner.setSelection(posicion(spinner, menu.getString(R.string.ninguna)));
        AppDriver.idle();
        v.findViewById(R.id.recargar_saldo).performClick();
        AppDriver.idle();
        assertEquals(menu.getString(R.string.errorTarjetaAsignada), AppDriver.lastAlertMessage());
    }

    // ****************** helpers ************

    static String euros(float importe) {
        return String.format("%.2f", importe) + "€";
    }

    /**
     * Builds the row with no view to recycle, so each read is independent of any row built before.
     */
    private static String linea(ListView lista, int fila, int id) {
        return AppDriver.text(lista.getAdapter().getView(fila, null, lista), id);
    }

    /**
     * Opens the professional tile; the scroll view becoming visible marks that balance and
     * vehicles are loaded and the screen can be read.
     */
    static RepostarProfesional abrirRepostajeProfesional(PMenu menu) {
        menu.findViewById(R.id.menu_repostaje_profesional).performClick();
        AppDriver.idle();
        RepostarProfesional rp = (RepostarProfesional) AppDriver.topScreen(menu);
        AppDriver.waitUntil(() -> rp.getView().findViewById(R.id.scroll_repostaje_profesional).getVisibility() == View.VISIBLE);
        return rp;
    }

    /** The top-up screen opened from the balance screen's button. */
    static View abrirRecarga(PMenu menu, RepostarProfesional rp) {
        rp.getView().findViewById(R.id.btn_recarga_saldo).performClick();
        AppDriver.idle();
        return AppDriver.topScreen(menu).getView();
    }

    /**
     * Linear search on the item text; an AssertionError names a missing text instead of failing
     * later on a bad index.
     */
    private static int posicion(Spinner spinner, String texto) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (((Item_promocio_spinner) spinner.getAdapter().getItem(i)).getText().equals(texto))
                return i;
        throw new AssertionError("no item " + texto);
    }

    /**
     * Selecting the "manual code" item opens a CustomDialog in the platform FragmentManager, not
     * the support one. The code is typed there, and the right button submits it.
     */
    private static void codigoTecleado(PMenu menu, Spinner spinner, String codigo) {
        spinner.setSelection(posicion(spinner, menu.getString(R.string.codigoManual)));
        AppDriver.idle();
        CustomDialog dialogo = (CustomDialog) menu.getFragmentManager().findFragmentByTag("CustomDialog");
        ((EditText) dialogo.getView().findViewById(R.id.txtUsuari)).setText(codigo);
        dialogo.getView().findViewById(R.id.button_right).performClick();
        AppDriver.idle();
    }

    private static void elegirFecha(View extracto, int campo, Calendar dia, int diasMas) {
        extracto.findViewById(campo).performClick();
        AppDriver.idle();
        // The clone keeps the caller's Calendar unchanged. add rolls month and year over, so one
        // day before the 1st lands on the last day of the previous month.
        Calendar c = (Calendar) dia.clone();
        c.add(Calendar.DAY_OF_MONTH, diasMas);
        // The date field opens a DatePickerDialog, which is taken as the latest alert dialog.
        DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    @SuppressWarnings("unchecked")
    private static List<Refueling> tickets() {
        List<Refueling> todos = new ArrayList<>();
        for (boolean actuales : new boolean[]{true, false})
            todos.addAll((List<Refueling>) UserController.getHistorialTickets(actuales, 0, 30).getObjectResponse());
        return todos;
    }

    // ****************** setup the way the app does it ************

    /** A vehicle saved as DatosVehiculo saves it; returns its id. */
    static String vehiculo(String nombre, String matricula) {
        // Relies on saveVehicle writing idVehicle back into the object; the statement test parses
        // the returned id as an int.
        Vehicle vehicle = new Vehicle();
        vehicle.name = nombre;
        vehicle.phone = "600000001";
        vehicle.mail = "conductor@example.com";
        vehicle.plate = matricula;
        vehicle.gasoleoCard = "";
        assertTrue(UserController.saveVehicle(vehicle).responseOK());
        return vehicle.idVehicle;
    }

    /** A top-up as RecargarSaldoProfesional pays it, with the user's only card. */
    static void recarga(float total, float cobrado, String idPromocion) {
        // Needs a card on the logged-in user: it takes creditCards.get(0), which throws if the
        // list is empty. importe_promocion is derived as total − charged, for example 220 − 200 =
        // 20.
        Refueling r = new Refueling();
        r.idCard = SingletonObraro.getInstance().userData.creditCards.get(0).idPayment;
        r.importe_total = total;
        r.importe_cobrado = cobrado;
        r.importe_promocion = total - cobrado;
        r.promotionCode = idPromocion;
        assertTrue(UserController.repostarSaldo(r, SecurePrefs.getPasswordXifrat()).responseOK());
    }
}
