/*
 * Tests the notices the app shows: pop-up windows after log-in, badge counts sent to the launcher,
 * push messages handled by MyFirebaseMessagingService, the push token's registration and the
 * store-version check. A push is shown as an alert while the menu is in front and as a system
 * notification otherwise. Badge counts come from the broadcasts Robolectric records, and request
 * counts come from StubServer's log file. That log keeps lines from earlier tests, so each test
 * compares a count taken before an action with one taken after it. Before each test, a launcher
 * receiver is registered and the app is marked as not alive.
 */
package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import obraro.com.obraro.Obraro.MyFirebaseMessagingService;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.PopUpView;
import obraro.com.obraro.Obraro.SplashActivity;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stand-in's pop-ups and the launcher badge, push messages and the token, the store-version check. */
@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

    /**
     * Started once for the class with no gateway argument, unlike the card tests that pass
     * ApprovingGateway.
     */
    @ClassRule
    public static final ExternalResource server = StubServer.running();

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The host's part: a launcher that shows badges (it takes ShortcutBadger's broadcast); and no screen in front yet. */
    @Before
    public void lanzadorConInsignias() {
        // A receiver with the BADGE_COUNT_UPDATE filter gives the badge broadcasts a launcher that
        // accepts them.
        ComponentName lanzador = new ComponentName("com.example.lanzador", "com.example.lanzador.Insignias");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(lanzador);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(lanzador, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        // The singleton keeps its values from one test to the next, so the flag is reset here
        // rather than left over from an earlier test's menu.
        SingletonObraro.getInstance().isAppAlive = false;
    }

    /** The badge counts the launcher has been sent, in order. */
    private List<Integer> insignias() {
        List<Integer> cuentas = new ArrayList<>();
        // getBroadcastIntents holds every broadcast of the test in the order sent; other actions
        // are skipped, and a broadcast without a badge_count extra would show as -1.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (i.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE"))
                cuentas.add(i.getIntExtra("badge_count", -1));
        return cuentas;
    }

    /** The host's part of a push: the FCM intent handed to the app's messaging service. */
    private static void push(String mensaje, String insignia, String imagen) {
        // The badge and imageUrl extras are added only when given, so null means the extra is
        // absent, which differs from the empty badge "" used in insigniaDelPushYAvisoSinImagen.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", mensaje);
        if (insignia != null)
            i.putExtra("badge", insignia);
        if (imagen != null)
            i.putExtra("imageUrl", imagen);
        // A new service instance is set up for each push, and handleIntent processes the intent as
        // FCM delivers it.
        Robolectric.setupService(MyFirebaseMessagingService.class).handleIntent(i);
    }

    /** How many of the given requests the stand-in has answered (its log). */
    private static long peticiones(String peticion) {
        try {
            // Counts the log lines that contain the fragment, e.g. "/registerDevice.php -> 200".
            return Files.readAllLines(Paths.get("target/stub-server.log"), StandardCharsets.UTF_8).stream().filter(l -> l.contains(peticion)).count();
        } catch (java.io.IOException e) {
            // The checked exception is wrapped because this method is called inside waitUntil's
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static PopUpView ventana(PMenu menu, Fragment anterior) {
        Fragment[] f = new Fragment[1];
        // Every pop-up uses the "dialog" tag, so the wait is for a fragment other than the
        // previous one whose view already exists; passing null accepts the first pop-up shown.
        AppDriver.waitUntil(() -> (f[0] = menu.getSupportFragmentManager().findFragmentByTag("dialog")) != anterior
                && f[0] instanceof PopUpView && f[0].getView() != null);
        return (PopUpView) f[0];
    }

    @Test
    public void lasVentanasSeMuestranUnaTrasOtraYQuedanLeidas() {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");

        PopUpView texto = ventana(menu, null);
        assertTrue(((TextView) texto.getView().findViewById(R.id.popupInstucciones)).getText().toString().startsWith("Bienvenido"));
        texto.getView().findViewById(R.id.cerrarButton).performClick();

        // The second window shows a web page, and the test checks the URL its WebView loaded.
        PopUpView web = ventana(menu, texto);
        assertEquals("https://app.fuelservice.example/web/pagina.php?p=novedades",
                shadowOf((WebView) web.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        web.getView().findViewById(R.id.cerrarButton).performClick();

        PopUpView imagen = ventana(menu, web);
        View barra = imagen.getView().findViewById(R.id.bottonLayout);
        // The test waits for the bottom bar to show before checking that the image view has a
        // drawable.
        AppDriver.waitUntil(() -> barra.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) imagen.getView().findViewById(R.id.imageInstructions)).getDrawable());
        imagen.getView().findViewById(R.id.cerrarButton).performClick();

        // Closing marks the windows as read on the server, so the test waits until the unread list
        // it returns is empty.
        AppDriver.waitUntil(() -> ((List<?>) UserController.getGloboNotifications().getObjectResponse()).isEmpty());
        assertEquals(Arrays.asList(2, 1, 0, 0), insignias());
    }

    @Test
    public void elPushSeMuestraDelanteYComoAvisoDetras() {
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-de-prueba"));
        // Taken before the token is sent, so the later wait catches only this test's registration.
        long registros = peticiones("/registerDevice.php -> 200");
        // the splash asks Firebase for the token, which fails here: the one received is kept and sent at log-in
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        // The token from the NEW_TOKEN intent is kept and is the one sent after log-in.
        assertEquals("token-de-prueba", SingletonObraro.getInstance().currentDeviceNotificationID);
        AppDriver.waitUntil(() -> peticiones("/registerDevice.php -> 200") > registros);

        ventana(menu, null); // the resume's pop-ups set the badge first
        push("Hoy lavado gratis", "3", null);
        // With the menu in front, the push becomes an alert dialog and no notification; its badge
        // "3" is the last count sent.
        AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Hoy lavado gratis", AppDriver.lastAlertMessage());
        assertEquals(Integer.valueOf(3), insignias().get(insignias().size() - 1));
        assertTrue(shadowOf(avisos).getAllNotifications().isEmpty());

        // Once the menu is paused, the next push goes to the notification manager, with its
        // picture fetched from the URL and a tap that opens SplashActivity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        push("Nueva promoción", null, "https://app.fuelservice.example/imagenes/600x300_1E88E5_round.png");
        AppDriver.waitUntil(() -> shadowOf(avisos).getAllNotifications().size() == 1);
        Notification aviso = shadowOf(avisos).getAllNotifications().get(0);
        assertEquals("Nueva promoción", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(aviso.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(SplashActivity.class.getName(), shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void insigniaDelPushYAvisoSinImagen() {
        // A push without a badge sends no broadcast; "7" sends 7, and both "" and "0" send 0,
        // which gives [7, 0, 0].
        push("uno", null, null);
        assertTrue(insignias().isEmpty());
        push("dos", "7", null);
        push("tres", "", null);
        push("cuatro", "0", null);
        assertEquals(Arrays.asList(7, 0, 0), insignias());

        // the picture cannot be fetched: the notification is posted all the same
        push("cinco", null, "https://app.fuelservice.example/imagenes/no-existe.png");
        // No activity runs in this test, so all five pushes become notifications; the wait covers
        // the picture fetch for the fifth.
        AppDriver.waitUntil(() -> shadowOf(avisos).getAllNotifications().size() == 5);
        List<String> textos = new ArrayList<>();
        for (Notification n : shadowOf(avisos).getAllNotifications())
            textos.add(n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(textos.containsAll(Arrays.asList("uno", "dos", "tres", "cuatro", "cinco")));
        assertEquals(1, avisos.getNotificationChannels().size());   // all in one channel
    }

    @Test
    public void sinAvisoDeVersionCuandoLaTiendaTieneLaMisma() {
        // Counts the store page fetches made before this start, so the wait below sees only the
        // new one.
        long fichas = peticiones("play.google.com/store/apps/details -> 200");
        AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        ThreadPoolExecutor tareas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The test waits until the store page has been fetched and the AsyncTask pool has no
        // running task, so the version check has finished in the background.
        AppDriver.waitUntil(() -> peticiones("play.google.com/store/apps/details -> 200") > fichas && tareas.getActiveCount() == 0);
        // The check's result is posted to the main looper; running it once lets any alert appear
        // before the assertion that none did.
        AppDriver.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
