// Stand-in del servidor de la app (stubs/): interfaz de la pasarela de pago (banco) del servidor de pruebas.
package obraro.com.obraro.stubs;

/**
 * Stand-in del servidor de la app (stubs/): pasarela de pago del banco, un servicio de cobro.
 * El servidor la usa en la pagina de alta de tarjeta y en los cargos de pagos y recargas.
 * Por defecto carga PasarelaDenegada; la propiedad stub.pasarela nombra otra clase a cargar.
 */
public interface Pasarela {

    /** Codigo del banco para una operacion aceptada; cualquier otro la deniega (101 denegada, 111 3-D Secure). */
    String ACEPTADA = "0";

    /** Alta de una tarjeta desde la pagina del banco. */
    String altaTarjeta(String numero, String caducidad, String cvv);

    /** Cargo de un importe en euros en una tarjeta ya dada de alta (refTarjeta: numero enmascarado). */
    String cargo(String refTarjeta, String caducidad, double importe);
}
