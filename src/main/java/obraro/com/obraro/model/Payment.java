/*
 * Builds the request body for a payment or a new card: the type code, the amount and the numeric
 * id_pago key shared with CreditCard. tokenPayment is the only field read back from JSON.
 */
package obraro.com.obraro.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment {

    private static String ktypePaymentJSON = "tipo";
    public static String ktokenPaymentJSON = "id_pago";
    private static String kamountPaymentJSON = "importe";

    public PaymentType paymentTypeValue;
    public String tokenPayment;
    public float amountPayment;
    public int idPayment;

    public Payment() {
    }

    private void setTokenPaymentJSON (JSONObject jsonPayment) {
        try {
            tokenPayment = jsonPayment.getString(ktokenPaymentJSON);
        } catch (JSONException e) {
        }
    }

    /**
     * paymentTypeValue must be set. The float is written as Java prints it, so 10.5 gives "10.5"
     * and 10 gives "10.0". An unset idPayment sends "0".
     */
    public String getPaymentJSON () {
        String paymentJSON = "";
        paymentJSON = "{" +
                "\"" + ktypePaymentJSON + "\":\"" + paymentTypeValue.getValue() + "\", " +
                "\"" + kamountPaymentJSON + "\":\"" + amountPayment + "\", " +
                "\"" + CreditCard.kidPaymentJSON + "\":\"" + idPayment + "\"}";
        return paymentJSON;
    }

    /**
     * Presets 1 and 2; equals is an overload only and throws on null.
     */
    public static class PaymentType {
        private int value;

        public static final PaymentType NewCreditCard    = new PaymentType(1);
        public static final PaymentType NewPayment      = new PaymentType(2);

        public PaymentType(int type) {
            value = type;
        }

        public PaymentType(PaymentType lastType) {
            value = lastType.value;
        }

        public int getValue() {
            return value;
        }

        public boolean equals(PaymentType type) {
            return this.value == type.value;
        }
    }
}
