/*
 * Holds one vehicle of a user and converts it to and from the server's JSON. getVehicleJSON writes
 * every key on each call, filling in defaults for unset values. setVehicleJSON reads a single
 * vehicle object, as User passes it while walking the response's vehicle array.
 * OperationTypeVehicle and FuelType wrap int codes in place of enums and compare by value.
 */
package obraro.com.obraro.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para el vehiculo
 */
public class Vehicle {
    /**
     * Public so other code can use the same keys; ksaldoPendienteJSON below is only read, never
     * written.
     */
    public static String kidVehicleJSON = "idVehiculo";
    private static String koperationTypeJSON = "operationType";
    private static String knameJSON = "nombre";
    private static String kphoneJSON = "telfmob";
    private static String kmailJSON = "email";
    private static String kverificadoJSON = "verificado";
    public static String kfuelTypeJSON = "combustible";
    private static String kplateJSON = "matricula";
    private static String ksaldoPendienteJSON = "saldo";
    private static String ktarjetaGasoleoJSON = "tGasoleo";

    //datos
    public String idVehicle;
    public OperationTypeVehicle operationType;
    public String name, phone, mail, plate;
    public boolean verify;
    public String gasoleoCard;
    public FuelType fuelType;
    /**
     * Pending balance, narrowed from the JSON double to float.
     */
    public float saldoPendiente;

    public static class OperationTypeVehicle {
        private int value = 0;
        public OperationTypeVehicle(int val){ value = val; }
        public OperationTypeVehicle(OperationTypeVehicle val){ value = val.value; }
        public int getValue(){ return value; }
        public boolean equals(OperationTypeVehicle val){ return (value == val.value); }
        public static final OperationTypeVehicle NewVehicle = new OperationTypeVehicle (1);
        public static final OperationTypeVehicle ModifyVehicle = new OperationTypeVehicle (2);
        public static final OperationTypeVehicle DeleteVehicle = new OperationTypeVehicle (3);
        public static final OperationTypeVehicle GetVehiclesList = new OperationTypeVehicle (4);
       }
    /**
     * Codes are not contiguous, with 8 following 4, so never derive a code from a constant's
     * position; 0 is also what getVehicleJSON sends when fuelType is null.
     */
    public static class FuelType {
        private int value = 0;
        public FuelType(int val){ value = val; }
        public FuelType(FuelType val){ value = val.value; }
        public int getValue(){ return value; }
        public boolean equals(FuelType val){ return (value == val.value); }

        public static final FuelType SinPlomo = new FuelType (1);
        public static final FuelType Gasolina98 = new FuelType (2);
        public static final FuelType DieselExcelencePlus = new FuelType (3);
        public static final FuelType Excellence = new FuelType (4);
        public static final FuelType GasolinaPlus = new FuelType (8);
        public static final FuelType Aspirado = new FuelType (7);
        public static final FuelType Lavado = new FuelType (6);
        public static final FuelType Ninguno = new FuelType (0);
    }

	/*
	 * JSON de Vehicle
	 */
    public String getVehicleJSON(){
        // verify becomes 1 or 0, a null card number becomes an empty string and a null fuelType
        // becomes 0, while unset idVehicle, name, phone, mail and plate come out as "null" through
        // quote; operationType must be set before calling.
        String vehicleJSON = "{";
        String verified = "0";
        if(verify)
            verified ="1";
        String gasoleo = "";
        if(gasoleoCard!=null)
            gasoleo = gasoleoCard;
        int fuel=0;
        if(fuelType!=null)
            fuel=fuelType.getValue();

        vehicleJSON += "\""+kidVehicleJSON+"\":"+quote(idVehicle);
        vehicleJSON += ", \""+koperationTypeJSON+"\":\"" + operationType.getValue() + "\"";
        vehicleJSON += ", \""+knameJSON+"\":" + quote(name);
        vehicleJSON += ", \""+kphoneJSON+"\":" + quote(phone);
        vehicleJSON += ", \""+kmailJSON+"\":" + quote(mail);
        vehicleJSON += ", \""+kverificadoJSON+"\":\"" + verified + "\"";
        vehicleJSON += ", \""+kfuelTypeJSON+"\":\"" + fuel + "\"";
        vehicleJSON += ", \""+kplateJSON+"\":" + quote(plate);
        vehicleJSON += ", \""+ktarjetaGasoleoJSON+"\":" + quote(gasoleo);

        vehicleJSON += "}";

        return vehicleJSON;
    }

    private static String quote(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * getString and getInt throw on a missing key; the empty catch then stops reading, so fields
     * before that key hold new values and the rest keep what they had.
     */
    public void setVehicleJSON(JSONObject jObjData){
        try {
            idVehicle = jObjData.getString(kidVehicleJSON);
            name = jObjData.getString(knameJSON);
            phone = jObjData.getString(kphoneJSON);
            mail = jObjData.getString(kmailJSON);
            plate = jObjData.getString(kplateJSON);
            // fuelType is replaced only when the text is non-empty; getInt also accepts a numeric
            // string such as "3".
            if(jObjData.getString(kfuelTypeJSON)!=null && !jObjData.getString(kfuelTypeJSON).equals(""))
            fuelType = new FuelType(jObjData.getInt(kfuelTypeJSON));
            // Only the exact value 1 counts as verified.
            verify = jObjData.getInt(kverificadoJSON) == 1;
            if(jObjData.getString(ksaldoPendienteJSON)!=null)
                saldoPendiente = (float)jObjData.getDouble(ksaldoPendienteJSON);
            // A missing or empty card number leaves gasoleoCard as it was.
            if(jObjData.getString(ktarjetaGasoleoJSON)!=null && !jObjData.getString(ktarjetaGasoleoJSON).equals(""))
                gasoleoCard= (jObjData.getString(ktarjetaGasoleoJSON));


        } catch (JSONException e) {

        }

    }
}
