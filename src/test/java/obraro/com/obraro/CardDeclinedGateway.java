// Tests only: card gateway for the backend stand-in that registers cards and declines their charges.
package obraro.com.obraro;

import obraro.com.obraro.stubs.Pasarela;

/** Tests only: registers every card but declines every charge (code 101), as a bank refusing a payment does. */
public class CardDeclinedGateway implements Pasarela {

    public String altaTarjeta(String numero, String caducidad, String cvv) {
        return ACEPTADA;
    }

    public String cargo(String refTarjeta, String caducidad, double importe) {
        return "101";
    }
}
