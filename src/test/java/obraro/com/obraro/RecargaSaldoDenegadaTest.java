package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.RepostarProfesional;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Refueling;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A company top-up when the bank declines the charge: the stand-in answers 405 and the balance stays as it was. */
@RunWith(RobolectricTestRunner.class)
public class RecargaSaldoDenegadaTest {

    @ClassRule
    public static final ExternalResource server = StubServer.running(CardDeclinedGateway.class);

    @Test
    public void aDeclinedChargeShowsTheCardDeclinedDialogAndKeepsTheBalance() throws Exception {
        String clave = RepostajeProfesionalTest.CLAVE;
        String email = AppDriver.registerUser(clave, true);
        PMenu menu = AppDriver.startLoggedIn(email, clave);
        AppDriver.addCard(email, clave, "4111111111111111");
        RepostarProfesional rp = RepostajeProfesionalTest.abrirRepostajeProfesional(menu);
        View v = RepostajeProfesionalTest.abrirRecarga(menu, rp);
        v.findViewById(R.id.button11).performClick();   // 50 €
        v.findViewById(R.id.recargar_saldo).performClick();
        AppDriver.idle();
        AppDriver.confirmPayment(menu, clave);

        AppDriver.waitUntil(() -> menu.getString(R.string.errorPagoTarjetaDenegada).equals(AppDriver.lastAlertMessage()));
        assertEquals(RepostajeProfesionalTest.euros(0), AppDriver.text(rp.getView(), R.id.importe_repostaje));
        Refueling saldo = new Refueling();
        assertTrue(UserController.getSaldo(saldo).responseOK());
        assertEquals(0f, saldo.saldoDisponible, 0.001);
    }
}
