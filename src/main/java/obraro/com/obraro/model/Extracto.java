/*
 * One account-statement entry with the request that asks for them. setExtractoJSON reads type,
 * date, amount, two descriptions and balance from a server object. getExtractoJSON sends the
 * operation code and a date range. getFecha reformats the stored date for display.
 */
package obraro.com.obraro.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Extracto {

    public static String krootExtractoJSON = "extracto";
    public static String kfechaJSON = "fecha";
    public static String ktipoJSON = "tipo";
    public static String koperationTipeJSON = "operationType";
    public static String kfechaInicialJSON = "fecha_inicial";
    public static String kfechaFinalJSON = "fecha_final";
    public static String kimporteJSON = "importe";
    public static String kdescripcion1JSON = "desc1";
    public static String kdescripcion2JSON = "desc2";
    public static String ksaldoJSON = "saldo";

    public String fecha;
    public ExtractoType tipo;
    public ExtractoOperationType operationType;
    public String fechaInicial;
    public String fechaFinal;
    public float importe;
    public String descripcion1;
    public String descripcion2;
    public float saldo;

    public Extracto() {
    }

    /**
     * Parsing stops at the first missing key, and fields after it keep their defaults. tipo is
     * read first, so a missing tipo leaves every field unset. operationType, fechaInicial and
     * fechaFinal are never read here; they are set by callers for the request.
     */
    public void setExtractoJSON (JSONObject jsonExtracto) {
        try {
            tipo = new ExtractoType(jsonExtracto.getInt(ktipoJSON));
            fecha = jsonExtracto.getString(kfechaJSON);
            // The double is narrowed to float, which keeps about seven significant digits.
            importe = (float) jsonExtracto.getDouble(kimporteJSON);
            descripcion1 = jsonExtracto.getString(kdescripcion1JSON);
            descripcion2 = jsonExtracto.getString(kdescripcion2JSON);
            saldo = (float) jsonExtracto.getDouble(ksaldoJSON);
        } catch (JSONException e) {
        }
    }

    /**
     * operationType must be set, or this throws. Null dates are written as the text null.
     */
    public String getExtractoJSON () {
        String extractoJSON = "";
        extractoJSON = "{" +
                "\"" + koperationTipeJSON + "\":\"" + operationType.getValue() + "\", " +
                "\"" + kfechaInicialJSON + "\":\"" + fechaInicial + "\", " +
                "\"" + kfechaFinalJSON + "\":\"" + fechaFinal + "\"}";
        return extractoJSON;
    }

    // Converts "yyyy-MM-dd..." into "dd/MM/yyyy"
    public String getFecha () {
        // Keeps only the first ten characters and stores them back in fecha, so any time part is
        // gone for later reads; a second call still works on that prefix. Shorter values return
        // unchanged, and a null fecha throws. A prefix with fewer than two hyphens makes the index
        // 2 access throw.
        if (this.fecha.length() >= 10) {
            this.fecha = this.fecha.substring(0,10);
            String[] splitFecha = this.fecha.split("-");
            return splitFecha[2] + "/" + splitFecha[1] + "/" + splitFecha[0];
        }
        return this.fecha;
    }


    /**
     * Request operation codes; only 4 has a preset. equals is an overload and does not override
     * Object.equals.
     */
    public static class ExtractoOperationType {
        private int value;

        public static final ExtractoOperationType ConsultaExtracto = new ExtractoOperationType(4);

        public ExtractoOperationType(int type) {
            value = type;
        }

        public ExtractoOperationType(ExtractoOperationType lastType) {
            value = lastType.value;
        }

        public int getValue() {
            return value;
        }

        public boolean equals(ExtractoOperationType type) {
            return this.value == type.value;
        }
    }

    /**
     * Entry kinds 1 to 3 read from tipo. The same overload-only equals applies.
     */
    public static class ExtractoType {
        private int value;

        public static final ExtractoType RecargarSaldo = new ExtractoType(1);
        public static final ExtractoType Promocion = new ExtractoType(2);
        public static final ExtractoType Vehiculo = new ExtractoType(3);


        public ExtractoType(int type) {
            value = type;
        }

        public ExtractoType(ExtractoType lastType) {
            value = lastType.value;
        }

        public int getValue() {
            return value;
        }

        public boolean equals(ExtractoType type) {
            return this.value == type.value;
        }
    }
}
