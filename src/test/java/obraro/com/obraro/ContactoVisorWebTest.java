/*
 * Robolectric tests that log a new user into the main menu against a stub server. They open the
 * contact screen and the in-app web viewer from the menu's account sheet, then check the intents
 * and URLs that result. The helper menu registers and logs in, titulo reads the action bar title,
 * and web waits for the viewer before returning its WebView. Started activities are read from the
 * menu shadow's queue, so tests empty it before acting and older intents are not matched.
 */
package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import obraro.com.obraro.Obraro.Contacto;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.VisorWebView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact screen's intents and the in-app web viewer, from the menu's account sheet. */
@RunWith(RobolectricTestRunner.class)
public class ContactoVisorWebTest {

    /**
     * One stub server for the whole class, started before the first test and stopped after the
     * last, as an ExternalResource class rule does.
     */
    @ClassRule
    public static final ExternalResource server = StubServer.running();

    private static PMenu menu() {
        // Registers a new user on each call, so the tests share no account state, and logs in with
        // the same password.
        return AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
    }

    private static String titulo(PMenu menu) {
        return ((TextView) menu.findViewById(R.id.ActionBarText)).getText().toString();
    }

    private static WebView web(PMenu menu) {
        // The viewer appears asynchronously, so the wait checks both its type and a non-null view
        // before findViewById is called on it.
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof VisorWebView && AppDriver.topScreen(menu).getView() != null);
        return AppDriver.topScreen(menu).getView().findViewById(R.id.webView);
    }

    @Test
    public void contactoLlamaYAbreLasPaginas() {
        PMenu menu = menu();
        while (shadowOf(menu).getNextStartedActivity() != null) ;
        // The empty loop above drains intents started earlier, such as during login, so
        // getNextStartedActivity below returns only what the contact buttons start.
        AppDriver.openFromAccountSheet(menu, R.id.atencionClienteButton, Contacto.class);
        assertEquals(menu.getString(R.string.contactoMenu), titulo(menu));

        View contacto = AppDriver.topScreen(menu).getView();
        contacto.findViewById(R.id.telcontacto).performClick();
        // getNextStartedActivity pops the oldest queued intent, so each click is checked against
        // its own intent.
        Intent llamada = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:" + menu.getString(R.string.telContact), llamada.getDataString());
        // Each of these three buttons must open an external https page with ACTION_VIEW; the exact
        // addresses are not pinned.
        for (int boton : new int[]{R.id.incidencias, R.id.faq, R.id.ubicacion_gasolineras}) {
            contacto.findViewById(boton).performClick();
            Intent navegador = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, navegador.getAction());
            assertTrue(navegador.getDataString().startsWith("https://"));
        }
    }

    @Test
    public void elVisorMuestraCondicionesPrivacidadYEnlacesDePromociones() {
        PMenu menu = menu();
        AppDriver.openFromAccountSheet(menu, R.id.condicionesUsoMenuBottom, VisorWebView.class);
        // The shadow's getLastLoadedUrl reports the URL the viewer asked the WebView to load; no
        // page is fetched.
        assertEquals("https://www.company.example/index.php/aviso-legal-app", shadowOf(web(menu)).getLastLoadedUrl());
        assertEquals(menu.getString(R.string.condicionesUso), titulo(menu));
        // Closing the viewer and waiting for an empty fragment list restores the menu title before
        // the next sheet item is opened.
        menu.DesencuarFragment(false);
        AppDriver.waitUntil(() -> menu.getMainFragments().isEmpty());
        assertEquals(menu.getString(R.string.menuTitle), titulo(menu));

        AppDriver.openFromAccountSheet(menu, R.id.politicaPrivacidadButton, VisorWebView.class);
        assertEquals("https://www.company.example/index.php/priva", shadowOf(web(menu)).getLastLoadedUrl());
        assertEquals(menu.getString(R.string.policticaPrivacidad), titulo(menu));
        menu.DesencuarFragment(false);
        AppDriver.waitUntil(() -> menu.getMainFragments().isEmpty());

        // a promotion category that is a link (the stand-in's "Novedades") opens in the viewer
        menu.findViewById(R.id.menu_promociones).performClick();
        // A one-slot array lets the lambda, which can only capture effectively final locals, pass
        // the found view out of waitUntil.
        View[] novedades = new View[1];
        // The promotions list loads in the background, so the text lookup repeats until a
        // Novedades view appears in the container.
        AppDriver.waitUntil(() -> (novedades[0] = AppDriver.withText(menu.findViewById(R.id.container), "Novedades")) != null);
        novedades[0].performClick();
        assertEquals("https://app.fuelservice.example/web/pagina.php?p=novedades", shadowOf(web(menu)).getLastLoadedUrl());
        assertEquals("Novedades", titulo(menu));
    }

    @Test
    public void enlacesIntentDelVisor() {
        PMenu menu = menu();
        AppDriver.openFromAccountSheet(menu, R.id.condicionesUsoMenuBottom, VisorWebView.class);
        WebView web = web(menu);
        // The viewer's WebViewClient is driven directly with crafted URLs; a true return means the
        // client handled the link instead of the WebView loading it.
        WebViewClient cliente = shadowOf(web).getWebViewClient();
        String terminos = shadowOf(web).getLastLoadedUrl();
        // After an app that accepts the links is installed, the queue is emptied so the checks
        // below see only intents started by these links.
        AppDriver.installBrowser();
        while (shadowOf(menu).getNextStartedActivity() != null) ;

        // an app that takes the link opens it, whatever component the page names
        assertTrue(cliente.shouldOverrideUrlLoading(web, "intent://www.example.com/oferta#Intent;scheme=https;component=com.example.navegador/.Interna;end"));
        Intent abierto = shadowOf(menu).getNextStartedActivity();
        assertEquals("https://www.example.com/oferta", abierto.getDataString());
        // The component named in the intent URI is dropped and CATEGORY_BROWSABLE is added, so the
        // page cannot target a particular app component.
        assertNull(abierto.getComponent());
        assertTrue(abierto.hasCategory(Intent.CATEGORY_BROWSABLE));
        // no app for it and no fallback: nothing happens
        assertTrue(cliente.shouldOverrideUrlLoading(web, "intent://sitio#Intent;scheme=desconocido;end"));
        assertNull(shadowOf(menu).getNextStartedActivity());
        // The viewer still shows the terms page captured before the links were tried.
        assertEquals(terminos, shadowOf(web).getLastLoadedUrl());
        // no app, or a store link even with an app for it: the fallback page loads in the viewer
        assertTrue(cliente.shouldOverrideUrlLoading(web, "intent://sitio#Intent;scheme=desconocido;S.browser_fallback_url="
                + Uri.encode("https://app.fuelservice.example/web/pagina.php?p=club") + ";end"));
        // The fallback is URI-encoded because its own ? and = would otherwise break the intent
        // URI's parameter syntax.
        assertEquals("https://app.fuelservice.example/web/pagina.php?p=club", shadowOf(web).getLastLoadedUrl());
        // The host is a store page and an https app exists, yet the fallback loads in the viewer
        // and no activity is started.
        assertTrue(cliente.shouldOverrideUrlLoading(web, "intent://play.google.com/store/apps/details?id=x#Intent;scheme=https;S.browser_fallback_url="
                + Uri.encode("https://app.fuelservice.example/web/pagina.php?p=ofertas") + ";end"));
        assertEquals("https://app.fuelservice.example/web/pagina.php?p=ofertas", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(menu).getNextStartedActivity());
        // other links load in place
        assertFalse(cliente.shouldOverrideUrlLoading(web, "https://app.fuelservice.example/web/pagina.php?p=novedades"));
    }
}
