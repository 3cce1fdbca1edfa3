package obraro.com.obraro.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Promoción del usuario. Cupones
 */

public class Promotion {


    /**
     * Top-level key the caller reads the promotion list from; the keys below are read only by
     * setPromotionJSON.
     */
    public static String krootPromotionJSON = "promociones";
    private static String kpromotionIdJSON = "id_promocion";
    private static String kpromotionCodeJSON = "promotionCode";
    private static String kpromotionTitleJSON = "titulo";
    private static String kpromotionTextJSON = "promotionText";
    private static String kurlImageJSON = "urlImage";
    private static String kurlPromotionJSON = "promotionUrl";
    private static String kpromotionTypeJSON = "promotionType";
    private static String kminimumAmountJSON = "minimumAmount";
    private static String kamountDiscountJSON = "amountDiscount";
    private static String kpromotionFechaAltaJSON = "fecha_alta";
    private static String kestacionIdJSON = "estacion";
    private static String kdiscountTypeJSON = "discountType";
    private static String kfuelTypePromotionJSON = "fuelType";
    private static String kcondicionesJSON = "condiciones";
    private static String kinstruccionesJSON = "instrucciones";
    private static String kdescripcionPromotionJSON = "descripcion";
    private static String kactivoPromotionJSON = "activo";
    private static String kpromotionFechaCaducidadJSON = "fechacaducidad";
    private static String kestadoPromotionJSON = "estado";

    public String fechaCaducidad;
    public EstadoPromocion estado;

    /**
     * Int-backed code type. Any int is accepted, and only the four constants below are handled by
     * the refuelling calculation.
     */
    public static class DiscountType
    {
        public static final DiscountType IncreaseImport = new DiscountType(1); //Aumentar el importe del ticket
        public static final DiscountType DecreaseImport = new DiscountType(2); //Se reduce el importe final del ticket
        public static final DiscountType IncreasePercentage = new DiscountType(3); //Aumento del porcentaje del ticket
        public static final DiscountType DecreasePercentage = new DiscountType(4); //Descuento del porcentaje para el ticket




        public DiscountType(int v)
        {
            value = v;
        }

        public DiscountType(DiscountType t)
        {
            value = t.value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * This overloads rather than overrides Object.equals, so it is used only when the argument
         * is typed as DiscountType. Collections and Object references still compare by identity.
         */
        public boolean equals(DiscountType otherType)
        {
            return  value == otherType.value;
        }

        private int value;
    }

    /**
     * Usage state of the coupon. A missing "estado" key reads as 0, which equals Libre.
     */
    public static class EstadoPromocion
    {
        public static final EstadoPromocion Libre = new EstadoPromocion(0);
        public static final EstadoPromocion Leido = new EstadoPromocion(1);

        public static final EstadoPromocion Utilizado = new EstadoPromocion(2);

        public EstadoPromocion(int v)
        {
            value = v;
        }

        public EstadoPromocion(EstadoPromocion t)
        {
            value = t.value;
        }

        public int getValue()
        {
            return value;
        }

        public boolean equals(EstadoPromocion otherType)
        {
            return  value == otherType.value;
        }

        private int value;
    }

    /**
     * A missing or non-numeric "promotionType" becomes 0, which equals none of these constants.
     */
    public static class PromotionType
    {

        public static final PromotionType Repostaje = new PromotionType(1); //Promoción de repostaje
        public static final PromotionType RepostajeProfesional = new PromotionType(2);//Promoción para repostaje profesional
        public static final PromotionType Externo = new PromotionType(3); //Promoción de redirección.
        public static final PromotionType ClubObraro = new PromotionType(4); //Promoción de canjear puntos para promoción

        public PromotionType(int v)
        {
            value = v;
        }

        public PromotionType(PromotionType t)
        {
            value = t.value;
        }

        public int getValue()
        {
            return value;
        }

        public boolean equals(PromotionType otherType)
        {
            return  value == otherType.value;
        }

        private int value;
    }

    public String promotionId; // Identificador de la promoción
    public String promotionCode; // Código de la promoción
    public String promotionTitle; // Titulo de la promoción se muestra cuando la presentas // Nombre de la promoción
    public String promotionText; // Texto de la promoción // Descripción de la promoción
    public String urlImage; // imagen de la promoción
    public String urlPromotion; // la URL a la promoción si es externa

    public String fechaAlta;

    public String instrucciones;
    public  String condiciones;
    public String descripcion;
    public boolean activo;

    public DiscountType discountType; // Si el descuento es sobre el ticket de compra o importe final del ticket, o si es porcentaje
    public Vehicle.FuelType fuelType; //Utilizable para este tipo de combustible o 0 si son todos.
    public String estacionId; //Numero de la estación de servicio si es 0 se aplica en todas las estaciones.

    public int minimumAmount; // Importe mínimo para el cual se puede aplicar la promoción
    public int amountDiscount; // Cantidad de descuento

    public PromotionType promotionType; // Tipo de la promoción: 1 repostaje, 2 repostaje profesional, 3 redirección, 4 club de puntos.

    //Lee la promoción pasada en formato JSON
    public void setPromotionJSON(JSONObject promotionJSON)
    {

        promotionId = promotionJSON.optString(kpromotionIdJSON);
        promotionCode = promotionJSON.optString(kpromotionCodeJSON);
        promotionTitle = promotionJSON.optString(kpromotionTitleJSON);
        promotionText = promotionJSON.optString(kpromotionTextJSON);

        urlImage = promotionJSON.optString(kurlImageJSON);
        urlPromotion = promotionJSON.optString(kurlPromotionJSON);

        promotionType = new PromotionType(promotionJSON.optInt(kpromotionTypeJSON));

        minimumAmount = promotionJSON.optInt(kminimumAmountJSON);
        amountDiscount = promotionJSON.optInt(kamountDiscountJSON);

        fechaAlta = promotionJSON.optString(kpromotionFechaAltaJSON);
        fechaCaducidad = promotionJSON.optString(kpromotionFechaCaducidadJSON);
        estacionId = promotionJSON.optString(kestacionIdJSON);

        // A missing discount type becomes 0. Refueling.calculateRefuelingWithPromotion then
        // rejects it with the retry message.
        discountType = new DiscountType(promotionJSON.optInt(kdiscountTypeJSON));
        // A fuel type of 0 means the promotion is not restricted to one fuel.
        fuelType = new Vehicle.FuelType(promotionJSON.optInt(kfuelTypePromotionJSON));

        condiciones = promotionJSON.optString(kcondicionesJSON);
        instrucciones = promotionJSON.optString(kinstruccionesJSON);
        descripcion = promotionJSON.optString(kdescripcionPromotionJSON);
        // Only the exact value 1 counts as active. Missing, 0 or any other number give false.
        activo = promotionJSON.optInt(kactivoPromotionJSON) == 1 ? true : false;

        estado = new EstadoPromocion(promotionJSON.optInt(kestadoPromotionJSON));
    }


    //Comprueba si está dentro del plazo de caducidad
    public boolean isValidPromotionDate()
    {
        // Defaults to true, so a promotion with no expiry date never expires.
        boolean retorno = true;
        if(fechaCaducidad != null) {

            if (fechaCaducidad.equals("") || fechaCaducidad.equalsIgnoreCase("<null>")) {
                retorno = true;
            } else {

                String myfechaCaducidad = fechaCaducidad.substring(0, 10 );
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                java.util.Date fechaActual = new Date();
                try {
                    java.util.Date fechaCoupon = sdf.parse(myfechaCaducidad);


                    // The parsed date is midnight at the start of the expiry day, so the promotion
                    // stops being valid from that moment on.
                    long diff = fechaCoupon.getTime() - fechaActual.getTime();

                    //Esta caducada la promoción
                    if(diff < 0)
                        retorno = false;
                    else
                        retorno = true;


                } catch (ParseException e) {

                    // An expiry date that does not parse is treated as expired.
                    return false;
                }


            }
        }
        return retorno;
    }
}
