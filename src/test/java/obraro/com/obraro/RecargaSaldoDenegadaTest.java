package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.RecargarSaldoProfesional;
import obraro.com.obraro.Obraro.RepostarProfesional;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Refueling;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20 when the bank declines the charge: the stand-in answers 405 and the balance stays as it was. */
@RunWith(RobolectricTestRunner.class)
public class RecargaSaldoDenegadaTest {

    @ClassRule
    public static final ExternalResource server = StubServer.running(CardDeclinedGateway.class);

    @Test
    public void aDeclinedChargeShowsTheCardDeclinedDialogAndKeepsTheBalance() throws Exception {
        String clave = RepostajeProfesionalTest.CLAVE;
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser(clave, true), clave);
        RepostajeProfesionalTest.tarjeta();
        RepostarProfesional rp = RepostajeProfesionalTest.abrirRepostajeProfesional(menu);
        rp.getView().findViewById(R.id.btn_recarga_saldo).performClick();
        RepostajeProfesionalTest.idle();
        View v = RepostajeProfesionalTest.arriba(menu, RecargarSaldoProfesional.class).getView();
        v.findViewById(R.id.button11).performClick();   // 50 €
        v.findViewById(R.id.recargar_saldo).performClick();
        RepostajeProfesionalTest.idle();
        menu.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.button_right).performClick();

        AppDriver.waitUntil(() -> RepostajeProfesionalTest.aviso().equals(menu.getString(R.string.errorPagoTarjetaDenegada)));
        assertEquals(RepostajeProfesionalTest.euros(0), RepostajeProfesionalTest.texto(rp.getView(), R.id.importe_repostaje));
        Refueling saldo = new Refueling();
        assertTrue(UserController.getSaldo(saldo).responseOK());
        assertEquals(0f, saldo.saldoDisponible, 0.001);
    }
}
