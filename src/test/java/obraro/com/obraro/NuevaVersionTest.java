package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import obraro.com.obraro.Obraro.PMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store page shows another version than the app's, so the menu offers the update. */
@RunWith(RobolectricTestRunner.class)
public class NuevaVersionTest {

    /** The stand-in reads the store's version from its seed data: a copy of it with another version. */
    @BeforeClass
    public static void startServer() throws Exception {
        JSONObject datos = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.datos", "stubs/data.json"))), StandardCharsets.UTF_8));
        datos.put("version_tienda", "1.5.0");
        File otraVersion = new File("target/data-otra-version.json");
        Files.write(otraVersion.toPath(), datos.toString().getBytes(StandardCharsets.UTF_8));
        StubServer.start(null, otraVersion.getPath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.stop();
    }

    private static AlertDialog avisoDeVersion(PMenu menu) {
        AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.nuevaVersion), shadowOf(aviso).getTitle().toString());
        while (shadowOf(menu).getNextStartedActivity() != null) ;
        return aviso;
    }

    @Test
    public void actualizarAbreLaTienda() {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        avisoDeVersion(menu).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("market://details?id=obraro.com.obraro", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void sinAppDeTiendaAbreLaPaginaWeb() {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        // the host: a browser, no store app, and starting an intent nobody takes fails as on a device
        AppDriver.installBrowser();
        shadowOf(menu.getApplication()).checkActivities(true);

        avisoDeVersion(menu).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("https://play.google.com/store/apps/details?id=obraro.com.obraro", shadowOf(menu).getNextStartedActivity().getDataString());
    }
}
