/*
 * Runs the ordinary refuel flow against a StubServer running CardDeclinedGateway. It reuses
 * RepostarTest's menuAtCastellana (with a card) and refuelToSummary, then confirms with the
 * password. It expects the declined-card alert, no ticket code screen, and the refuel screen still
 * on top.
 */
package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obraro.com.obraro.Obraro.MostrarBarCode;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.Repostar;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A refuel with the bank declining the charge: the declined dialog and no ticket. */
@RunWith(RobolectricTestRunner.class)
public class RepostarDenegadoTest {

    /**
     * The class rule's gateway is what makes the charge fail; the rest of the flow is shared with
     * RepostarTest.
     */
    @ClassRule
    public static final ExternalResource server = StubServer.running(CardDeclinedGateway.class);

    @Test
    public void aDeclinedChargeShowsTheDeclinedDialog() throws Exception {
        PMenu menu = RepostarTest.menuAtCastellana(AppDriver.registerUser("clave1234", false), true);
        Repostar repostar = RepostarTest.refuelToSummary(menu);
        AppDriver.confirmPayment(menu, "clave1234");

        // The decline arrives from the server asynchronously, so the alert is waited for.
        AppDriver.waitUntil(() -> menu.getString(R.string.errorPagoTarjetaDenegada).equals(AppDriver.lastAlertMessage()));
        assertNull(AppDriver.shown(menu, MostrarBarCode.class, false));
        assertEquals(repostar, AppDriver.topScreen(menu));
    }
}
