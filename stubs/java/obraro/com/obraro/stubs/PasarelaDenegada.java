// Stand-in del servidor de la app (stubs/): pasarela de pago de pruebas que deniega todo.
package obraro.com.obraro.stubs;

/**
 * Stand-in del servidor de la app (stubs/): pasarela del banco que deniega toda operacion (codigo 101),
 * la respuesta que la app ya trata. Los tests que necesitan cobros aceptados pasan otra con stub.pasarela.
 */
public class PasarelaDenegada implements Pasarela {

    public String altaTarjeta(String numero, String caducidad, String cvv) {
        return "101";
    }

    public String cargo(String refTarjeta, String caducidad, double importe) {
        return "101";
    }
}
