package obraro.com.obraro;

import static obraro.com.obraro.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import obraro.com.obraro.Obraro.DatosTarjeta;
import obraro.com.obraro.Obraro.MisDatos;
import obraro.com.obraro.Obraro.NuevaTarjeta;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.CreditCard;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Cards with a bank that approves cards (ApprovingGateway): add, edit, delete, and the card's checks (picking a card to pay: RepostarTest). */
@RunWith(RobolectricTestRunner.class)
public class TarjetasAprobadasTest {

    @ClassRule
    public static final ExternalResource server = StubServer.running(ApprovingGateway.class);

    /**
     * Asks the server for the user's cards and then reads them from the singleton's userData.
     * Assertions thus compare against what was stored, not against what the list shows.
     */
    private static List<CreditCard> onServer() {
        UserController.getCreditCardsForUser();
        return SingletonObraro.getInstance().userData.creditCards;
    }

    /**
     * Taps the list row with the given text and waits until the card detail is on top and resumed,
     * returning its view for further input.
     */
    private static View openCard(PMenu menu, View list, String row) {
        withText(list, row).performClick();
        waitUntil(() -> topScreen(menu) instanceof DatosTarjeta && topScreen(menu).isResumed());
        return topScreen(menu).getView();
    }

    /**
     * GUARDAR returns to MisDatos, so the wait ends once the list is on top again.
     */
    private static void save(PMenu menu, View card) {
        withText(card, "GUARDAR").performClick();
        waitUntil(() -> topScreen(menu) instanceof MisDatos);
    }

    @Test
    public void aCardIsAddedOnTheBankPageThenEditedAndDeleted() throws Exception {
        PMenu menu = startLoggedIn(registerUser("clave1234", false), "clave1234");
        View list = openFromAccountSheet(menu, R.id.misTarjetas, MisDatos.class).getView();
        list.findViewById(R.id.image_anadir).performClick();
        waitUntil(() -> topScreen(menu) instanceof NuevaTarjeta && topScreen(menu).isResumed());
        WebView web = topScreen(menu).getView().findViewById(R.id.webView);
        // The card is sent only after the WebView reports a loaded URL.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);

        sendCardOnBankPage(web, "4111111111111111");
        waitUntil(() -> "Tarjeta añadida correctamente".equals(lastAlertMessage()));
        assertNotNull(withText(list, "**** **** **** 1111"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the new card opens at once, with no way back but saving or deleting it
        waitUntil(() -> topScreen(menu) instanceof DatosTarjeta && topScreen(menu).isResumed());
        // The masked number, as the list shows it, becomes the action bar title.
        assertEquals("**** **** **** 1111", ((TextView) menu.findViewById(R.id.ActionBarText)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.ActionBarImageLeft).getVisibility());
        View card = topScreen(menu).getView();
        input(card, "Alias de la tarjeta").setText("Trabajo");
        // The work GUARDAR starts is held back as Runnables, so the save's answer can be released
        // only once the app is in the background.
        List<Runnable> held = holdBackgroundWork();
        withText(card, "GUARDAR").performClick();
        // the app goes to the background before the answer, which shows once the user is back
        inBackgroundWhile(held);
        waitUntil(() -> topScreen(menu) instanceof MisDatos);
        assertNotNull(withText(list, "Trabajo"));
        // Index 0 is the only card this user has, and the server copy carries the new alias.
        assertEquals("Trabajo", onServer().get(0).alias);

        card = openCard(menu, list, "Trabajo");
        withText(card, "ELIMINAR").performClick();
        assertEquals("¿Seguro que quieres eliminar esta tarjeta?", lastAlertMessage());
        // Cancelling the confirmation keeps the card, so the server still has exactly one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, onServer().size());
        withText(card, "ELIMINAR").performClick();
        held = holdBackgroundWork();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the user goes back before the answer: the card still leaves the list
        back(menu);
        // The delete's answer is released only after back(menu), so the removal must still reach
        // the list after the card screen was left.
        held.forEach(Runnable::run);
        waitUntil(() -> topScreen(menu) instanceof MisDatos && withText(list, "Trabajo") == null);
        assertTrue(onServer().isEmpty());
    }

    @Test
    public void cardChecks() throws Exception {
        // The card is added for this user before the app starts, so the list already shows its
        // masked row.
        String email = registerUser("clave1234", false);
        addCard(email, "clave1234", "4111111111111111");
        PMenu menu = startLoggedIn(email, "clave1234");
        View list = openFromAccountSheet(menu, R.id.misTarjetas, MisDatos.class).getView();
        View card = openCard(menu, list, "**** **** **** 1111");
        // a company card of a private user needs the company's data, its plate included
        marker(card, "Empresa").performClick();
        waitUntil(() -> withText(card, "Teléfono de la empresa") != null);
        // With the company fields still empty, the first missing field reported is the plate
        // (Matrícula).
        withText(card, "GUARDAR").performClick();
        assertEquals("El campo Matrícula es obligatorio", lastAlertMessage());
        // One value fills all eight company fields, so the plate read back from the server below
        // is that same string.
        for (String label : new String[] {"Matrícula", "Razón social", "CIF", "Dirección", "Ciudad", "Provincia", "Código postal", "Teléfono de la empresa"})
            input(card, label).setText("B12345674");
        save(menu, card);
        assertEquals(CreditCard.CreditCardType.CompanyCard.getValue(), onServer().get(0).cardType.getValue());
        assertEquals("B12345674", onServer().get(0).matricula);

        // back to a private card: its company data are dropped, and an alias with quotes is kept as typed
        View again = openCard(menu, list, "**** **** **** 1111");
        // Reopening the card shows the stored company data, here in the business name field.
        assertEquals("B12345674", value(again, "Razón social"));
        input(again, "Alias de la tarjeta").setText("Coche \"azul\"");
        ((View) withText(again, "Particular").getParent()).findViewById(R.id.frame_select2).performClick();
        save(menu, again);
        assertEquals(CreditCard.CreditCardType.ParticularCard.getValue(), onServer().get(0).cardType.getValue());
        // Switching to a private card stores an empty plate instead of keeping the old one.
        assertEquals("", onServer().get(0).matricula);
        assertEquals("Coche \"azul\"", onServer().get(0).alias);

        // a company user's cards carry no company fields
        String company = registerUser("clave1234", true);
        addCard(company, "clave1234", "5500000000000004");
        PMenu company2 = startLoggedIn(company, "clave1234");
        View card2 = openCard(company2, openFromAccountSheet(company2, R.id.misTarjetas, MisDatos.class).getView(), "**** **** **** 0004");
        assertNotNull(withText(card2, "Empresa"));
        assertNull(withText(card2, "Matrícula"));
    }
}
