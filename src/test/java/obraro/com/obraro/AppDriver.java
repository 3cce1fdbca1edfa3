package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;

import obraro.com.obraro.Obraro.ConfirmarPago;
import obraro.com.obraro.Obraro.GetLocation;
import obraro.com.obraro.Obraro.MainFragment;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.SecurePrefs;
import obraro.com.obraro.Obraro.SeleccionaGasolineraDialog;
import obraro.com.obraro.Obraro.SplashActivity;
import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Payment;
import obraro.com.obraro.model.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper (not a test): runs the app the way its host does, from the launcher activity, and waits for
 * its background work. The backend stand-in must be running (StubServer).
 */
public final class AppDriver {

    /** The host's part that Robolectric skips: FirebaseInitProvider would initialise Firebase from the app's resources. */
    public static void startFirebase() {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper, its delayed work too, until the condition holds (background tasks post their results to it),
     * at most 15 s.
     */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** Runs the main looper once: what the app has posted so far, and what falls due in the next 50 ms. */
    public static void idle() {
        waitUntil(() -> true);
    }

    /** Holds the background work that the app starts from now on (inBackgroundWhile runs it). */
    public static List<Runnable> holdBackgroundWork() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** The app in the background (the menu stopped, its state saved) while the held work runs, then back in front. */
    public static void inBackgroundWhile(List<Runnable> held) {
        menuController.pause().saveInstanceState(new Bundle()).stop();
        held.forEach(Runnable::run);
        idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        menuController.restart().start().resume();
    }

    /** The activity the given one starts next, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The phone's location as its location providers report it, with the location permissions granted. */
    public static void setLocation(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
    }

    /** A user registered on the stand-in as the registration screen does; returns its e-mail. */
    public static String registerUser(String password, boolean company) {
        User user = new User();
        user.email = "user" + System.nanoTime() + "@example.com";
        user.password = Utils.md5(password);
        user.name = "Prueba";
        user.birthDate = "";
        user.mobile = "600000000";
        user.novedades = true;
        user.userType = company ? User.UserType.CompanyUser : User.UserType.ParticularUser;
        if (company) {
            user.companyName = "Transportes Prueba SL";
            user.companyCIF = "B12345674";
            user.companyAdress = "Calle Mayor 1";
            user.city = "Madrid";
            user.province = "Madrid";
            user.postalCode = "28001";
            user.companyTel = "910000000";
        }
        assertTrue(UserController.createNewUser(user).responseOK());
        return user.email;
    }

    /** The menu that startLoggedIn reached, to recreate it as the system does. */
    public static ActivityController<PMenu> menuController;

    /** Starts the app with the user's credentials stored, as after an earlier log-in, and returns the menu it reaches. */
    public static PMenu startLoggedIn(String email, String password) {
        startFirebase();
        // a new start: no location fix and no stations yet (the app's static fields keep what an earlier test left)
        GetLocation.Lastlocation = null;
        SingletonObraro.getInstance().gasStationList = new ArrayList<>();
        SecurePrefs.savePreferences(email, Utils.md5(password));
        // the started-activity record is shared by all activities: drop what an earlier start left in it
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(PMenu.class.getName(), next.getComponent().getClassName());
        menuController = Robolectric.buildActivity(PMenu.class, next).setup();
        PMenu menu = menuController.get();
        assertNotNull(menu);
        return menu;
    }

    /**
     * Gives the user cards as the card screen does: logs in through UserController and, for each number, asks for a
     * payment token and fills the stand-in's bank page, which leads to its "card added" page. The stand-in must run a
     * gateway that approves card registrations.
     */
    public static void addCard(String email, String password, String... numbers) throws IOException {
        assertEquals(200, UserController.validateCredentials(email, Utils.md5(password)));
        for (String number : numbers) {
            Payment payment = new Payment();
            payment.paymentTypeValue = Payment.PaymentType.NewCreditCard;
            assertTrue(UserController.getTokenForPayment(payment).responseOK());
            String form = "pago=" + payment.tokenPayment + "&numero=" + number + "&caducidad=12%2F30&cvv=123";
            assertTrue(bankPageLeadsTo("https://app.fuelapp.example/pagobanco.php", form).contains("pagobancook"));
        }
        assertTrue(UserController.getCreditCardsForUser().responseOK());
        assertEquals(numbers.length, SingletonObraro.getInstance().userData.creditCards.size());
    }

    /** The screen on top of the menu's stack, or null at the menu itself. */
    public static MainFragment topScreen(PMenu menu) {
        List<MainFragment> screens = menu.getMainFragments();
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** The menu's dialog or screen of the given class once it is shown (waiting for it), or null if none. */
    public static <T extends Fragment> T shown(PMenu menu, Class<T> type, boolean wait) {
        Fragment[] found = new Fragment[1];
        BooleanSupplier isShown = () -> {
            for (Fragment f : menu.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.isAdded())
                    found[0] = f;
            return found[0] != null;
        };
        if (wait)
            waitUntil(isShown);
        else
            isShown.getAsBoolean();
        return type.cast(found[0]);
    }

    /** Confirms the payment summary and types the password into the validation it asks for (the device has no fingerprint). */
    public static void confirmPayment(PMenu menu, String password) {
        shown(menu, ConfirmarPago.class, true).getView().findViewById(R.id.button_right).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.confirmacionConPassword), lastAlertMessage());
        ((EditText) prompt.findViewById(R.id.edit)).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks a station in the open station picker, from its list tab. */
    public static void pickStation(PMenu menu, int idStation) {
        ListView list = shown(menu, SeleccionaGasolineraDialog.class, true).getDialog().findViewById(R.id.lstGasolinera);
        for (int i = 0; i < list.getCount(); i++)
            if (((GasStation) list.getItemAtPosition(i)).idStation == idStation)
                list.performItemClick(null, i, i);
        waitUntil(() -> shown(menu, SeleccionaGasolineraDialog.class, false) == null);
    }

    /** The texts the user sees under a view, one per line. */
    public static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** Opens an entry of the account sheet (the action bar's menu icon) and waits for the screen it opens. */
    public static MainFragment openFromAccountSheet(PMenu menu, int entryId, Class<? extends MainFragment> screen) {
        menu.findViewById(R.id.ActionBarTextLeft).performClick();
        ShadowDialog.getLatestDialog().findViewById(entryId).performClick();
        waitUntil(() -> screen.isInstance(topScreen(menu)) && topScreen(menu).isResumed());
        return topScreen(menu);
    }

    /** The shown text view under a view whose text is the given one (ignoring case), or null. */
    public static View withText(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The input (R.id.input) next to a field's label. */
    public static TextView input(View root, String label) {
        return ((View) withText(root, label).getParent()).findViewById(R.id.input);
    }

    public static String value(View root, String label) {
        return input(root, label).getText().toString();
    }

    /** The marker of a BooleanField row (the left one of a two-option row) next to this label. */
    public static View marker(View root, String label) {
        return ((View) withText(root, label).getParent()).findViewById(R.id.frame_select1);
    }

    /** The text of a text view under a view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The message of the android.app.AlertDialog on screen (Utils.mostrarOneButton and the fields' checks), or null. */
    public static String lastAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The Back key as the phone sends it. */
    public static void back(PMenu menu) {
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The host's part: an installed browser that opens https links. */
    public static void installBrowser() {
        ComponentName browser = new ComponentName("com.example.navegador", "com.example.navegador.Ver");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** Takes the device's network away, as Connectivity.isConnected sees it. */
    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * What a WebView does with a page of the stand-in's bank: loads it (GET, or POST of a form when form is not
     * null) and follows the page's client-side redirect. Returns the URL it leads to, or null.
     */
    private static String bankPageLeadsTo(String url, String form) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        Matcher next = Pattern.compile("http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"")
                .matcher(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return next.find() ? next.group(1).replace("&amp;", "&") : null;
    }

    /**
     * A card typed on the stand-in's bank page shown by NuevaTarjeta, with the WebView's part done by hand: each page
     * it would open is handed to its client's onPageStarted, the last one being the bank's answer.
     */
    public static void sendCardOnBankPage(WebView web, String number) throws IOException {
        WebViewClient client = shadowOf(web).getWebViewClient();
        String page = shadowOf(web).getLastLoadedUrl();
        client.onPageStarted(web, page, null);
        page = bankPageLeadsTo(page, null);
        client.onPageStarted(web, page, null);
        assertEquals(View.VISIBLE, web.getVisibility());
        String form = "pago=" + Uri.parse(page).getQueryParameter("pago") + "&numero=" + number + "&caducidad=12%2F30&cvv=123";
        page = "https://app.fuelapp.example/pagobanco.php";
        client.onPageStarted(web, page, null);
        client.onPageStarted(web, bankPageLeadsTo(page, form), null);
    }
}
