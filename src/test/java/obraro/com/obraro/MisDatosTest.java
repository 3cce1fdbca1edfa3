/*
 * Exercises MisDatos, ModificarPassword and the payment check reached from ConfirmarPago, with
 * StubServer started with ApprovingGateway. Fields are found by their visible labels through
 * AppDriver's withText, input, value and marker, and a choice counts as selected when the select1
 * view in its label's row is visible. Saves go to the server, so a later startLoggedIn and reload
 * show what was stored; the checks tests assert that each refused save leaves its own alert text
 * and keeps the screen open. The payment tests combine a shadow fingerprint reader with
 * RepostarTest's refuel helpers to reach the summary.
 */
package obraro.com.obraro;

import static obraro.com.obraro.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import obraro.com.obraro.Obraro.ConfirmarPago;
import obraro.com.obraro.Obraro.CredentialsCheck;
import obraro.com.obraro.Obraro.MisDatos;
import obraro.com.obraro.Obraro.ModificarPassword;
import obraro.com.obraro.Obraro.MostrarBarCode;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.SecurePrefs;
import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** From the account sheet: my data, payment validation (asked when paying) and the password, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MisDatosTest {

    @ClassRule
    public static final ExternalResource server = StubServer.running(ApprovingGateway.class);

    private static boolean selected(View screen, String label) {
        // Goes from the label up to its parent row and looks for select1 there, so the label must
        // sit directly in the row that holds the marker.
        return ((View) withText(screen, label).getParent()).findViewById(R.id.select1).getVisibility() == View.VISIBLE;
    }

    /** Switches the toggle to company, waits for the company fields it adds and fills all but the name. */
    private static void fillCompany(View screen, String cif) {
        // The company fields appear only after the toggle, so the wait on Teléfono de la empresa
        // comes before typing; Razón social is left untouched, and the save test shows it already
        // holds the Nombre value.
        marker(screen, "Empresa").performClick();
        waitUntil(() -> withText(screen, "Teléfono de la empresa") != null);
        input(screen, "CIF").setText(cif);
        input(screen, "Dirección").setText("Calle Mayor 2");
        input(screen, "Ciudad").setText("Sevilla");
        input(screen, "Provincia").setText("Sevilla");
        input(screen, "Código postal").setText("41001");
        input(screen, "Teléfono de la empresa").setText("954000000");
    }

    private static View openPassword(PMenu menu) {
        withText(openFromAccountSheet(menu, R.id.misDatos, MisDatos.class).getView(), "CAMBIAR CONTRASEÑA").performClick();
        // Also waits for isResumed, so the returned view is that of the password screen once it is
        // on top.
        waitUntil(() -> topScreen(menu) instanceof ModificarPassword && topScreen(menu).isResumed());
        return topScreen(menu).getView();
    }

    @Test
    public void myDataAreSavedOnTheServerAndShownOnTheNextLoad() {
        String email = registerUser("clave1234", false);
        PMenu menu = startLoggedIn(email, "clave1234");
        View screen = openFromAccountSheet(menu, R.id.misDatos, MisDatos.class).getView();
        assertEquals(email, value(screen, "Correo electrónico"));
        assertFalse(input(screen, "Correo electrónico").isEnabled());
        assertEquals("Prueba", value(screen, "Nombre"));
        assertTrue(selected(screen, "Sí quiero recibir novedades"));

        input(screen, "Nombre").setText("Ana Pérez");
        input(screen, "Teléfono móvil").setText("611222333");
        input(screen, "Fecha de nacimiento").performClick();
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 11 is December and the field reads 25/12/1990.
        calendar.updateDate(1990, 11, 25);
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> value(screen, "Fecha de nacimiento").equals("25/12/1990"));
        marker(screen, "No quiero recibir novedades").performClick();
        fillCompany(screen, "B12345674");
        assertEquals("Ana Pérez", value(screen, "Razón social"));
        withText(screen, "Obligatorio").performClick(); // ask the driver for the plate
        withText(screen, "GUARDAR DATOS").performClick();
        // Once the server accepts the save, MisDatos closes and no screen is left on top of the
        // menu.
        waitUntil(() -> topScreen(menu) == null);

        // now a company: the sheet offers its vehicles
        menu.findViewById(R.id.ActionBarTextLeft).performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.misVehiculosMenuButton).getVisibility());

        // A new automatic log-in reloads the user from the server, so these values come from what
        // the save stored, not from the screen left open.
        View again = openFromAccountSheet(startLoggedIn(email, "clave1234"), R.id.misDatos, MisDatos.class).getView();
        assertEquals("Ana Pérez", value(again, "Nombre"));
        assertEquals("611222333", value(again, "Teléfono móvil"));
        assertEquals("25/12/1990", value(again, "Fecha de nacimiento"));
        assertEquals("Ana Pérez", value(again, "Razón social"));
        assertEquals("B12345674", value(again, "CIF"));
        assertFalse(input(again, "CIF").isEnabled());
        assertEquals("Sevilla", value(again, "Ciudad"));
        // The earlier tap on Obligatorio is what stored requestPlate as 2.
        assertEquals(2, SingletonObraro.getInstance().userData.requestPlate.getValue());
        assertTrue(selected(again, "No quiero recibir novedades"));
        assertFalse(selected(again, "Sí quiero recibir novedades"));
    }

    @Test
    public void myDataChecksStopTheSaveWithTheirMessage() {
        PMenu menu = startLoggedIn(registerUser("clave1234", false), "clave1234");
        View screen = openFromAccountSheet(menu, R.id.misDatos, MisDatos.class).getView();
        View save = withText(screen, "GUARDAR DATOS");

        // The checks run in order and stop at the first failure: Nombre, then Teléfono móvil, then
        // the news choice, then CIF.
        input(screen, "Nombre").setText("");
        save.performClick();
        assertEquals("El campo Nombre es obligatorio", lastAlertMessage());
        input(screen, "Nombre").setText("Ana");
        input(screen, "Teléfono móvil").setText("");
        save.performClick();
        assertEquals("El campo Teléfono móvil es obligatorio", lastAlertMessage());
        input(screen, "Teléfono móvil").setText("600000000");

        // a tap on the text of "No" (not its marker) clears "Sí" and selects nothing
        withText(screen, "No quiero recibir novedades").performClick();
        save.performClick();
        assertEquals("Indica si quieres recibir novedades", lastAlertMessage());
        marker(screen, "No quiero recibir novedades").performClick();

        fillCompany(screen, "");
        save.performClick();
        assertEquals("El campo CIF es obligatorio", lastAlertMessage());
        // B12345670 differs from the CIF accepted in the save test only in its last character; it
        // passes the empty check and is refused after the click, hence the wait.
        input(screen, "CIF").setText("B12345670");
        save.performClick();
        waitUntil(() -> "El CIF no es correcto".equals(lastAlertMessage()));

        // With a valid form but no network, the save shows the connection alert and MisDatos stays
        // on top.
        goOffline();
        save.performClick();
        waitUntil(() -> lastAlertMessage().startsWith("No hay conexión a internet"));
        assertTrue(topScreen(menu) instanceof MisDatos);
    }

    /** A phone whose fingerprint reader the app may use, with a fingerprint enrolled. */
    private static ShadowFingerprintManager fingerprintReader() {
        // USE_BIOMETRIC is granted, the hardware is reported present and one fingerprint is
        // enrolled; the reader is returned so a test can make a reading fail or succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        ShadowFingerprintManager reader = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        return reader;
    }

    @Test
    public void paymentValidationChosenInMisDatosIsAskedBeforePaying() throws Exception {
        fingerprintReader();
        PMenu menu = RepostarTest.menuAtCastellana(registerUser("clave1234", false), true);
        View screen = openFromAccountSheet(menu, R.id.misDatos, MisDatos.class).getView();
        // Before any choice nothing is stored, yet the fingerprint option shows as selected on
        // this phone with an enrolled fingerprint.
        assertNull(CredentialsCheck.getIdentificacionHuella(menu));
        assertTrue(selected(screen, "Con huella dactilar"));
        assertFalse(selected(screen, "Con contraseña"));

        marker(screen, "Con contraseña").performClick();
        // Tapping the password marker stores 0 at once and clears the fingerprint marker.
        assertEquals("0", CredentialsCheck.getIdentificacionHuella(menu));
        assertFalse(selected(screen, "Con huella dactilar"));

        // ActionBarImageLeft closes MisDatos; reopening it shows the stored choice.
        menu.findViewById(R.id.ActionBarImageLeft).performClick();
        waitUntil(() -> topScreen(menu) == null);
        View again = openFromAccountSheet(menu, R.id.misDatos, MisDatos.class).getView();
        assertTrue(selected(again, "Con contraseña"));
        menu.findViewById(R.id.ActionBarImageLeft).performClick();
        waitUntil(() -> topScreen(menu) == null);

        // the payment asks for the password, though the phone has a fingerprint: a wrong one pays nothing
        RepostarTest.refuelToSummary(menu);
        // clave12345 is not the account password, so the error alert appears and no barcode screen
        // follows.
        confirmPayment(menu, "clave12345");
        assertEquals(menu.getString(R.string.errorContrasenaPago), lastAlertMessage());
        assertNull(shown(menu, MostrarBarCode.class, false));
        confirmPayment(menu, "clave1234");
        waitUntil(() -> shown(menu, MostrarBarCode.class, false) != null);
    }

    @Test
    public void fingerprintValidationPaysOnlyOnAnAcceptedFingerprint() throws Exception {
        ShadowFingerprintManager reader = fingerprintReader();
        PMenu menu = RepostarTest.menuAtCastellana(registerUser("clave1234", false), true);
        View screen = openFromAccountSheet(menu, R.id.misDatos, MisDatos.class).getView();
        // Password first, then fingerprint, so the stored value is written as 1 instead of being
        // left unset.
        marker(screen, "Con contraseña").performClick();
        marker(screen, "Con huella dactilar").performClick();
        assertEquals("1", CredentialsCheck.getIdentificacionHuella(menu));
        menu.findViewById(R.id.ActionBarImageLeft).performClick();
        waitUntil(() -> topScreen(menu) == null);

        RepostarTest.refuelToSummary(menu);
        View summary = shown(menu, ConfirmarPago.class, false).getView();
        summary.findViewById(R.id.button_right).performClick();
        // The pay button opens the fingerprint prompt, shown as the confirmacionConHuella alert.
        assertEquals(menu.getString(R.string.confirmacionConHuella), lastAlertMessage());
        // A failed reading gives errorTouchID and no barcode; the pay button is then tapped again
        // for a new reading, which succeeds.
        reader.authenticationFails();
        idle();
        assertEquals(menu.getString(R.string.errorTouchID), lastAlertMessage());
        assertNull(shown(menu, MostrarBarCode.class, false));

        summary.findViewById(R.id.button_right).performClick();
        reader.authenticationSucceeds();
        waitUntil(() -> shown(menu, MostrarBarCode.class, false) != null);
    }

    @Test
    public void changedPasswordIsSavedAndLogsIn() {
        String email = registerUser("clave1234", false);
        PMenu menu = startLoggedIn(email, "clave1234");
        View screen = openPassword(menu);
        input(screen, "Contraseña actual").setText("clave1234");
        input(screen, "Nueva contraseña").setText("nueva5678");
        input(screen, "Repetir contraseña").setText("nueva5678");
        withText(screen, "GUARDAR").performClick();
        waitUntil(() -> topScreen(menu) instanceof MisDatos);

        // The hash kept on the phone is replaced by the new password's MD5, and the server refuses
        // the old one with 402.
        assertEquals(Utils.md5("nueva5678"), SecurePrefs.getPasswordXifrat());
        assertEquals(402, UserController.validateCredentials(email, Utils.md5("clave1234")));
        startLoggedIn(email, "nueva5678");
    }

    @Test
    public void passwordChecksRefuseTheChange() {
        String email = registerUser("clave1234", false);
        PMenu menu = startLoggedIn(email, "clave1234");
        View screen = openPassword(menu);
        View save = withText(screen, "GUARDAR");

        // The current password is checked before the repeat field, so each fix below brings up the
        // next error.
        input(screen, "Contraseña actual").setText("clave12345");
        input(screen, "Nueva contraseña").setText("nueva5678");
        save.performClick();
        assertEquals("La contraseña no es correcta", lastAlertMessage());
        input(screen, "Contraseña actual").setText("clave1234");
        save.performClick();
        assertEquals("El campo Repetir contraseña es obligatorio", lastAlertMessage());
        input(screen, "Repetir contraseña").setText("nueva567");
        save.performClick();
        assertEquals("Las contraseñas no coinciden", lastAlertMessage());

        assertTrue(topScreen(menu) instanceof ModificarPassword);
        // After the refusals, the server still accepts the old password with 200.
        assertEquals(200, UserController.validateCredentials(email, Utils.md5("clave1234")));
    }
}
