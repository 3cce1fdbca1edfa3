/*
 * Drives the start, log-in, forgot-password, nearest-station and info paths through the app's real
 * activities under Robolectric, with the StubServer class rule serving every test of the class.
 * The helpers build a LoginActivity either directly or through SplashActivity, clear the intents
 * it fires when created, then type into txtUser and txtPassword and tap btnLogin. Server answers
 * come after the tap, so the error-path tests wait on AppDriver.lastAlertMessage instead of
 * reading it once. Network loss is made by setting the shadow ConnectivityManager's active network
 * to null, and undone by restoring the NetworkInfo saved beforehand.
 */
package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.Obraro.CategoriasPromociones;
import obraro.com.obraro.Obraro.LoginActivity;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.SecurePrefs;
import obraro.com.obraro.Obraro.SplashActivity;
import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.Obraro.VisorWebView;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;

import java.util.ArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, deep link, log in, forgot password, nearest station and info, from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @ClassRule
    public static final ExternalResource server = StubServer.running();

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(int id) {
        return app().getString(id);
    }

    /** The login screen the splash opens, with the splash's intent and its Control extra. */
    private static LoginActivity loginFromSplash(Intent splashIntent) {
        // The splash is built with the caller's intent, so a test can pass a plain start or a deep
        // link; the assertion after it fails the test if the splash chose any screen but login.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        Intent next = AppDriver.nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login activity is built from the splash's own intent, so its getIntent() carries the
        // Control extra the splash set, which the tests read back.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(login).clearNextStartedActivities();   // the location permission request
        return login;
    }

    private static LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clearNextStartedActivities();   // the location permission request
        // btnYaTengoUsuario is tapped before any logIn call, which then types into txtUser and
        // txtPassword and taps btnLogin.
        login.findViewById(R.id.btnYaTengoUsuario).performClick();
        return login;
    }

    private static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.txtUser)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    private static void waitForDialog(String message) {
        // Each check compares against the newest alert's message, so an older dialog with other
        // text does not end the wait.
        AppDriver.waitUntil(() -> message.equals(AppDriver.lastAlertMessage()));
    }

    // Start
    @Test
    public void storedCredentialsLogInByThemselvesAndOpenTheMenu() {
        String email = AppDriver.registerUser("clave1234", false);

        // startLoggedIn goes through the automatic log-in, so the assertions below check what it
        // leaves: the singleton's user, more than one station loaded, the e-mail in SecurePrefs
        // slot 0 and a visible menu_repostar tile.
        PMenu menu = AppDriver.startLoggedIn(email, "clave1234");

        assertEquals(email, SingletonObraro.getInstance().userData.email);
        assertTrue(SingletonObraro.getInstance().gasStationList.size() > 1);
        assertEquals(email, SecurePrefs.loadPreferences()[0]);
        assertTrue(menu.findViewById(R.id.menu_repostar).isShown());
    }

    // Start, error paths: offline, and a log-in the server refuses
    @Test
    public void theSplashSendsOfflineAndRefusedLogInsToLoginWithTheirDialog() {
        AppDriver.startFirebase();
        String email = AppDriver.registerUser("clave1234", false);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the offline case; without
        // restoring it, the refused-log-in case below would also fail as offline.
        NetworkInfo online = cm.getActiveNetworkInfo();

        // The stored credentials are correct, so only the missing network sends the splash to
        // login in this first case.
        SecurePrefs.savePreferences(email, Utils.md5("clave1234"));
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = loginFromSplash(new Intent(app(), SplashActivity.class));
        assertEquals(LoginActivity.Control.NoHayInternet, login.getIntent().getSerializableExtra(LoginActivity.CONST_CONTROL));
        assertEquals(text(R.string.errorConexion), AppDriver.lastAlertMessage());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Online again, the hash of a wrong password is stored, so the server refuses it, the
        // splash passes LoginIncorrect, and the e-mail stays in the user field.
        SecurePrefs.savePreferences(email, Utils.md5("otraClave"));
        login = loginFromSplash(new Intent(app(), SplashActivity.class));
        assertEquals(LoginActivity.Control.LoginIncorrect, login.getIntent().getSerializableExtra(LoginActivity.CONST_CONTROL));
        assertEquals(text(R.string.errorUsuarioPassword), AppDriver.lastAlertMessage());
        assertEquals(email, ((EditText) login.findViewById(R.id.txtUser)).getText().toString());
    }

    // Deep link
    @Test
    public void aDeepLinkIsOpenedByTheMenuAfterTheAutomaticLogIn() {
        AppDriver.startFirebase();
        String email = AppDriver.registerUser("clave1234", false);
        // The scheme is read from SplashActivity's ACTION_VIEW intent filter in the manifest, so
        // the test follows whatever scheme the app declares; with several such filters, the first
        // scheme of the last one is used.
        String scheme = null;
        for (IntentFilter filter : shadowOf(app().getPackageManager())
                .getIntentFiltersForActivity(new ComponentName(app(), SplashActivity.class)))
            if (filter.hasAction(Intent.ACTION_VIEW))
                scheme = filter.getDataScheme(0);
        String link = "https://app.fuelservice.example/web/pagina.php?p=ofertas";

        SecurePrefs.savePreferences(email, Utils.md5("clave1234"));
        // The target URL travels as param1; the splash must store it in SingletonObraro.urlToOpen
        // before moving on, as the next assertion checks.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://abrir?param1=" + link));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, deepLink).setup().get();
        assertEquals(link, SingletonObraro.getInstance().urlToOpen);
        Intent next = AppDriver.nextStarted(splash);
        assertEquals(PMenu.class.getName(), next.getComponent().getClassName());
        PMenu menu = Robolectric.buildActivity(PMenu.class, next).setup().get();
        // idle lets the menu finish opening the link; afterwards urlToOpen must read as empty,
        // which the last assertion checks.
        AppDriver.idle();

        // the promotions, then the viewer on top of them (a pop-up of the stand-in may come after)
        java.util.List<Fragment> screens = menu.getSupportFragmentManager().getFragments();
        assertTrue(screens.get(0) instanceof CategoriasPromociones);
        // Index 1 is read rather than the last fragment, because a pop-up may be added after the
        // viewer.
        Fragment viewer = screens.get(1);
        assertTrue(viewer instanceof VisorWebView);
        WebView web = viewer.getView().findViewById(R.id.webView);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        assertEquals("", SingletonObraro.getInstance().urlToOpen);
    }

    // Log-in (the log-out, and the user it keeps: MenuTest)
    @Test
    public void logInOpensTheMenuAndKeepsTheCredentials() {
        AppDriver.startFirebase();
        String email = AppDriver.registerUser("clave1234", false);
        LoginActivity login = openLogin();

        // On success the login activity starts PMenu and finishes, and SecurePrefs holds the
        // e-mail at index 0 and the MD5 of the typed password at index 1.
        logIn(login, email, "clave1234");
        Intent next = AppDriver.nextStarted(login);
        assertEquals(PMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(email, SecurePrefs.loadPreferences()[0]);
        assertEquals(Utils.md5("clave1234"), SecurePrefs.loadPreferences()[1]);
    }

    // Log-in, error paths: empty fields, no connection, wrong password, a new device (e-mail sent) and a device not authorised
    @Test
    public void refusedLogInsShowTheirDialogs() {
        AppDriver.startFirebase();
        String email = AppDriver.registerUser("clave1234", false);
        // This direct check makes the phone the user's first device, so the wrong-password case
        // below fails on the password alone.
        assertEquals(200, UserController.validateCredentials(email, Utils.md5("clave1234")));   // the user's first device
        LoginActivity login = openLogin();

        // An empty password is refused at once without a server answer, which is why this case
        // reads the alert without waiting.
        logIn(login, email, "");
        assertEquals(text(R.string.errorCamposIncompletos), AppDriver.lastAlertMessage());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the click leads to errorConexion, which is shown later, hence
        // the wait.
        logIn(login, email, "clave1234");
        waitForDialog(text(R.string.errorConexion));
        shadowOf(cm).setActiveNetworkInfo(online);

        logIn(login, email, "otraClave");
        waitForDialog(text(R.string.errorUsuarioPassword));

        SecurePrefs.deleteTokenDevice(email);   // this phone is now a second device of the user
        // With the token gone, the server treats the phone as a new device and answers with the
        // e-mail notice under the aviso title, matching code 9998 in LoginRulesTest.
        logIn(login, email, "clave1234");
        waitForDialog(text(R.string.emailSent));
        assertEquals(text(R.string.aviso), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        logIn(login, email, "clave1234");   // before the e-mail's link is followed
        waitForDialog(text(R.string.errorToken));
        // None of these refusals started an activity, so the login screen stays open.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // Forgot password, and an e-mail the server does not know
    @Test
    public void forgotPasswordSendsTheRequestAndShowsTheAnswer() {
        AppDriver.startFirebase();
        String email = AppDriver.registerUser("clave1234", false);
        // Storing the e-mail with a null password lets the forgot-password dialog prefill the
        // e-mail field, as checked below.
        SecurePrefs.savePreferences(email, null);
        LoginActivity login = openLogin();

        login.findViewById(R.id.recordarContraseña).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.envioPasswordTitle), shadowOf(ask).getMessage().toString());
        assertEquals(email, ((EditText) ask.findViewById(R.id.edit)).getText().toString());
        // Confirming sends the request for the prefilled e-mail; once passwordEnviado shows, the
        // old hash no longer logs in.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialog(text(R.string.passwordEnviado));
        assertEquals(402, UserController.validateCredentials(email, Utils.md5("clave1234")));   // the server made a new one

        login.findViewById(R.id.recordarContraseña).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.edit)).setText("nadie@example.com");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialog(text(R.string.vuelvaIntentar));
    }

    // Nearest station and directions
    @Test
    public void theLoginScreenShowsTheNearestStationAndOpensDirections() {
        AppDriver.startFirebase();
        // Fine location is granted and every provider enabled; the assertNull below then checks
        // that building the screen raised no alert.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getAllProviders())
            shadowOf(locationManager).setProviderEnabled(provider, true);
        SingletonObraro.getInstance().gasStationList = new ArrayList<>();   // none yet: the login screen loads them
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(AppDriver.lastAlertMessage());
        // The stations arrive from the server after the screen is created, so the position is
        // simulated only once more than one is loaded.
        AppDriver.waitUntil(() -> SingletonObraro.getInstance().gasStationList.size() > 1);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        // From 40.45,-3.69 to the station at 40.4605,-3.6893: 0.0105° of latitude is about 1.167
        // km and 0.0007° of longitude here about 0.06 km, about 1.1685 km in all, shown rounded as
        // 1.17 Km.
        here.setLatitude(40.45);   // about 1.2 km south of the stand-in's "Estación Castellana"
        here.setLongitude(-3.69);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        AppDriver.idle();

        View panel = login.findViewById(R.id.frame_location);
        assertTrue(panel.isShown());
        assertEquals("Estación Castellana", ((TextView) login.findViewById(R.id.txtNomGasolinera)).getText().toString());
        // Prices show three decimals followed by the €/L unit.
        assertEquals("1.589 €/L", ((TextView) login.findViewById(R.id.txt_sin_plomo_menu)).getText().toString());
        assertEquals("1.459 €/L", ((TextView) login.findViewById(R.id.txt_diesel_menu)).getText().toString());
        assertEquals("1.529 €/L", ((TextView) login.findViewById(R.id.txt_diesel_plus_menu)).getText().toString());
        assertEquals("1.17 Km", ((TextView) login.findViewById(R.id.txt_go_to_map_menu)).getText().toString());

        login.findViewById(R.id.frame_go_to_map).performClick();
        Intent directions = shadowOf(login).getNextStartedActivity();
        // Directions go to the maps app by package name, with saddr the simulated position and
        // daddr the station's coordinates.
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?saddr=40.45,-3.69&daddr=40.4605,-3.6893", directions.getDataString());

        // the menu's panel, after logging in at the same place
        AppDriver.setLocation(40.45, -3.69);
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        assertEquals("Estación Castellana", ((TextView) menu.findViewById(R.id.txtNomGasolinera)).getText().toString());
        assertEquals("1.17 Km", ((TextView) menu.findViewById(R.id.txt_go_to_map_menu)).getText().toString());
        // Clears the intents queued while the menu started, so the next read is the one from the
        // directions tap.
        shadowOf(menu).clearNextStartedActivities();
        menu.findViewById(R.id.frame_go_to_map).performClick();
        assertEquals(directions.getDataString(), shadowOf(menu).getNextStartedActivity().getDataString());
    }

    // How the app works
    @Test
    public void theInfoButtonOpensTheBrowser() {
        AppDriver.startFirebase();
        LoginActivity login = openLogin();

        login.findViewById(R.id.info_button).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNotNull(browser.getData());
        assertEquals("https", browser.getData().getScheme());
        // A null component leaves the choice of app to the system; only the https scheme is
        // checked, not the address.
        assertNull(browser.getComponent());
    }
}
