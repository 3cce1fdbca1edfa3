package obraro.com.obraro;

import static obraro.com.obraro.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import obraro.com.obraro.Obraro.MisDatos;
import obraro.com.obraro.Obraro.NuevaTarjeta;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Singleton.SingletonObraro;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Cards with the stand-in's bank as it is by default (it declines every card): adding a card that fails. */
@RunWith(RobolectricTestRunner.class)
public class TarjetasTest {

    @ClassRule
    public static final ExternalResource server = StubServer.running();

    /** My cards → "Añadir": the bank page's WebView once NuevaTarjeta has loaded its first page. */
    private static WebView openNewCard(PMenu menu) {
        // The account sheet opens MisDatos, and its add image leads to NuevaTarjeta.
        openFromAccountSheet(menu, R.id.misTarjetas, MisDatos.class).getView().findViewById(R.id.image_anadir).performClick();
        waitUntil(() -> topScreen(menu) instanceof NuevaTarjeta && topScreen(menu).isResumed());
        WebView web = topScreen(menu).getView().findViewById(R.id.webView);
        // Returns only once the WebView has loaded a page, so callers can rely on a last-loaded
        // URL being set.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    @Test
    public void aDeclinedCardIsReportedAndTheScreenCloses() throws Exception {
        PMenu menu = startLoggedIn(registerUser("clave1234", false), "clave1234");
        WebView web = openNewCard(menu);
        // The first page loaded is altapagobanco.php carrying a pago parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://app.fuelapp.example/altapagobanco.php?pago="));

        sendCardOnBankPage(web, "4111111111111111");
        assertEquals("El banco ha denegado la tarjeta", lastAlertMessage());
        // After the decline the WebView is hidden and only the alert remains; confirming it
        // returns to the list with nothing stored.
        assertEquals(View.GONE, web.getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> topScreen(menu) instanceof MisDatos);
        assertTrue(SingletonObraro.getInstance().userData.creditCards.isEmpty());
    }

    @Test
    public void theBankAnswerGivesItsMessage() {
        PMenu menu = startLoggedIn(registerUser("clave1234", false), "clave1234");
        WebView web = openNewCard(menu);
        // The client is taken from the shadow, so page events can be fed to it without a real bank
        // page.
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The resultado parameter on the failure page picks the message. The test expects 111 to
        // give the 3D Secure text, while 999 and a URL with no resultado give the generic one.
        client.onPageStarted(web, "https://app.fuelapp.example/pagobancoko.php?resultado=111", null);
        assertEquals("La tarjeta no tiene activado el pago seguro (3D Secure)", lastAlertMessage());
        client.onPageStarted(web, "https://app.fuelapp.example/pagobancoko.php?resultado=999", null);
        assertEquals("No se ha podido añadir la tarjeta", lastAlertMessage());
        client.onPageStarted(web, "https://app.fuelapp.example/pagobancoko.php", null);
        assertEquals("No se ha podido añadir la tarjeta", lastAlertMessage());
        // A load error gives the retry message instead of a result message.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", "https://app.fuelapp.example/tarjeta.php");
        assertEquals("Se ha producido un error. Vuelve a intentarlo.", lastAlertMessage());
    }

    @Test
    public void theCardsAskedForJustBeforeLeavingTheAppOpenOnTheNextTap() {
        PMenu menu = startLoggedIn(registerUser("clave1234", false), "clave1234");
        menu.findViewById(R.id.ActionBarTextLeft).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The default handler is replaced by one that records the throwable, so a crash on any
        // thread fails the assertion below instead of going unseen; finally restores the old
        // handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // the user leaves the app while the cards load: the screen may no longer open
            sheet.findViewById(R.id.misTarjetas).performClick();
            // Pausing and stopping the menu right after the tap leaves the app while the cards
            // request is still pending; twenty idle passes let the pending work run.
            menuController.pause().stop();
            for (int i = 0; i < 20; i++)
                idle();
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Back in the foreground, another tap on the same sheet entry must open MisDatos.
        menuController.start().resume();
        sheet.findViewById(R.id.misTarjetas).performClick();
        waitUntil(() -> topScreen(menu) instanceof MisDatos);
    }
}
