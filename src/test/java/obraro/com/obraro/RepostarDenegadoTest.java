package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obraro.com.obraro.Obraro.ConfirmarPago;
import obraro.com.obraro.Obraro.MostrarBarCode;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.Repostar;
import obraro.com.obraro.stubs.Pasarela;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16 with the bank declining the charge: the declined dialog and no ticket. */
@RunWith(RobolectricTestRunner.class)
public class RepostarDenegadoTest {

    /** The bank takes the card but declines its charges. */
    public static class SinFondos implements Pasarela {
        public String altaTarjeta(String numero, String caducidad, String cvv) {
            return ACEPTADA;
        }

        public String cargo(String refTarjeta, String caducidad, double importe) {
            return "101";
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(SinFondos.class);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.stop();
    }

    @Test
    public void aDeclinedChargeShowsTheDeclinedDialog() throws Exception {
        PMenu menu = RepostarTest.menuAtCastellana(AppDriver.registerUser("clave1234", false), true);
        Repostar repostar = RepostarTest.openRepostar(menu);
        RepostarTest.fuel(repostar, R.id.sinPlomo);
        repostar.getView().findViewById(R.id.button22).performClick();
        RepostarTest.pay(repostar);
        AppDriver.shown(menu, ConfirmarPago.class, true).getView().findViewById(R.id.button_right).performClick();

        AppDriver.waitUntil(() -> menu.getString(R.string.errorPagoTarjetaDenegada).equals(RepostarTest.message()));
        assertNull(AppDriver.shown(menu, MostrarBarCode.class, false));
        assertEquals(repostar, AppDriver.topScreen(menu));
    }
}
