// Tests only: approving card gateway for the backend stand-in (stubs/).
package obraro.com.obraro;

import obraro.com.obraro.stubs.Pasarela;

/**
 * Tests only: a card gateway for the backend stand-in that approves every card registration and every charge.
 * A test class that needs approval runs the server with StubServer.running(ApprovingGateway.class).
 */
public class ApprovingGateway implements Pasarela {

    public String altaTarjeta(String numero, String caducidad, String cvv) {
        return ACEPTADA;
    }

    public String cargo(String refTarjeta, String caducidad, double importe) {
        return ACEPTADA;
    }
}
