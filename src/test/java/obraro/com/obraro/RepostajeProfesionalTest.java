package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import obraro.com.obraro.Obraro.CustomDialog;
import obraro.com.obraro.Obraro.Item_promocio_spinner;
import obraro.com.obraro.Obraro.MainFragment;
import obraro.com.obraro.Obraro.MostrarExtracto;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.RecargarSaldoProfesional;
import obraro.com.obraro.Obraro.RepostajeProfesionalSeleccionarRecarga;
import obraro.com.obraro.Obraro.RepostarProfesional;
import obraro.com.obraro.Obraro.SecurePrefs;
import obraro.com.obraro.Obraro.SeleccionaGasolineraDialog;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Payment;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 19-21: a company user's balance, tickets per vehicle, top-up and statement, from the menu's professional tile. */
@RunWith(RobolectricTestRunner.class)
public class RepostajeProfesionalTest {

    static final String CLAVE = "clave1234";

    @ClassRule
    public static final ExternalResource server = StubServer.running(ApprovingGateway.class);

    @Test
    public void job19_ticketsAssignedToAVehicleAreSavedAndLowerTheBalance() throws Exception {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser(CLAVE, true), CLAVE);
        String idVehiculo = vehiculo("Furgoneta", "1234BCD");
        vehiculo("Camion", "5678FGH");
        tarjeta();
        recarga(300, 300, "0");
        RepostarProfesional rp = abrirRepostajeProfesional(menu);
        assertEquals(euros(300), texto(rp.getView(), R.id.importe_repostaje));

        LinearLayout ln = rp.getView().findViewById(R.id.ln);
        ln.getChildAt(0).performClick();
        idle();
        View v = arriba(menu, RepostajeProfesionalSeleccionarRecarga.class).getView();
        v.findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        idle();
        SeleccionaGasolineraDialog picker = (SeleccionaGasolineraDialog) menu.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView estaciones = picker.getView().findViewById(R.id.lstGasolinera);
        int pozuelo = 0;
        while (!((GasStation) estaciones.getItemAtPosition(pozuelo)).name.equals("Estación Pozuelo"))
            pozuelo++;
        estaciones.performItemClick(null, pozuelo, 0);
        idle();
        v.findViewById(R.id.sinPlomo).performClick();
        v.findViewById(R.id.butonRecargaMore).performClick();
        v.findViewById(R.id.butonRecargaMore).performClick();
        v.findViewById(R.id.button43).performClick();   // 3 x 500 > 300
        v.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals(menu.getString(R.string.asignarVehiculoMaxImporte), aviso());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        v.findViewById(R.id.button13).performClick();   // 3 x 50
        v.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals(rp, arriba(menu, RepostarProfesional.class));
        assertEquals(euros(150), texto(rp.getView(), R.id.importe_repostaje));
        assertTrue(AppDriver.visibleTexts(ln).contains("150€"));

        // leaving with an unsaved amount asks first
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(menu.getString(R.string.vehiculosSinGuardar), aviso());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(rp, arriba(menu, RepostarProfesional.class));

        rp.getView().findViewById(R.id.btn_guardar).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(() -> aviso().equals(menu.getString(R.string.asignacionVehiculoCorrecto)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(menu.getMainFragments().isEmpty());

        Refueling saldo = new Refueling();
        assertTrue(UserController.getSaldo(saldo).responseOK());
        assertEquals(150f, saldo.saldoDisponible, 0.001);
        int tickets = 0;
        for (Refueling t : tickets())
            if (t.estacion.equals("21") && t.combustible.equals(Vehicle.FuelType.SinPlomo) && t.importe_total == 50f)
                tickets++;
        assertEquals(3, tickets);
        for (Vehicle vehiculo : (List<Vehicle>) UserController.getVehiclesList().getObjectResponse())
            assertEquals(vehiculo.idVehicle.equals(idVehiculo) ? 150f : 0f, vehiculo.saldoPendiente, 0.001);
    }

    @Test
    public void job20_topUpWithAPromotionFromTheSpinnerRaisesTheBalance() throws Exception {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser(CLAVE, true), CLAVE);
        tarjeta();
        RepostarProfesional rp = abrirRepostajeProfesional(menu);
        rp.getView().findViewById(R.id.btn_recarga_saldo).performClick();
        idle();
        View v = arriba(menu, RecargarSaldoProfesional.class).getView();
        Spinner spinner = v.findViewById(R.id.codigo_promocion);
        AppDriver.waitUntil(() -> spinner.getAdapter() != null);
        spinner.performClick();
        idle();
        spinner.setSelection(posicion(spinner, "20 € extra al recargar"));
        v.findViewById(R.id.button23).performClick();   // 200 €
        idle();
        v.findViewById(R.id.recargar_saldo).performClick();
        idle();

        View confirmar = menu.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertEquals("220.00 €", texto(confirmar, R.id.repostaje).replace(',', '.'));
        assertEquals("200.00 €", texto(confirmar, R.id.total_pago).replace(',', '.'));
        confirmar.findViewById(R.id.button_right).performClick();
        AppDriver.waitUntil(() -> arriba(menu, MainFragment.class) == rp);
        assertEquals(euros(220), texto(rp.getView(), R.id.importe_repostaje));
        Refueling saldo = new Refueling();
        assertTrue(UserController.getSaldo(saldo).responseOK());
        assertEquals(220f, saldo.saldoDisponible, 0.001);
    }

    @Test
    public void job21_statementShowsTheLinesOfTheRangeByType() throws Exception {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser(CLAVE, true), CLAVE);
        tarjeta();
        String idVehiculo = vehiculo("Furgoneta", "1234BCD");
        recarga(220, 200, "4");   // PRO20: 20 € more on 200 €
        Refueling asignacion = new Refueling();
        asignacion.idDriver = Integer.parseInt(idVehiculo);
        asignacion.importe_total = 30;
        asignacion.cantidadTickets = 2;
        assertTrue(UserController.asignarSaldoVehiculo(asignacion).responseOK());

        RepostarProfesional rp = abrirRepostajeProfesional(menu);
        rp.getView().findViewById(R.id.btn_extracto).performClick();
        idle();
        View v = arriba(menu, MostrarExtracto.class).getView();
        ListView lineas = v.findViewById(R.id.lstExtracto);
        v.findViewById(R.id.button).performClick();
        AppDriver.waitUntil(() -> lineas.getAdapter() != null && lineas.getAdapter().getCount() == 3);

        assertEquals(menu.getString(R.string.recargaSaldoExtracto), linea(lineas, 0, R.id.descripcio1));
        assertEquals(View.INVISIBLE, lineas.getAdapter().getView(0, null, lineas).findViewById(R.id.descripcio2).getVisibility());
        assertEquals("200.00€", linea(lineas, 0, R.id.importe));
        assertEquals(menu.getString(R.string.promocionExtracto, "20 € extra al recargar"), linea(lineas, 1, R.id.descripcio1));
        assertEquals(menu.getString(R.string.vehiculoExtracto, "1234BCD"), linea(lineas, 2, R.id.descripcio1));
        assertEquals("-60.00€", linea(lineas, 2, R.id.importe));
        assertEquals(menu.getString(R.string.saldo) + ": 160.00€", linea(lineas, 2, R.id.saldo));
    }

    /** J12 and J11: ticket count 1..10, the total against the balance, a new choice giving the old one back, delete. */
    @Test
    public void ticketChoiceKeepsItsLimitsAndGivesBackTheOldAmount() throws Exception {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser(CLAVE, true), CLAVE);
        vehiculo("Furgoneta", "1234BCD");
        tarjeta();
        recarga(300, 300, "0");
        RepostarProfesional rp = abrirRepostajeProfesional(menu);
        LinearLayout ln = rp.getView().findViewById(R.id.ln);

        ln.getChildAt(0).performClick();
        idle();
        View v = arriba(menu, RepostajeProfesionalSeleccionarRecarga.class).getView();
        v.findViewById(R.id.butonRecargaLess).performClick();
        assertEquals("1", texto(v, R.id.txtNumTickets));
        for (int i = 0; i < 12; i++)
            v.findViewById(R.id.butonRecargaMore).performClick();
        assertEquals("10", texto(v, R.id.txtNumTickets));
        v.findViewById(R.id.button23).performClick();   // 10 x 100
        v.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals(menu.getString(R.string.asignarVehiculoMaxImporte), aviso());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        for (int i = 0; i < 7; i++)
            v.findViewById(R.id.butonRecargaLess).performClick();
        v.findViewById(R.id.btnAdd).performClick();   // 3 x 100: the whole balance passes
        idle();
        assertEquals(euros(0), texto(rp.getView(), R.id.importe_repostaje));

        ln.getChildAt(0).performClick();   // the 300 held come back as the limit
        idle();
        v = arriba(menu, RepostajeProfesionalSeleccionarRecarga.class).getView();
        assertEquals("3", texto(v, R.id.txtNumTickets));
        v.findViewById(R.id.button13).performClick();   // 3 x 50
        v.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals(euros(150), texto(rp.getView(), R.id.importe_repostaje));

        ln.getChildAt(0).performClick();
        idle();
        arriba(menu, RepostajeProfesionalSeleccionarRecarga.class).getView().findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals(euros(300), texto(rp.getView(), R.id.importe_repostaje));
        rp.getView().findViewById(R.id.btn_guardar).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(menu.getString(R.string.vehiculoAsignado), aviso());
    }

    /** J13: no amount; a typed amount with a typed code, unknown, then checked with the server and under its minimum; no card. */
    @Test
    public void topUpChecksAmountTypedCodeAndCard() throws Exception {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser(CLAVE, true), CLAVE);
        RepostarProfesional rp = abrirRepostajeProfesional(menu);
        rp.getView().findViewById(R.id.btn_recarga_saldo).performClick();
        idle();
        View v = arriba(menu, RecargarSaldoProfesional.class).getView();
        Spinner spinner = v.findViewById(R.id.codigo_promocion);
        AppDriver.waitUntil(() -> spinner.getAdapter() != null);

        v.findViewById(R.id.recargar_saldo).performClick();
        idle();
        assertEquals(menu.getString(R.string.errorSeleccionImporte), aviso());

        v.findViewById(R.id.recargar_otro_importe).performClick();
        AppDriver.waitUntil(() -> v.findViewById(R.id.frame_imports).getVisibility() == View.GONE);
        ((EditText) v.findViewById(R.id.otro_importe).findViewById(R.id.input)).setText("60");
        codigoTecleado(menu, spinner, "NOVALE");
        v.findViewById(R.id.recargar_saldo).performClick();
        AppDriver.waitUntil(() -> aviso().equals(menu.getString(R.string.errorCodePromotion)));

        codigoTecleado(menu, spinner, "PRO20");   // 20 € more from 200 €
        v.findViewById(R.id.recargar_saldo).performClick();
        AppDriver.waitUntil(() -> aviso().equals(menu.getString(R.string.errorPromotionMinimunImport, 200)));

        spinner.setSelection(posicion(spinner, menu.getString(R.string.ninguna)));
        idle();
        v.findViewById(R.id.recargar_saldo).performClick();
        idle();
        assertEquals(menu.getString(R.string.errorTarjetaAsignada), aviso());
    }

    /** J3: a reversed range is refused; a range of today only (start picked today, end left at now) passes. */
    @Test
    public void statementRefusesAReversedRangeAndTakesASingleDay() throws Exception {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser(CLAVE, true), CLAVE);
        tarjeta();
        recarga(50, 50, "0");
        RepostarProfesional rp = abrirRepostajeProfesional(menu);
        rp.getView().findViewById(R.id.btn_extracto).performClick();
        idle();
        View v = arriba(menu, MostrarExtracto.class).getView();
        ListView lineas = v.findViewById(R.id.lstExtracto);
        Calendar hoy = Calendar.getInstance();

        elegirFecha(v, R.id.start_date, hoy, 1);
        v.findViewById(R.id.button).performClick();
        idle();
        assertEquals(menu.getString(R.string.fechaInferiorSuperior), aviso());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        elegirFecha(v, R.id.start_date, hoy, 0);
        v.findViewById(R.id.button).performClick();
        AppDriver.waitUntil(() -> lineas.getAdapter() != null && lineas.getAdapter().getCount() == 1);
        assertEquals(menu.getString(R.string.recargaSaldoExtracto), linea(lineas, 0, R.id.descripcio1));
    }

    // ****************** helpers ************

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String euros(float importe) {
        return String.format("%.2f", importe) + "€";
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String linea(ListView lista, int fila, int id) {
        return texto(lista.getAdapter().getView(fila, null, lista), id);
    }

    /** The message of the alert dialog on screen, "" if none. */
    static String aviso() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    static <T extends MainFragment> T arriba(PMenu menu, Class<T> tipo) {
        List<MainFragment> pantallas = menu.getMainFragments();
        return tipo.cast(pantallas.get(pantallas.size() - 1));
    }

    static RepostarProfesional abrirRepostajeProfesional(PMenu menu) {
        menu.findViewById(R.id.menu_repostaje_profesional).performClick();
        idle();
        RepostarProfesional rp = arriba(menu, RepostarProfesional.class);
        AppDriver.waitUntil(() -> rp.getView().findViewById(R.id.scroll_repostaje_profesional).getVisibility() == View.VISIBLE);
        return rp;
    }

    private static int posicion(Spinner spinner, String texto) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (((Item_promocio_spinner) spinner.getAdapter().getItem(i)).getText().equals(texto))
                return i;
        throw new AssertionError("no item " + texto);
    }

    private static void codigoTecleado(PMenu menu, Spinner spinner, String codigo) {
        spinner.setSelection(posicion(spinner, menu.getString(R.string.codigoManual)));
        idle();
        CustomDialog dialogo = (CustomDialog) menu.getFragmentManager().findFragmentByTag("CustomDialog");
        ((EditText) dialogo.getView().findViewById(R.id.txtUsuari)).setText(codigo);
        dialogo.getView().findViewById(R.id.button_right).performClick();
        idle();
    }

    private static void elegirFecha(View extracto, int campo, Calendar dia, int diasMas) {
        extracto.findViewById(campo).performClick();
        idle();
        Calendar c = (Calendar) dia.clone();
        c.add(Calendar.DAY_OF_MONTH, diasMas);
        DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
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
        Vehicle vehicle = new Vehicle();
        vehicle.name = nombre;
        vehicle.phone = "600000001";
        vehicle.mail = "conductor@example.com";
        vehicle.plate = matricula;
        vehicle.gasoleoCard = "";
        assertTrue(UserController.saveVehicle(vehicle).responseOK());
        return vehicle.idVehicle;
    }

    /** A card added as NuevaTarjeta adds it: a payment token, then the bank's card page posted (it answers with a page that goes on to pagobancook). */
    static void tarjeta() throws Exception {
        Payment p = new Payment();
        p.paymentTypeValue = Payment.PaymentType.NewCreditCard;
        p.amountPayment = 0.0f;
        assertTrue(UserController.getTokenForPayment(p).responseOK());
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.fuelapp.example/pagobanco.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("pago=" + p.tokenPayment + "&numero=4000000000000002&caducidad=12%2F30&cvv=123").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("pagobancook"));
        c.disconnect();
        assertTrue(UserController.getCreditCardsForUser().responseOK());
    }

    /** A top-up as RecargarSaldoProfesional pays it, with the user's only card. */
    static void recarga(float total, float cobrado, String idPromocion) {
        Refueling r = new Refueling();
        r.idCard = SingletonObraro.getInstance().userData.creditCards.get(0).idPayment;
        r.importe_total = total;
        r.importe_cobrado = cobrado;
        r.importe_promocion = total - cobrado;
        r.promotionCode = idPromocion;
        assertTrue(UserController.repostarSaldo(r, SecurePrefs.getPasswordXifrat()).responseOK());
    }
}
