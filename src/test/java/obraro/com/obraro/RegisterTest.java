package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Tasks;

import obraro.com.obraro.Obraro.AltaUsuario;
import obraro.com.obraro.Obraro.LoginActivity;
import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.Obraro.VisorWebView;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.User;

import java.lang.reflect.Method;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registration (private and company) and registration with a Google account, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    // children of the form (ln_alta) in the order AltaUsuario adds them
    private static final int MAIL = 0, PASSWORD = 1, REPEAT = 2, NAME = 3, MOBILE = 4, COMPANY_TOGGLE = 6, COMPANY = 7,
            LEGAL = 8, BUTTON = 9;

    @ClassRule
    public static final ExternalResource server = StubServer.running();

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Clicks the form's button and returns the message of the dialog it ends with (the latest one, waiting for the server). */
    private static String submit(ViewGroup form, String expected) {
        ShadowAlertDialog.reset();
        form.getChildAt(BUTTON).findViewById(R.id.button).performClick();
        AppDriver.waitUntil(() -> expected.equals(AppDriver.lastAlertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return expected;
    }

    private static LoginActivity login() {
        AppDriver.startFirebase();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clearNextStartedActivities();   // the location permission request
        return login;
    }

    private static ViewGroup openForm(LoginActivity login) {
        login.findViewById(R.id.btnRegistrarseGratis).performClick();
        AppDriver.idle();
        return login.findViewById(R.id.ln_alta);
    }

    private static void fill(ViewGroup group, int child, String value) {
        ((EditText) group.getChildAt(child).findViewById(R.id.input)).setText(value);
    }

    private static void fillPrivate(ViewGroup form, String email) {
        fill(form, MAIL, email);
        fill(form, PASSWORD, "clave1234");
        fill(form, REPEAT, "clave1234");
        fill(form, NAME, "Ana");
        fill(form, MOBILE, "600111222");
    }

    /** Chooses "Empresa" and fills the company fields (name, CIF, address, city, province, postal code, phone; plate left empty). */
    private static ViewGroup fillCompany(ViewGroup form, String cif) {
        form.getChildAt(COMPANY_TOGGLE).findViewById(R.id.frame_select1).performClick();
        AppDriver.idle();
        ViewGroup company = (ViewGroup) ((ViewGroup) form.getChildAt(COMPANY)).getChildAt(0);   // lnDinamic
        String[] values = {"Transportes Ana SL", cif, "Calle Mayor 1", "Madrid", "Madrid", "28001", "910000000"};
        for (int i = 0; i < values.length; i++)
            fill(company, i, values[i]);
        return company;
    }

    private static void tickLegal(ViewGroup form) {
        form.getChildAt(LEGAL).findViewById(R.id.frame_select1).performClick();
    }

    private static String newEmail() {
        return "alta" + System.nanoTime() + "@example.com";
    }

    // Private user: the account is created on the stand-in, the form closes and the user logs in
    @Test
    public void aPrivateUserRegistersAndLogsIn() {
        LoginActivity login = login();
        ViewGroup form = openForm(login);
        String email = newEmail();

        fillPrivate(form, email);
        tickLegal(form);
        submit(form, text(R.string.usuarioAltaOK));
        assertEquals(text(R.string.nuevoUsuario), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AppDriver.idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) == null);

        assertEquals(200, UserController.validateCredentials(email, Utils.md5("clave1234")));
        assertEquals(User.UserType.ParticularUser.getValue(), SingletonObraro.getInstance().userData.userType.getValue());
    }

    // Company user
    @Test
    public void aCompanyUserRegistersWithTheCompanyData() {
        LoginActivity login = login();
        ViewGroup form = openForm(login);
        String email = newEmail();

        fillPrivate(form, email);
        fillCompany(form, "B12345674");
        tickLegal(form);
        submit(form, text(R.string.usuarioAltaOK));

        assertEquals(200, UserController.validateCredentials(email, Utils.md5("clave1234")));
        User user = SingletonObraro.getInstance().userData;
        assertEquals(User.UserType.CompanyUser.getValue(), user.userType.getValue());
        assertEquals("Transportes Ana SL", user.companyName);
        assertEquals("B12345674", user.companyCIF);
    }

    // Each check of the form with its message, in the order the form makes them, then the server's refusals
    @Test
    public void theFormRefusesWhatItChecksWithItsMessage() {
        LoginActivity login = login();
        ViewGroup form = openForm(login);
        String email = newEmail();

        fill(form, MAIL, "ana.example.com");
        submit(form, text(R.string.errorEmail));
        fill(form, MAIL, " " + email + " ");
        submit(form, text(R.string.errorField, text(R.string.contrasena)));
        assertEquals(email, ((EditText) form.getChildAt(MAIL).findViewById(R.id.input)).getText().toString());
        fill(form, PASSWORD, "clave1234");
        submit(form, text(R.string.errorField, text(R.string.repetirPasswordMisDatos)));
        fill(form, REPEAT, "clave12345");
        submit(form, text(R.string.errorContrasena));
        fill(form, REPEAT, "clave1234");
        submit(form, text(R.string.errorField, text(R.string.nombreMisDatos)));
        fill(form, NAME, "Ana");
        submit(form, text(R.string.errorField, text(R.string.telMovilMisDatos)));
        fill(form, MOBILE, "600111222");
        submit(form, text(R.string.errorAvisoLegal));

        ViewGroup company = fillCompany(form, "B12345675");
        fill(company, 0, "");
        submit(form, text(R.string.errorField, text(R.string.companyName)));
        fill(company, 0, "Transportes Ana SL");
        tickLegal(form);
        submit(form, text(R.string.errorCIF));   // the stand-in refuses the CIF (206)

        String taken = AppDriver.registerUser("clave1234", false);
        form.getChildAt(COMPANY_TOGGLE).findViewById(R.id.frame_select2).performClick();   // back to "Particular"
        fill(form, MAIL, taken);
        submit(form, "Ya hay un usuario con este e-mail.");   // the server's own text
    }

    // The legal links open the web viewer over the form, and closing it gives the form back
    @Test
    public void theLegalLinksOpenTheWebViewer() {
        LoginActivity login = login();
        ViewGroup form = openForm(login);
        View alta = login.findViewById(R.id.alta_usuario);
        TextView header = alta.findViewById(R.id.text_header);

        int[] labels = {R.id.label1, R.id.label2};
        int[] titles = {R.string.condicionesUso, R.string.policticaPrivacidad};
        for (int i = 0; i < 2; i++) {
            form.getChildAt(LEGAL).findViewById(labels[i]).performClick();
            AppDriver.idle();
            assertEquals(text(titles[i]), header.getText().toString());
            assertTrue(alta.findViewById(R.id.container_alta).isShown());
            VisorWebView viewer = (VisorWebView) login.getSupportFragmentManager().findFragmentById(R.id.container_alta);
            String url = shadowOf((WebView) viewer.getView().findViewById(R.id.webView)).getLastLoadedUrl();
            assertTrue(url, url.startsWith("https://"));

            login.getSupportFragmentManager().popBackStack();
            AppDriver.idle();
            assertEquals(text(R.string.misDatosTitleNewUser), header.getText().toString());
            assertFalse(alta.findViewById(R.id.container_alta).isShown());
        }
    }

    @Test
    public void aRecreatedLoginScreenStartsAfresh() {
        AppDriver.startFirebase();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        openForm(controller.get());

        // the form's fields are built by their factories: restored, each would show twice
        controller.recreate();
        AppDriver.idle();
        String fields = AppDriver.visibleTexts(openForm(controller.get()));
        assertEquals(fields, fields.indexOf("Correo electrónico"), fields.lastIndexOf("Correo electrónico"));
    }

    // Google sign-in: the intent of the real library, its failure, and an account pre-filling the form
    @Test
    public void googleSignInStartsTheLibraryAndPreFillsTheForm() throws Exception {
        LoginActivity login = login();

        ((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();   // the library's own button
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());

        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.vuelvaIntentar), AppDriver.lastAlertMessage());

        // The result of a successful sign-in, as handleSignInResult receives it from the library.
        Method handle = LoginActivity.class.getDeclaredMethod("handleSignInResult", com.google.android.gms.tasks.Task.class);
        handle.setAccessible(true);
        handle.invoke(login, Tasks.forResult(GoogleSignInAccount.fromAccount(new Account("ana.google@example.com", "com.google"))));
        AppDriver.idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AltaUsuario);
        EditText mail = ((ViewGroup) login.findViewById(R.id.ln_alta)).getChildAt(MAIL).findViewById(R.id.input);
        assertEquals("ana.google@example.com", mail.getText().toString());
        assertFalse(mail.isEnabled());
    }

    // Google sign-in: the account's Google id goes with the registration of a private user too
    @Test
    public void aGoogleRegistrationSendsTheGoogleIdForAPrivateUser() throws Exception {
        LoginActivity login = login();
        String email = newEmail();
        // what handleSignInResult does with an account that has an id
        Method altaUsuari = LoginActivity.class.getDeclaredMethod("AltaUsuari", String.class, String.class, String.class);
        altaUsuari.setAccessible(true);
        altaUsuari.invoke(login, "Ana", email, "108234567890");
        AppDriver.idle();
        ViewGroup form = login.findViewById(R.id.ln_alta);

        fill(form, PASSWORD, "clave1234");
        fill(form, REPEAT, "clave1234");
        fill(form, MOBILE, "600111222");
        tickLegal(form);
        submit(form, text(R.string.usuarioAltaOK));

        assertEquals(200, UserController.validateCredentials(email, Utils.md5("clave1234")));
        assertEquals("Ana", SingletonObraro.getInstance().userData.name);
        assertEquals("108234567890", SingletonObraro.getInstance().userData.id_google);
    }
}
