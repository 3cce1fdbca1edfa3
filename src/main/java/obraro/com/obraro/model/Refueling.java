/*
 * Represents one refuelling ticket. setRefuelingJSON fills its fields from a server JSON object.
 * getRefuelingJSON turns those fields into the request body by joining strings.
 * calculateRefuelingWithPromotion checks a Promotion against the ticket and then rewrites
 * importe_total, importe_promocion and importe_cobrado in place. operationType must be set before
 * getRefuelingJSON runs. requestPlate and requestKm must be set before shouldShowRequestDataTicket
 * runs; setRefuelingJSON sets both of them on every call.
 */
package obraro.com.obraro.model;

import android.content.res.Resources;

import obraro.com.obraro.Obraro.UtilsJSON;
import obraro.com.obraro.R;
import obraro.com.obraro.Singleton.SingletonObraro;

import java.util.HashMap;

import org.json.JSONObject;

public class Refueling {

    public static String krootRefuelingJSON = "tickets";
    public static String koperationTypeJSON = "operationType";

    public static String kultimaActualizacionJSON = "ultimaConec";

    /**
     * This key is written together with idDriver in getRefuelingJSON, and only when idDriver is
     * greater than zero.
     */
    private static String kidConductorJSON = "id_vehiculo";

    public  int idDriver;

    public static String ksaldoDisponibleJSON = "id_recarga";

    private static String kidTicketJSON = "id_ticket";
    private static String kcodigoJSON = "codigo";

    private static String kamountTotalJSON = "importe_total";
    private static String kimportePromocionJSON = "importe_promocion";
    private static String kamountCardJSON = "importe_cobrado";
    private static String kgasTypeJSON = "combustible";
    private static String kestacionJSON = "estacion";
    private static String kestadoJSON = "estado";
    private static String kpinJSON = "pin";
    private static String kfechaAltaJSON = "fecha_alta";
    private static String kwithPinJSON = "withPin";
    private static String kidCardJSON = "idCard";
    private static String ksecurityCodeJSON = "securityCode";
    private static String kpromotionCodeJSON = "promotionCode";

    public float saldoVehiculo;
    /**
     * Sent under kcantidadTicketsJSON only when greater than zero. That key is declared further
     * down, and its position does not matter because it is static.
     */
    public int cantidadTickets;

    private static String kconfirmationPromotionPayment = "confirmationPromotionPayment";

    //Lecturas de reles
    public static String kreleStateRootJSON  = "reles";
    public static String kreleJSON = "rele";
    public static String kreleStationStateJSON = "estado";
    /**
     * Key of the single error message in the map that calculateRefuelingWithPromotion returns.
     */
    public static String kerrorPromotion = "errorPromotion";


    //Para ticket inteligentes

    private static String kplateTicketJSON = "plate";
    private static String kkmTicketJSON = "km";

    /**
     * These older keys are only read, into plateTicketOLD and kmTicketOLD. The plate and km keys
     * above are only written, from plateTicket and kmTicket.
     */
    private static String kplateTicketOLDJSON = "plateticket";
    private static String kkmTicketOLDJSON = "kmticket";


    /**
     * Read with optInt, so a missing key becomes request type 0.
     */
    private static String krequestPlateTicket = "requestPlate";
    private static String krequestKmTicket = "requestKm";

    public static String ktextoInstruccionesJSON = "TextoIntrucciones";

    public String id_ticket; // número de ticket
    public String codigo; // código para enviar por mensaje
    public float importe_total; //Importe total calculado por la APP teniendo los importes apuntados del vehiculo y los cambios añadidos de promoción
    public float importe_promocion; //Incremento o descuento de la promoción
    public float importe_cobrado; //Importe real cobrado al vehiculo
    public float saldoDisponible; // Saldo disponible para repostar
    public Vehicle.FuelType combustible;
    public String estacion;
    public TicketState estado;
    public String pin; // Pin numérico
    public String fechaAlta;
    public boolean withPin;
    public String idCard;

    public String rele;

    public String ultimaActualizacion;
    public String textoInstrucciones;

    public OperationRefuelingType operationType;
    public String securityCode;

    public String promotionCode;

    //**********************  Para los tickets contactless *******************
    public String plateTicket;
    public String kmTicket;

    public User.RequestEmployeeType requestPlate;
    public User.RequestEmployeeType requestKm;

    public String plateTicketOLD;
    public String kmTicketOLD;


    /**
     * Int-backed state with shared constants. equals compares the number, so new
     * TicketState(2).equals(TicketCompletado) is true.
     */
    public static class TicketState
    {
        public static final TicketState TicketPendiente = new TicketState(0);
        public static final TicketState TicketParcial = new TicketState(1);
        public static final TicketState TicketCompletado = new TicketState(2);

        public TicketState(int v)
        {
            value = v;
        }

        public TicketState(TicketState t)
        {
            value = t.value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * A null argument throws a NullPointerException when otherType.value is read.
         */
        public boolean equals(TicketState otherType)
        {
            return  value == otherType.value;
        }

        private int value;
    }

    /**
     * Its value is sent as the operationType field of the request JSON. The defined codes are 1,
     * 2, 4, 5 and 6; there is no 3.
     */
    public static class OperationRefuelingType
    {
        public static final OperationRefuelingType AddTicket = new OperationRefuelingType(1);
        public static final OperationRefuelingType ModifyTicket = new OperationRefuelingType(2);
        public static final OperationRefuelingType HistoricoTicket = new OperationRefuelingType(4);
        public static final OperationRefuelingType SolicitarPin = new OperationRefuelingType(5);
        public static final OperationRefuelingType GetPromotionInfo = new OperationRefuelingType(6); //Método para obtener la promoción




        public OperationRefuelingType(int v)
        {
            value = v;
        }

        public OperationRefuelingType(OperationRefuelingType t)
        {
            value = t.value;
        }

        public int getValue()
        {
            return value;
        }

        public boolean equals(OperationRefuelingType otherType)
        {
            return  value == otherType.value;
        }

        private int value;
    }

    /**
     * Same int-wrapper pattern for professional operations, with codes 1, 2, 3 and 5.
     */
    public static class OperationProfesionalRefuelingType
    {
        public static final OperationProfesionalRefuelingType AddProfesionalRefueling = new OperationProfesionalRefuelingType(1);
        public static final OperationProfesionalRefuelingType AddCarToRefueling = new OperationProfesionalRefuelingType(2);
        public static final OperationProfesionalRefuelingType GetAmountPending = new OperationProfesionalRefuelingType(3);
        public static final OperationProfesionalRefuelingType GetPromotionProfesionalInfo = new OperationProfesionalRefuelingType(5); //Método para obtener la promoción de los profesionales.



        public OperationProfesionalRefuelingType(int v)
        {
            value = v;
        }

        public OperationProfesionalRefuelingType(OperationProfesionalRefuelingType t)
        {
            value = t.value;
        }

        public int getValue()
        {
            return value;
        }

        public boolean equals(OperationProfesionalRefuelingType otherType)
        {
            return  value == otherType.value;
        }

        private int value;
    }



    /**
     * Each guarded field is assigned only when UtilsJSON.MyGetString returns non-null for its key,
     * so fields whose keys are absent keep their earlier values. Numeric fields are tested as
     * strings and then read with MyGetFloat or MyGetInt.
     */
    public void setRefuelingJSON(JSONObject refuelingJSON)
    {

        //Obtiene el id
        if(UtilsJSON.MyGetString(refuelingJSON,kidTicketJSON) != null)
            id_ticket = UtilsJSON.MyGetString(refuelingJSON, kidTicketJSON);

        //Obtiene el código para verificación
        if(UtilsJSON.MyGetString(refuelingJSON,kcodigoJSON) != null)
            codigo = UtilsJSON.MyGetString(refuelingJSON, kcodigoJSON);

        //Obtiene el importe total
        if(UtilsJSON.MyGetString(refuelingJSON,kamountTotalJSON) != null)
            importe_total = UtilsJSON.MyGetFloat(refuelingJSON, kamountTotalJSON);

        //Obtiene el importe de promoción
        if(UtilsJSON.MyGetString(refuelingJSON,kimportePromocionJSON) != null)
            importe_promocion = UtilsJSON.MyGetFloat(refuelingJSON, kimportePromocionJSON);


        //Obtiene el importe real
        if(UtilsJSON.MyGetString(refuelingJSON,kamountCardJSON) != null)
            importe_cobrado = UtilsJSON.MyGetFloat(refuelingJSON, kamountCardJSON);


        //Obtiene el combustible
        if(UtilsJSON.MyGetString(refuelingJSON, Vehicle.kfuelTypeJSON) != null)
            combustible = new Vehicle.FuelType(UtilsJSON.MyGetInt(refuelingJSON,Vehicle.kfuelTypeJSON));


        //Obtiene la estación
        if(UtilsJSON.MyGetString(refuelingJSON,kestacionJSON) != null)
            estacion = UtilsJSON.MyGetString(refuelingJSON, kestacionJSON);

        //Obtiene el estado
        if(UtilsJSON.MyGetString(refuelingJSON,kestadoJSON) != null)
            estado = new TicketState(UtilsJSON.MyGetInt(refuelingJSON, kestadoJSON));


        //Obtiene el pin
        if(UtilsJSON.MyGetString(refuelingJSON,kpinJSON) != null)
            pin = UtilsJSON.MyGetString(refuelingJSON, kpinJSON);


        //Obtiene la fecha de alta el ticket se supone
        if(UtilsJSON.MyGetString(refuelingJSON,kfechaAltaJSON) != null)
            fechaAlta = UtilsJSON.MyGetString(refuelingJSON, kfechaAltaJSON);


        //Obtiene si esta activo con pin
        if(UtilsJSON.MyGetString(refuelingJSON,kwithPinJSON) != null)
            withPin = (UtilsJSON.MyGetInt(refuelingJSON, kwithPinJSON) == 1? true : false);


        //Obtiene la última actualización
        if(UtilsJSON.MyGetString(refuelingJSON,kultimaActualizacionJSON) != null)
            ultimaActualizacion = UtilsJSON.MyGetString(refuelingJSON, kultimaActualizacionJSON);

        //Obtiene el texto de instrucciones
        if(UtilsJSON.MyGetString(refuelingJSON,ktextoInstruccionesJSON) != null)
            textoInstrucciones = UtilsJSON.MyGetString(refuelingJSON, ktextoInstruccionesJSON);


        //Lee los datos
        requestPlate  =  new User.RequestEmployeeType(refuelingJSON.optInt(krequestPlateTicket));
        // Unlike the fields above, these are always overwritten. optInt gives 0 for a missing key.
        requestKm =  new User.RequestEmployeeType(refuelingJSON.optInt(krequestKmTicket));

        // optString gives an empty string for a missing key. The old fields are filled here, not
        // plateTicket or kmTicket.
        kmTicketOLD = refuelingJSON.optString(kkmTicketOLDJSON);
        plateTicketOLD = refuelingJSON.optString(kplateTicketOLDJSON);


    }

    //Genera el JSON del ticket
    public String getRefuelingJSON()
    {
        // Values other than promotionCode, plate and km are placed between quotes without
        // escaping. Every number is sent as a string; for example, importe_cobrado 20.5 becomes
        // "importe_cobrado":"20.5".
        String myJson;

        myJson = "{" ;

        // operationType is dereferenced without a null check and is always the first key, which is
        // why every later piece starts with a comma.
        myJson = myJson + "\"" + koperationTypeJSON + "\":\"" + operationType.getValue() + "\"";

        if((id_ticket != null) && (!id_ticket.equals("")))
            myJson = myJson + ",\"" + kidTicketJSON + "\":\"" + id_ticket + "\"" ;

        if((estacion != null) && (!estacion.equals("")))
            myJson = myJson + ",\"" + kestacionJSON + "\":\"" + estacion + "\"" ;


        if((combustible != null) && (!combustible.equals("")))
            myJson = myJson + ",\"" + kgasTypeJSON + "\":\"" + combustible.getValue() + "\"" ;

        if((promotionCode != null) && (!promotionCode.equals("")))
        {
            myJson = myJson + ",\"" + kpromotionCodeJSON + "\":" + JSONObject.quote(promotionCode) ;
        }
        else
        {
            // With no promotion code, the string "0" is sent instead of leaving the key out.
            myJson = myJson + ",\"" + kpromotionCodeJSON + "\":\"0\"";
        }


        // Both amounts are always sent, including the values calculateRefuelingWithPromotion may
        // have just rewritten.
        myJson = myJson + ",\"" + kamountCardJSON + "\":\"" + importe_cobrado + "\"" ;

        myJson = myJson + ",\"" + kamountTotalJSON + "\":\"" + importe_total + "\"" ;

        if((idCard != null) && (!idCard.equals("")))
            myJson = myJson + ",\"" + kidCardJSON + "\":\"" + idCard + "\"" ;

        if((securityCode != null) && (!securityCode.equals("")))
            myJson = myJson + ",\"" + ksecurityCodeJSON + "\":\"" + securityCode + "\"" ;

        if(idDriver > 0)
            myJson = myJson + ",\"" + kidConductorJSON + "\":\"" + idDriver + "\"" ;

        // Plate and km are always sent, escaped as typed. A null field is written as the text null
        // inside quotes.
        myJson = myJson + ",\"" + kplateTicketJSON + "\":" + JSONObject.quote(String.valueOf(plateTicket)) ;

        myJson = myJson + ",\"" + kkmTicketJSON + "\":" + JSONObject.quote(String.valueOf(kmTicket)) ;

        if(cantidadTickets > 0)
            myJson = myJson + ",\"" + kcantidadTicketsJSON + "\":\"" + cantidadTickets + "\"" ;


        // Sent whenever it is non-null, even if empty.
        if(rele != null)
            myJson = myJson + ",\"" + kreleJSON + "\":\"" + rele + "\"" ;

        myJson = myJson + "}" ;


        return  myJson;
    }


    //Ajusta la fecha de alta
    public String getFechaAlta()
    {
        // Expects the text to start with yyyy-MM-dd and returns dd/MM/yyyy. The field is also cut
        // to its first 10 characters, so later reads see the shortened value. A null fechaAlta
        // throws here. A 10-character prefix without two hyphens makes dates[2] throw.
        if(fechaAlta.length() >= 10) {

            fechaAlta = fechaAlta.substring(0, 10 );
            String[] dates = fechaAlta.split("-");
            return dates[2] + "/" + dates[1] + "/" + dates[0];
        }
        else
        {
            return fechaAlta;

        }

    }


    private static String kcantidadTicketsJSON = "cantidad";


    // ****************** para recargas ************

    //Comprueba y calcula la promoción. Si hay algo mal se indica que no sirve
    public HashMap calculateRefuelingWithPromotion(Promotion p, Resources appResources)
    {
        // Checks run in a fixed order: date, minimum amount, station, fuel. The first failure
        // returns a map with one message and leaves the amounts untouched. Success returns null
        // after the amounts have been changed.
        HashMap retorno = new HashMap();


        //La promoción está fuera de plazo
        if(!p.isValidPromotionDate())
        {
            retorno.put(kerrorPromotion, appResources.getString(R.string.errorPromotionDates));
            return retorno;
        }

        if(p.minimumAmount > 0)
        {
            // Example: minimumAmount 30 with importe_cobrado 25 gives -5, which is reported as an
            // error. At exactly 30 the check passes.
            if(importe_cobrado - p.minimumAmount < 0)
            {
                retorno.put(kerrorPromotion,  String.format( appResources.getString(R.string.errorPromotionMinimunImport), p.minimumAmount));
                return retorno;
            }

        }

        // Parsing throws NumberFormatException for non-numeric text other than "" or "null". A
        // value of 0 or less means the promotion applies at any station. The match with estacion
        // is by string, so "5" and "05" differ.
        if((p.estacionId != null) &&(!p.estacionId.equals(""))&&  (!p.estacionId.equals("null"))&& (Integer.parseInt(p.estacionId) > 0))
        {
            if(!p.estacionId.equalsIgnoreCase(estacion))
            {
                // The station name for the message comes from the singleton's station list, looked
                // up by the parsed id.
                String stationName = SingletonObraro.getInstance().getGasStationDescriptionByID(Integer.parseInt(p.estacionId) );
                retorno.put(kerrorPromotion,  String.format( appResources.getString(R.string.errorPromotionGasStation), stationName));
                return retorno;
            }
        }


        // A fuel type value of 0 means the promotion applies to any fuel.
        if((p.fuelType != null) && (p.fuelType.getValue() > 0))
        {
            if(!p.fuelType.equals(combustible))
            {

                // The message names unleaded when the required type is SinPlomo and uses the other
                // fuel label for every other type.
                String combustibleName = appResources.getString(p.fuelType.equals(Vehicle.FuelType.SinPlomo)?R.string.tipoCombustibleSinPlomo:R.string.tipoCombustibleExellent);
                retorno.put(kerrorPromotion,  String.format( appResources.getString(R.string.errorPromotionFuelType), combustibleName));
                return retorno;
            }

        }


        // Increases add on top of the charged amount. With importe_cobrado 40: IncreaseImport 5
        // gives promocion 5 and total 45; IncreasePercentage 10 gives promocion 40*10/100 = 4 and
        // total 44.
        if((p.discountType.equals(Promotion.DiscountType.IncreaseImport))||(p.discountType.equals(Promotion.DiscountType.IncreasePercentage)))
        {
            //*******************   Siempre será el importe cobrado  *****************
            if(p.discountType.equals(Promotion.DiscountType.IncreaseImport))
            {
                importe_promocion = p.amountDiscount;
                importe_total = importe_cobrado + importe_promocion;
            }
            else
            {
                // The float operand comes first, so the percentage keeps fractions: 33 * 10 / 100
                // gives 3.3.
                importe_promocion = importe_cobrado * p.amountDiscount / 100;
                importe_total = importe_cobrado + importe_promocion;

            }
        }
        else
        {
            if((p.discountType.equals(Promotion.DiscountType.DecreaseImport))|| (p.discountType.equals(Promotion.DiscountType.DecreasePercentage)))
            {
                if(p.discountType.equals(Promotion.DiscountType.DecreaseImport))
                {
                    // Decreases keep the original charged amount as the total and lower what is
                    // charged. With importe_cobrado 50: DecreaseImport 5 gives total 50, promocion
                    // 5 and cobrado 45; DecreasePercentage 10 gives the same numbers.
                    importe_total = importe_cobrado;
                    importe_promocion = p.amountDiscount;
                    importe_cobrado = importe_total - importe_promocion;
                }
                else
                {
                    importe_total = importe_cobrado;
                    importe_promocion = importe_total * p.amountDiscount / 100;
                    importe_cobrado = importe_total - importe_promocion;

                }
            }
            else
            {
                //No se ha entendido la operación por que es otra
                retorno.put(kerrorPromotion,  appResources.getString(R.string.vuelvaIntentar));
                // Reached for any other discount code, such as 0 when setPromotionJSON found no
                // discountType key.
                return retorno;
            }

        }



        //Todo ok
        return null;
    }


    /**
     * True if either plate or km is requested as optional or required; only when both are some
     * other type does it return false.
     */
    public Boolean shouldShowRequestDataTicket()
    {

        return  ((requestPlate.equals(User.RequestEmployeeType.OptionalRequest)) ||
                (requestPlate.equals(User.RequestEmployeeType.RequiredRequest)) ||
                (requestKm.equals(User.RequestEmployeeType.OptionalRequest)) ||
                (requestKm.equals(User.RequestEmployeeType.RequiredRequest)));
    }

}
