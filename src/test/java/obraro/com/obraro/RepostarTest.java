/*
 * Tests the ordinary refuel tile against a StubServer running ApprovingGateway, driving the
 * screens through Robolectric and AppDriver. The static helpers form a chain: menuAtCastellana
 * sets the location and optionally a card before login; openRepostar opens the tile and answers
 * the station notice; then fuel, amount and pay reach the ConfirmarPago summary, and confirm
 * finishes the payment. RepostarDenegadoTest reuses that chain, and codeFromHistory borrows
 * HistorialTest.history. promotionRulesOfARefueling calls
 * Refueling.calculateRefuelingWithPromotion directly, and the last test hosts PromocionesAdapter
 * alone, so both run without the menu.
 */
package obraro.com.obraro;

import static obraro.com.obraro.AppDriver.lastAlertMessage;
import static obraro.com.obraro.AppDriver.text;
import static obraro.com.obraro.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import obraro.com.obraro.Obraro.ConfirmarPago;
import obraro.com.obraro.Obraro.CustomDialog;
import obraro.com.obraro.Obraro.MainFragment;
import obraro.com.obraro.Obraro.MostrarBarCode;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.PromocionesAdapter;
import obraro.com.obraro.Obraro.Repostar;
import obraro.com.obraro.Obraro.SeleccionaGasolineraDialog;
import obraro.com.obraro.Obraro.SeleccionaTarjeta;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.Promotion;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.User;
import obraro.com.obraro.model.Vehicle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Refuels, tickets and promotions from the menu against the stand-in with an approving card gateway, and the rules they rest
 * on: the promotion rules, the card rules, the promotion cells and the station list.
 */
@RunWith(RobolectricTestRunner.class)
public class RepostarTest {

    /**
     * One server for the whole class; ApprovingGateway lets the payments in these tests succeed.
     */
    @ClassRule
    public static final ExternalResource server = StubServer.running(ApprovingGateway.class);

    /**
     * isShown is true only when the view and all its ancestors are visible; a tile missing from
     * the layout counts as not shown.
     */
    static boolean tile(View repostar, int id) {
        View tile = repostar.findViewById(id);
        return tile != null && tile.isShown();
    }

    /** The user's plates are loaded behind a progress dialog shown half a second after the code opens; it must go. */
    static void platesLoaded(PMenu menu) {
        // Returns false while the "validando" progress dialog has not yet been shown, so the wait
        // first sees it appear and then ends only once it is no longer showing.
        AppDriver.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof ProgressDialog && menu.getString(R.string.validando).equals(shadowOf((ProgressDialog) d).getMessage()))
                    return !d.isShowing();
            return false;
        });
    }

    /** A logged-in user at Estación Castellana; with a card if asked. */
    static PMenu menuAtCastellana(String email, boolean card) throws Exception {
        // The location is set before login and the card added before the menu starts, so the menu
        // starts with both in place.
        AppDriver.setLocation(40.4605, -3.6893);
        if (card)
            AppDriver.addCard(email, "clave1234", "4111111111111111");
        PMenu menu = AppDriver.startLoggedIn(email, "clave1234");
        AppDriver.idle();
        return menu;
    }

    /** The refuel tile of a user at Castellana with no unused ticket, once its promotions and the nearest station's notice show; the notice answered. */
    static Repostar openRepostar(PMenu menu) {
        // Three conditions are awaited together: the refuel screen on top, its promotion cells
        // built, and the nearest-station alert showing.
        menu.findViewById(R.id.menu_repostar).performClick();
        String notice = menu.getString(R.string.seleccionGasolineraGPS, "Estación Castellana");
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof Repostar && cells(AppDriver.topScreen(menu)).size() > 0
                && notice.equals(lastAlertMessage()));
        // Accepts the notice so later taps reach the screen and not the alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return (Repostar) AppDriver.topScreen(menu);
    }

    /**
     * The promotion cells are the child fragments of the PromocionesAdapter fragment; an empty
     * list means that fragment is not attached yet.
     */
    static List<Fragment> cells(MainFragment repostar) {
        for (Fragment f : repostar.getChildFragmentManager().getFragments())
            if (f instanceof PromocionesAdapter)
                return f.getChildFragmentManager().getFragments();
        return new ArrayList<>();
    }

    static void fuel(Repostar repostar, int tile) {
        repostar.getView().findViewById(tile).performClick();
        // The selected-fuel view showing is the sign that the tap took effect.
        AppDriver.waitUntil(() -> repostar.getView().findViewById(R.id.combustible_seleccionado).isShown());
    }

    static void pay(Repostar repostar) {
        // The pay button sits inside the realizar_pago include, hence the two lookups.
        repostar.getView().findViewById(R.id.realizar_pago).findViewById(R.id.button).performClick();
        AppDriver.idle();
    }

    /** A refuel of unleaded 95 at the station found, up to its payment summary; returns the refuel screen. */
    static Repostar refuelToSummary(PMenu menu) {
        // Unleaded 95 with the button22 amount, then waits for the ConfirmarPago summary.
        Repostar repostar = openRepostar(menu);
        fuel(repostar, R.id.sinPlomo);
        repostar.getView().findViewById(R.id.button22).performClick();
        pay(repostar);
        AppDriver.shown(menu, ConfirmarPago.class, true);
        return repostar;
    }

    static void typeCode(PMenu menu, Repostar repostar, String code) {
        List<Fragment> cells = cells(repostar);
        // The last cell is the manual-code cell; its right half opens the code prompt.
        cells.get(cells.size() - 1).getView().findViewById(R.id.promotionRight).performClick();
        AppDriver.waitUntil(() -> menu.getFragmentManager().findFragmentByTag("CustomDialog") != null);
        CustomDialog prompt = (CustomDialog) menu.getFragmentManager().findFragmentByTag("CustomDialog");
        // Checks the prompt's instructions so a different CustomDialog is not typed into by
        // mistake.
        assertEquals(menu.getString(R.string.introducirCodigoInstrucciones), text(prompt.getView(), R.id.txtMissatge));
        ((EditText) prompt.getView().findViewById(R.id.txtUsuari)).setText(code);
        prompt.getView().findViewById(R.id.button_right).performClick();
        AppDriver.idle();
    }

    static MostrarBarCode confirm(PMenu menu) {
        AppDriver.confirmPayment(menu, "clave1234");
        AppDriver.waitUntil(() -> AppDriver.shown(menu, MostrarBarCode.class, false) != null);
        return AppDriver.shown(menu, MostrarBarCode.class, false);
    }

    /** The history tile, then the code of its newest ticket. */
    static MostrarBarCode codeFromHistory(PMenu menu) {
        // Row 0 of the history list is the newest ticket.
        ListView list = HistorialTest.history(menu);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppDriver.waitUntil(() -> AppDriver.shown(menu, MostrarBarCode.class, false) != null);
        return AppDriver.shown(menu, MostrarBarCode.class, false);
    }

    /**
     * Full refuel: station and fuels shown, diesel at 100 €, summary, payment, ticket code, and
     * then the rate-the-app prompt and its rules.
     */
    @Test
    public void refuelPaidFromTheMenuGivesTheTicketCodeThenTheRatePrompt() throws Exception {
        PMenu menu = menuAtCastellana(AppDriver.registerUser("clave1234", false), true);
        Repostar repostar = openRepostar(menu);
        View v = repostar.getView();
        // the first open, with no unused ticket, showed the nearest station's notice (openRepostar waits for it)
        // the nearest station and its fuels
        assertEquals("Estación Castellana", text(v.findViewById(R.id.gasolinera), R.id.input));
        assertTrue(tile(v, R.id.dieselExcelentePlus));
        assertTrue(tile(v, R.id.sinPlomo98));
        assertFalse(tile(v, R.id.gasolinaPlus));
        fuel(repostar, R.id.diesel);
        // "more" adds the amounts of the stand-in and becomes 80
        v.findViewById(R.id.button33).performClick();
        assertEquals("80€", text(v, R.id.button33));
        // Picks the 100 € amount by its text, since the grid's contents changed after "more".
        withText(v.findViewById(R.id.tabla_valores), "100€").performClick();

        pay(repostar);
        ConfirmarPago summary = AppDriver.shown(menu, ConfirmarPago.class, false);
        assertEquals("Estación Castellana", text(summary.getView(), R.id.gasolinera));
        // The summary names the diesel tile's fuel with the tipoCombustibleExellent string.
        assertEquals(menu.getString(R.string.tipoCombustibleExellent), text(summary.getView(), R.id.combustible));
        assertEquals("100.00 €", text(summary.getView(), R.id.total_pago));
        // paid with the app in the background: back in it, the code shows
        List<Runnable> held = AppDriver.holdBackgroundWork();
        AppDriver.confirmPayment(menu, "clave1234");
        AppDriver.inBackgroundWhile(held);
        View code = AppDriver.shown(menu, MostrarBarCode.class, true).getView();
        assertTrue(code.findViewById(R.id.rlCodigo).isShown());
        // The bar code text is 16 digits in four groups of four.
        assertTrue(text(code, R.id.barcode).matches("\\d{4} \\d{4} \\d{4} \\d{4}"));
        assertEquals(menu.getString(R.string.importeTicket) + " 100 €", text(code, R.id.importeEU));
        assertTrue(text(code, R.id.codigo_pin).matches(".*\\d{4}.*"));

        // closing the code asks to rate the app
        code.findViewById(R.id.btn_salir).performClick();
        // Closing the code empties the menu's screen stack before the rate prompt is read.
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) == null);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.rateAppMessage), lastAlertMessage());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // "not now": asked again on the next code; "yes" opens the store and it is not asked again
        for (int i = 0; i < 2; i++) {
            // Without reset, getLatestAlertDialog would still return the earlier prompt, and the
            // "not asked again" check could not see null.
            ShadowAlertDialog.reset();
            // Each pass reopens the newest ticket's code from the history and closes it: the first
            // pass answers "yes", and the second expects no prompt.
            codeFromHistory(menu).getView().findViewById(R.id.btn_salir).performClick();
            AppDriver.waitUntil(() -> AppDriver.topScreen(menu) == null);
            rate = ShadowAlertDialog.getLatestAlertDialog();
            if (i == 0) {
                assertEquals(menu.getString(R.string.rateAppMessage), lastAlertMessage());
                rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppDriver.idle();
                Intent store = shadowOf(menu).getNextStartedActivity();
                assertEquals("market://details?id=obraro.com.obraro", store.getDataString());
            } else {
                assertNull(rate);
            }
        }

        // the next refuel asks about the unused ticket first; put off, the nearest station's notice follows
        menu.findViewById(R.id.menu_repostar).performClick();
        AppDriver.waitUntil(() -> menu.getString(R.string.repostajePendiente).equals(lastAlertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals(menu.getString(R.string.seleccionGasolineraGPS, "Estación Castellana"), lastAlertMessage());
    }

    @Test
    public void ticketCodeAsksPlateAndKmSavesThemAndShowsThePinAfterThePassword() throws Exception {
        // The user's plate and km rules are changed and saved to the server before login: plate
        // required, km optional, one plate on file.
        String email = AppDriver.registerUser("clave1234", true);
        AppDriver.addCard(email, "clave1234", "4111111111111111");
        User user = SingletonObraro.getInstance().userData;
        user.requestPlate = User.RequestEmployeeType.RequiredRequest;
        user.requestKM = User.RequestEmployeeType.OptionalRequest;
        user.plateCar = "1234BCD";
        assertTrue(UserController.modifyUser(user).responseOK());
        // The card was already added above, so none is asked for here.
        PMenu menu = menuAtCastellana(email, false);
        Repostar repostar = openRepostar(menu);
        fuel(repostar, R.id.sinPlomo);
        repostar.getView().findViewById(R.id.button13).performClick();
        pay(repostar);
        View form = confirm(menu).getView();
        // The plate list loads behind a progress dialog; the form is used only after it is gone.
        platesLoaded(menu);

        // the plate is required: saving without it is refused
        assertFalse(form.findViewById(R.id.rlCodigo).isShown());
        assertEquals(menu.getString(R.string.camposObligatoriosTicket), text(form, R.id.tituloPlateKM));
        form.findViewById(R.id.btn_guardarPlateKm).performClick();
        // The error names the missing field through errorField formatted with the matricula label.
        assertEquals(String.format(menu.getString(R.string.errorField), menu.getString(R.string.matricula)), lastAlertMessage());
        // the plate from the user's list, the km typed
        form.findViewById(R.id.inMatricula).findViewById(R.id.input).performClick();
        withText(form.findViewById(R.id.lnMatricula), "1234BCD").performClick();
        ((EditText) form.findViewById(R.id.inKm).findViewById(R.id.input)).setText("123456");
        form.findViewById(R.id.btn_guardarPlateKm).performClick();
        AppDriver.waitUntil(() -> form.findViewById(R.id.rlCodigo).isShown());
        // The PIN is kept to compare with the one shown after the password later.
        String pin = text(form, R.id.codigo_pin);
        form.findViewById(R.id.btn_salir).performClick();
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) == null);

        // from the history: the stand-in kept plate and km; the PIN only after the password
        View again = codeFromHistory(menu).getView();
        platesLoaded(menu);
        assertEquals("1234BCD", text(again.findViewById(R.id.inMatricula), R.id.input));
        assertEquals("123456", text(again.findViewById(R.id.inKm), R.id.input));
        // Saving the loaded plate and km again reveals the code, but the PIN stays hidden.
        again.findViewById(R.id.btn_guardarPlateKm).performClick();
        AppDriver.waitUntil(() -> again.findViewById(R.id.rlCodigo).isShown());
        assertFalse(again.findViewById(R.id.codigo_pin).isShown());
        again.findViewById(R.id.btn_pin).performClick();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.edit)).setText("otra");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(menu.getString(R.string.errorPassword), lastAlertMessage());
        again.findViewById(R.id.btn_pin).performClick();
        password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.edit)).setText("clave1234");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(() -> again.findViewById(R.id.codigo_pin).isShown());
        assertEquals(pin, text(again, R.id.codigo_pin));
    }

    @Test
    public void promotionsWhilePayingTypedCodeCheckedWithTheServerAndCellRules() throws Exception {
        PMenu menu = menuAtCastellana(AppDriver.registerUser("clave1234", false), true);
        Repostar repostar = openRepostar(menu);
        fuel(repostar, R.id.sinPlomo);
        View v = repostar.getView();
        v.findViewById(R.id.button21).performClick();

        // a listed promotion for diesel only, with this 95
        assertEquals("3 % en gasóleo en Castellana", text(cells(repostar).get(0).getView(), R.id.promocionDescription2));
        cells(repostar).get(0).getView().findViewById(R.id.promotionRight).performClick();
        pay(repostar);
        // The message is formatted with the tipoCombustibleExellent label, not the label of the
        // fuel chosen.
        assertEquals(String.format(menu.getString(R.string.errorPromotionFuelType), menu.getString(R.string.tipoCombustibleExellent)),
                lastAlertMessage());
        // a code the stand-in does not know: a known one in other letters is not that code
        typeCode(menu, repostar, "reposta5");
        // The typed code shows in the manual cell, which is cells.get(1) here.
        assertNotNull(withText(cells(repostar).get(1).getView(), "reposta5"));
        pay(repostar);
        AppDriver.waitUntil(() -> menu.getString(R.string.errorCodePromotion).equals(lastAlertMessage()));
        // a known one: its rules and its discount are applied, and the stand-in takes the payment
        // (a second tap on the marked code takes it away)
        List<Fragment> cells = cells(repostar);
        // The second tap unmarks the typed code, and the cell's text goes back to the codigoManual
        // label.
        cells.get(cells.size() - 1).getView().findViewById(R.id.promotionRight).performClick();
        assertEquals(menu.getString(R.string.codigoManual), text(cells.get(1).getView(), R.id.promocionDescription2));
        typeCode(menu, repostar, "REPOSTA5");
        pay(repostar);
        View summary = AppDriver.shown(menu, ConfirmarPago.class, true).getView();
        // 5 € off the 30 € refuel leaves 25 € to charge.
        assertEquals("5.00 €", text(summary, R.id.promocion));
        assertEquals("30.00 €", text(summary, R.id.repostaje));
        assertEquals("25.00 €", text(summary, R.id.total_pago));
        assertTrue(confirm(menu).getView().findViewById(R.id.rlCodigo).isShown());
    }

    @Test
    public void stationPickerListsByDistanceAndReturnsThePick() throws Exception {
        PMenu menu = menuAtCastellana(AppDriver.registerUser("clave1234", false), true);
        Repostar repostar = openRepostar(menu);
        View v = repostar.getView();

        pick(menu, v, "Estación Vallecas");
        assertEquals("Estación Vallecas", text(v.findViewById(R.id.gasolinera), R.id.input));
        assertTrue(tile(v, R.id.gasolinaPlus));
        assertFalse(tile(v, R.id.sinPlomo98));
        fuel(repostar, R.id.gasolinaPlus);
        // back to a station without Gasolina Plus: the fuel must be chosen again
        pick(menu, v, "Estación Castellana");
        // The fuel choice is reset and shown again after the switch, so paying without a new
        // choice is refused.
        assertTrue(v.findViewById(R.id.seleccion_combustible).isShown());
        assertFalse(tile(v, R.id.gasolinaPlus));
        v.findViewById(R.id.button11).performClick();
        pay(repostar);
        assertEquals(menu.getString(R.string.errorSeleccionTipoCombustible), lastAlertMessage());

        // the map tab shows the maps library's view; leaving keeps the station
        v.findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        // The dialog's root view is used because the tab buttons and the list sit outside the map
        // frame.
        View dialog = AppDriver.shown(menu, SeleccionaGasolineraDialog.class, true).getDialog().findViewById(R.id.fmMapa).getRootView();
        dialog.findViewById(R.id.mapa).performClick();
        assertTrue(dialog.findViewById(R.id.fmMapa).isShown());
        assertFalse(dialog.findViewById(R.id.lstGasolinera).isShown());
        // The map frame only has to show text containing "Google Play services".
        assertTrue(AppDriver.visibleTexts(dialog.findViewById(R.id.fmMapa)).contains("Google Play services"));
        dialog.findViewById(R.id.btn_salir).performClick();
        AppDriver.waitUntil(() -> AppDriver.shown(menu, SeleccionaGasolineraDialog.class, false) == null);
        // Leaving the picker without choosing keeps the station chosen before.
        assertEquals("Estación Castellana", text(v.findViewById(R.id.gasolinera), R.id.input));
    }

    /** Opens the station picker, checks the list is by distance with each station's town, and picks a station. */
    static void pick(PMenu menu, View repostar, String name) {
        repostar.findViewById(R.id.gasolinera).findViewById(R.id.input).performClick();
        ListView list = AppDriver.shown(menu, SeleccionaGasolineraDialog.class, true).getDialog().findViewById(R.id.lstGasolinera);
        // Each row is built through the adapter, not read from the list's children, so every
        // station is checked whether or not it is laid out.
        List<String> rows = new ArrayList<>();
        int at = -1;
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.text) + " | " + text(row, R.id.text3) + " | " + text(row, R.id.text_km));
            if (text(row, R.id.text).equals(name))
                at = i;
        }
        // The order must follow the distance shown, from 0.00 Km up to 17.58 Km, with each
        // station's town between name and distance.
        assertEquals(List.of("Estación Castellana | Madrid | 0.00 Km", "Estación Vallecas | Madrid | 8.00 Km",
                "Estación Pozuelo | Pozuelo de Alarcón | 10.87 Km", "Estación Getafe | Getafe | 17.58 Km"), rows);
        list.performItemClick(list.getChildAt(at), at, at);
        AppDriver.waitUntil(() -> AppDriver.shown(menu, SeleccionaGasolineraDialog.class, false) == null);
    }

    @Test
    public void cardRulesNoneOrSeveral() throws Exception {
        // no card: refused
        String email = AppDriver.registerUser("clave1234", false);
        PMenu menu = menuAtCastellana(email, false);
        Repostar repostar = openRepostar(menu);
        fuel(repostar, R.id.sinPlomo);
        repostar.getView().findViewById(R.id.button12).performClick();
        pay(repostar);
        assertEquals(menu.getString(R.string.errorTarjetaAsignada), lastAlertMessage());

        // several: the user picks one, then the summary and the payment with it
        AppDriver.addCard(email, "clave1234", "4111111111111111", "5500000000000004");
        // The same refuel is paid again once the two cards exist; now the card picker opens first.
        pay(repostar);
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof SeleccionaTarjeta);
        assertEquals(menu.getString(R.string.seleccionarTarjeta), text(menu.getWindow().getDecorView(), R.id.ActionBarText));
        View picker = AppDriver.topScreen(menu).getView();
        // One row per card.
        assertEquals(2, ((ViewGroup) picker.findViewById(R.id.ln2)).getChildCount());
        assertNotNull(withText(picker, "**** **** **** 1111"));
        withText(picker, "**** **** **** 0004").performClick();
        AppDriver.waitUntil(() -> AppDriver.shown(menu, ConfirmarPago.class, false) != null && AppDriver.topScreen(menu) == repostar);
        // Reads Repostar's private field "r", the refuel being paid; renaming that field breaks
        // this test.
        Field payment = Repostar.class.getDeclaredField("r");
        payment.setAccessible(true);
        CreditCard picked = SingletonObraro.getInstance().userData.creditCards.get(1);
        assertEquals("**** **** **** 0004", picked.refCard);
        // The refuel must carry the second card's payment id, the one whose masked number ends in
        // 0004.
        assertEquals(picked.idPayment, ((Refueling) payment.get(repostar)).idCard);
        assertTrue(confirm(menu).getView().findViewById(R.id.rlCodigo).isShown());
    }

    @Test
    public void promotionRulesOfARefueling() {
        // (the minimum and the station are checked through the wash screen, the other fuel's label through the refuel)
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // promo arguments are expiry, minimum, station, fuel, discount kind and amount. This
        // expiry yields errorPromotionDates.
        assertEquals(res.getString(R.string.errorPromotionDates), apply(promo("2023-09-30", 0, "0", 0, 2, 5), 40, "12", 1));
        // The promotion's fuel 1 against the refuel's fuel 4: a fuel-type error formatted with the
        // tipoCombustibleSinPlomo label.
        assertEquals(String.format(res.getString(R.string.errorPromotionFuelType), res.getString(R.string.tipoCombustibleSinPlomo)),
                apply(promo("", 0, "0", 1, 2, 5), 40, "12", 4));
        // Discount kind 0 gives the generic vuelvaIntentar error.
        assertEquals(res.getString(R.string.vuelvaIntentar), apply(promo("", 0, "0", 0, 0, 5), 40, "12", 1));

        // the four kinds of discount, on what is charged; the minimum itself passes
        float[][] expected = {{1, 45, 5, 40}, {2, 40, 5, 35}, {3, 44, 4, 40}, {4, 40, 4, 36}};
        for (float[] kind : expected) {
            Refueling r = refueling(40, "12", 1);
            // Minimum 40 on a 40 € refuel passes, and a null result means no error. The amount is
            // 5 for kinds 1 and 2 and 10 for kinds 3 and 4.
            assertNull(r.calculateRefuelingWithPromotion(promo("2030-12-31", 40, "12", 1, (int) kind[0], kind[0] < 3 ? 5 : 10), res));
            assertEquals(kind[1], r.importe_total, 0.001);
            assertEquals(kind[2], r.importe_promocion, 0.001);
            assertEquals(kind[3], r.importe_cobrado, 0.001);
        }
    }

    /**
     * Wraps the int fuel and discount values in their FuelType and DiscountType types.
     */
    static Promotion promo(String expiry, int minimum, String station, int fuel, int discount, int amount) {
        Promotion p = new Promotion();
        p.fechaCaducidad = expiry;
        p.minimumAmount = minimum;
        p.estacionId = station;
        p.fuelType = new Vehicle.FuelType(fuel);
        p.discountType = new Promotion.DiscountType(discount);
        p.amountDiscount = amount;
        return p;
    }

    /**
     * Total and charged start equal, as before any promotion is applied.
     */
    static Refueling refueling(float amount, String station, int fuel) {
        Refueling r = new Refueling();
        r.importe_total = amount;
        r.importe_cobrado = amount;
        r.estacion = station;
        r.combustible = new Vehicle.FuelType(fuel);
        return r;
    }

    /** The error a promotion gives a refueling. */
    static Object apply(Promotion p, float amount, String station, int fuel) {
        // Fails unless the promotion is refused; returns just the promotion entry of the error
        // map.
        HashMap<?, ?> errors = refueling(amount, station, fuel).calculateRefuelingWithPromotion(p, RuntimeEnvironment.getApplication().getResources());
        assertNotNull(errors);
        return errors.get(Refueling.kerrorPromotion);
    }

    @Test
    public void aPromotionGivenByCodeIsMarkedInTheManualCellForAnyListLength() {
        for (int promotions = 0; promotions <= 5; promotions++) {
            ArrayList<Promotion> list = new ArrayList<>();
            for (int i = 0; i < promotions; i++) {
                Promotion p = new Promotion();
                p.promotionId = "p" + i;
                p.promotionCode = "CODE" + i;
                p.promotionTitle = "Promoción " + i;
                list.add(p);
            }
            Promotion byCode = new Promotion();
            byCode.promotionCode = "TECLEADO";
            // Each length gets a new host activity, and commitNow adds the adapter at once, so its
            // cells exist before they are read.
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            PromocionesAdapter adapter = PromocionesAdapter.newInstance(list, byCode);
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, adapter).commitNow();
            AppDriver.idle();

            List<Fragment> cells = adapter.getChildFragmentManager().getFragments();
            View manual = cells.get(cells.size() - 1).getView();
            boolean right = promotions % 2 == 1;
            assertEquals("list of " + promotions, "TECLEADO", text(manual, right ? R.id.promocionDescription2 : R.id.promocionDescription1));
            assertEquals("list of " + promotions, View.VISIBLE, manual.findViewById(right ? R.id.aplicadoRight : R.id.aplicadoLeft).getVisibility());
        }
    }
}
