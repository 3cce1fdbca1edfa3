/*
 * Models a stored payment card. setCreditCardJSON fills it from a server object, and
 * getCreditCardJSON writes a request body carrying the card, its billing data and an operation
 * code. CreditCardType and OperationCreditCardType wrap small ints with a few preset values.
 * Payment reuses kidPaymentJSON, and SingletonObraro finds cards by idPayment.
 */
package obraro.com.obraro.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCard {

    private static String kcardTypeJSON = "cardType";
    private static String kcardCompanyNameJSON = "companyName";
    private static String kcardCompanyAdressJSON = "companyAdress";
    private static String kcardCodigoPostalJSON = "codigopostal";
    private static String kcardPoblacionJSON = "poblacion";
    private static String kcardProvinciaJSON = "provincia";
    private static String kcardCompanyTelJSON = "companyTel";
    private static String kcardCompanyCIFJSON = "companyCIF";
    private static String kcardMatriculaJSON = "matricula";
    private static String krefCardJSON = "ref_tarjeta";
    private static String kaliasJSON = "alias";
    private static String kcaducidadJSON = "caducidadtarjeta";
    private static String kdateJSON = "fecha_alta";
    private static String koperationTypeJSON = "operationType";
    /**
     * Public because Payment writes the same id_pago key in its own request body.
     */
    public static String kidPaymentJSON = "id_pago";
    public static String krootCrediCardJSON = "fpago";

    public String idPayment;
    public CreditCardType cardType;
    public String companyName;
    public String companyAdress;
    public String codigopostal;
    public String poblacion;
    public String provincia;
    public String companyTel;
    public String companyCIF;
    public String matricula;
    public String caducidad;
    public String refCard;
    public String alias;
    public String date;
    public OperationCreditCardType operationType;

    public CreditCard() {
    }

    /**
     * The first five keys are required, and the parsing stops at the first missing one, which is
     * swallowed. If alias is missing, idPayment, date and refCard keep their parsed values, while
     * caducidad, cardType and all company fields are left unset.
     */
    public void setCreditCardJSON(JSONObject jsonCreditCard) {
        try {
            idPayment = jsonCreditCard.getString(kidPaymentJSON);
            date = jsonCreditCard.getString(kdateJSON);
            refCard = jsonCreditCard.getString(krefCardJSON);
            alias = jsonCreditCard.getString(kaliasJSON);
            caducidad = jsonCreditCard.getString(kcaducidadJSON);
            // optInt gives 0 when the key is absent, a value that matches neither preset type.
            cardType = new CreditCardType(jsonCreditCard.optInt(kcardTypeJSON));
            companyName = jsonCreditCard.optString(kcardCompanyNameJSON);
            companyAdress = jsonCreditCard.optString(kcardCompanyAdressJSON);
            codigopostal = jsonCreditCard.optString(kcardCodigoPostalJSON);
            poblacion = jsonCreditCard.optString(kcardPoblacionJSON);
            provincia = jsonCreditCard.optString(kcardProvinciaJSON);
            companyTel = jsonCreditCard.optString(kcardCompanyTelJSON);
            matricula = jsonCreditCard.optString(kcardMatriculaJSON);
            companyCIF = jsonCreditCard.optString(kcardCompanyCIFJSON);
        } catch (JSONException e) {
        }
    }

    /**
     * operationType must be set before calling. Every value, numbers included, is written inside
     * quotes, the typed ones escaped through quote, and a null field appears as the text null.
     */
    public String getCreditCardJSON() {
        String creditCardJSON = "";
        // When cardType is null the body sends 1, the CompanyCard value.
        int cardTypeValor = 1;
        if (cardType != null) {
            cardTypeValor = cardType.getValue();
        }
        // Keys come out in a fixed order, and date, refCard and caducidad are never sent. An alias
        // containing a double quote comes out with the quote escaped as a backslash followed by
        // the quote, by way of quote.
        creditCardJSON = "{" +
                "\"" + kaliasJSON + "\":" + quote(alias) + ", " +
                "\"" + koperationTypeJSON + "\":\"" + operationType.getValue() + "\", " +
                "\"" + kidPaymentJSON + "\":\"" + idPayment + "\", " +
                "\"" + kcardTypeJSON + "\":\"" + cardTypeValor + "\", " +
                "\"" + kcardCompanyNameJSON + "\":" + quote(companyName) + ", " +
                "\"" + kcardCompanyAdressJSON + "\":" + quote(companyAdress) + ", " +
                "\"" + kcardCodigoPostalJSON + "\":" + quote(codigopostal) + ", " +
                "\"" + kcardPoblacionJSON + "\":" + quote(poblacion) + ", " +
                "\"" + kcardProvinciaJSON + "\":" + quote(provincia) + ", " +
                "\"" + kcardCompanyTelJSON + "\":" + quote(companyTel) + ", " +
                "\"" + kcardMatriculaJSON + "\":" + quote(matricula) + ", " +
                "\"" + kcardCompanyCIFJSON + "\":" + quote(companyCIF) + "}";
        return creditCardJSON;
    }

    /**
     * String.valueOf turns a null into the text null before quoting.
     */
    private static String quote(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * equals takes a CreditCardType rather than Object, so it does not override Object.equals.
     * Collections compare instances by identity, and a null argument throws.
     */
    public static class CreditCardType {
        private int value;

        public static final CreditCardType CompanyCard = new CreditCardType(1);
        public static final CreditCardType ParticularCard = new CreditCardType(2);

        public CreditCardType(int type) {
            value = type;
        }

        /**
         * Copies only the int, so the copy shares nothing with the original.
         */
        public CreditCardType(CreditCardType lastType) {
            value = lastType.value;
        }

        public int getValue() {
            return value;
        }

        public boolean equals(CreditCardType type) {
            return this.value == type.value;
        }
    }

    /**
     * Operation codes for the card request body; the presets cover 2 and 3 only.
     */
    public static class OperationCreditCardType {
        private int value;

        public static final OperationCreditCardType ModifycreditCard = new OperationCreditCardType(2);
        public static final OperationCreditCardType DeleteCreditCard = new OperationCreditCardType(3);

        public OperationCreditCardType(int type) {
            value = type;
        }

        public OperationCreditCardType(OperationCreditCardType lastType) {
            value = lastType.value;
        }

        public int getValue() {
            return value;
        }

        public boolean equals(OperationCreditCardType type) {
            return this.value == type.value;
        }
    }
}
