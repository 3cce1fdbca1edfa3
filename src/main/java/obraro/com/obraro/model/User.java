/*
 * Holds a user's account data and converts it to and from the server's JSON. getUserJSON builds
 * the request body by hand, one key at a time, escaping text values through quote and either
 * skipping or defaulting empty fields. setUserJSON reads a response whose krootJSON array holds
 * the user object in its first slot, while vehicles, payment cards and plates sit in sibling
 * arrays of that same response. The setVehiclesToUser, setPlatesToUser and setCreditCardsToUser
 * methods each rebuild one of those lists from a later response. The nested classes stand in for
 * enums: each wraps an int code that is written to or read from the JSON.
 */
package obraro.com.obraro.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Información del usuario de ObraRo
 */
public class User {


    //ROOT de JSON de user
    public static String krootJSON = "general";

    //Parametros para JSON de USER
    public static String koperationTypeJSON = "operationType";
    /**
     * Key names inside the user object; getUserJSON writes and setUserJSON reads these strings
     * verbatim, so each must match the server's spelling exactly.
     */
    private static String ktokenUserJSON = "token";
    private static String kidUserJSON = "id";
    private static String kemailJSON = "email";
    private static String kpasswordJSON = "password";
    private static String koldPasswordJSON = "oldPassword";
    private static String kcodeComercialJSON = "codigoComercial";
    private static String kuserTypeJSON = "tipo";
    private static String kcompanyNameJSON = "razon_social";
    private static String kcompanyCIFJSON = "Nif";
    private static String kcompanyAdressJSON = "direccion";
    private static String kpostalCodeJSON = "codigopostal";
    private static String kprovinceJSON = "provincia";
    private static String kcityJSON = "poblacion";
    private static String kcompanyTelJSON = "Telefonofijo";
    private static String kmobileJSON = "Telefonomovil";
    /**
     * The value under this key is kept as raw text in mobileVerified, not converted to a boolean.
     */
    private static String kmobileVerifiedJSON = "active";
    private static String knameUserJSON = "Nombre";
    private static String kbirthDateJSON = "fecha_nacimiento";
    private static String kplateCarJSON = "plateCar";
    private static String kid_googleJSON = "id_google";

    /**
     * Keys of top-level arrays in the response, siblings of the krootJSON array rather than fields
     * inside the user object.
     */
    public static String kvehicles = "vehiculos";
    private static String kcreditCards = "fpago";
    private static String kplates = "plates";
    private static String kplatesAvailable = "platesAvailable";


    private static String kuserIDFacebookJSON = "idFace";
    private static String kasociacionJSON = "asociacion";
    private static String knovedadesJSON = "env_novedades";

    private static String krequestKMJSON = "requestKm";
    private static String krequestPlateJSON = "requestPlate";
    private static String kdeviceTockenJSON = "Device";
    private static String kdeviceTypeJSON = "Type";
    /**
     * Only read by setUserJSON; getUserJSON never sends this key.
     */
    private static String kurl_colectivosJSON = "url_colectivos";




    //Valores del User
    public String tokenUser, idUser, email, password, oldPassword, comercialCode, name, mobile, mobileVerified,companyName, companyCIF, companyAdress, postalCode, city, province, companyTel;
    /**
     * Fields filled by setUserJSON get an empty string for missing keys, through optString, while
     * fields never loaded stay null.
     */
    public String birthDate, plateCar, asociacion, urlColectivos, deviceToken, deviceType;
    /**
     * novedades is the opt-in itself; novedadesFilled records whether the server sent any positive
     * code, so a missing or zero value reads as not answered.
     */
    public boolean novedades, novedadesFilled;
    public UserType userType;
    public OperationType operationType;
    public RequestEmployeeType requestKM, requestPlate;
    public ArrayList<CreditCard> creditCards;
    public ArrayList<String> platesAvailables;
    public ArrayList<Vehicle> vehicles;
    public String userIDFacebook;
    public String id_google;

    /**
     * Wraps the operation code sent under koperationTypeJSON; the copy constructor makes a new
     * instance with the same value, so compare with equals rather than ==.
     */
    public static class OperationType {
        //Operacion que se hace con el usuario
        private int value = 0;

        public OperationType(int val){ value = val; }
        public OperationType(OperationType val){ value = val.value; }
        public int getValue(){ return value; }
        /**
         * Overloads rather than overrides Object.equals, so it applies only when the argument's
         * static type is OperationType; Object-typed calls and collections still compare identity.
         */
        public boolean equals(OperationType val){ return (value == val.value); }
        public static final OperationType NewUser = new OperationType (1);
        public static final OperationType ModifyUser = new OperationType (2);
        public static final OperationType ModifyPassword = new OperationType (3);
        public static final OperationType RememberNewPasword = new OperationType (4);
    }
    /**
     * setUserJSON builds a fresh instance from the parsed int, so checks such as
     * equals(CompanyUser) must compare values, never references.
     */
    public static class UserType {
        //Tipo de usuario: particular o empresa
        private int value = 0;

        public UserType(int val){ value = val; }
        public UserType(UserType val){ value = val.value; }
        public int getValue(){ return value; }
        public boolean equals(UserType val){ return (value == val.value); }
        public static final UserType ParticularUser = new UserType (0);
        public static final UserType CompanyUser = new UserType (1);
    }
    /**
     * getUserJSON sends 0, the NeverRequest code, when a field of this type is null.
     */
    public static class RequestEmployeeType {
        //Si se pide el dato al empleado: nunca, opcional u obligatorio
        private int value = 0;

        public RequestEmployeeType(int val){ value = val; }
        public RequestEmployeeType(RequestEmployeeType val){ value = val.value; }
        public int getValue(){ return value; }
        public boolean equals(RequestEmployeeType val){ return (value == val.value); }
        public static final RequestEmployeeType NeverRequest = new RequestEmployeeType (0);
        public static final RequestEmployeeType OptionalRequest = new RequestEmployeeType (1);
        public static final RequestEmployeeType RequiredRequest = new RequestEmployeeType (2);
    }


	/*
     * JSON de Usuario
	 */
    public String getUserJSON(){
        // Assembled as text rather than through JSONObject, so every value must pass through quote
        // or be a literal digit string to keep the output valid JSON; email goes first so every
        // later key can start with a comma.
        String userJSON = "{";

        userJSON += "\""+kemailJSON+"\":"+quote(email);

        // operationType must be set before calling, since its value is read unconditionally; codes
        // here are sent as quoted strings.
        userJSON += ", \""+koperationTypeJSON+"\":\"" + operationType.getValue() + "\"";

        if(password != null && !password.equals(""))
            userJSON += ", \""+kpasswordJSON+"\":" + quote(password);

        // The opt-in is encoded as 1 for yes and 2 for no, never 0, so setUserJSON later sees
        // novedadesFilled true for either answer.
        String nov = novedades?"1":"2";
        userJSON += ", \""+knovedadesJSON+"\":\"" + nov + "\"";

        // The old password is sent only for operations other than NewUser.
        if(!operationType.equals(OperationType.NewUser)) {
            if (oldPassword != null && !oldPassword.equals(""))
                userJSON += ", \"" + koldPasswordJSON + "\":" + quote(oldPassword);
        }

        if(comercialCode != null && !comercialCode.equals(""))
            userJSON += ", \""+kcodeComercialJSON+"\":" + quote(comercialCode);


        // A null userType is sent as 0, the same code as ParticularUser.
        String t = "0";
        if(userType!=null)
            t = ""+userType.getValue();

        // name and mobile are always sent, even when null, unlike the optional keys that follow.
        userJSON += ", \""+knameUserJSON+"\":" + quote(name);
        userJSON += ", \""+kmobileJSON+"\":" + quote(mobile);
        userJSON += ", \""+kuserTypeJSON+"\":\"" + t + "\"";


        // For the company, address, phone and device fields, null and empty both omit the key.
        if(companyName!=null && !companyName.equals(""))
            userJSON += ", \""+kcompanyNameJSON+"\":" + quote(companyName);

        if(companyCIF!=null && !companyCIF.equals(""))
            userJSON += ", \""+kcompanyCIFJSON+"\":" + quote(companyCIF);
        if(companyAdress!=null && !companyAdress.equals(""))
            userJSON += ", \""+kcompanyAdressJSON+"\":" + quote(companyAdress);

        if(postalCode!=null && !postalCode.equals(""))
            userJSON += ", \""+kpostalCodeJSON+"\":" + quote(postalCode);

        if(province!=null && !province.equals(""))
            userJSON += ", \""+kprovinceJSON+"\":" + quote(province);

        if(city!=null && !city.equals(""))
            userJSON += ", \""+kcityJSON+"\":" + quote(city);

        if(companyTel!=null && !companyTel.equals(""))
            userJSON += ", \""+kcompanyTelJSON+"\":" + quote(companyTel);

        if(deviceToken!=null && !deviceToken.equals(""))
            userJSON += ", \""+kdeviceTockenJSON+"\":" + quote(deviceToken);

        if(deviceType!=null && !deviceType.equals(""))
            userJSON += ", \""+kdeviceTypeJSON+"\":" + quote(deviceType);

        //Birthday
        if(birthDate != null){
            // Reordered by formatDateToServer; an empty string is sent unchanged.
            userJSON += ", \""+kbirthDateJSON+"\":" + quote(formatDateToServer());
        }

        //request plate
        if(requestPlate != null)
            userJSON += ", \""+krequestPlateJSON+"\":\"" + requestPlate.getValue() + "\"";
        else
            userJSON += ", \""+krequestPlateJSON+"\":\"0\"";

        //request  Km
        if(requestKM != null)
            userJSON += ", \""+krequestKMJSON+"\":\"" + requestKM.getValue() + "\"";
        else
            userJSON += ", \""+krequestKMJSON+"\":\"0\"";

        //Plate car
        if(plateCar != null)
            userJSON += ", \""+kplateCarJSON+"\":" + quote(plateCar);
        else
            userJSON += ", \""+kplateCarJSON+"\":\"" + "" + "\"";

        //Asociacion
        if(asociacion != null)
            userJSON += ", \""+kasociacionJSON+"\":" + quote(asociacion);
        else
            userJSON += ", \""+kasociacionJSON+"\":\"" + "" + "\"";

        //Facebook
        if(userIDFacebook != null ) {
            // Like the request codes, plateCar and asociacion above, a null value here still sends
            // the key with an empty string, so these keys are always present.
            userJSON += ", \"" + kuserIDFacebookJSON + "\":" + quote(userIDFacebook);
        }else {
            userJSON += ", \"" + kuserIDFacebookJSON + "\":\"" + "" + "\"";
        }

        if(id_google!= null ) {
            userJSON += ", \"" + kid_googleJSON + "\":" + quote(id_google);
        }else {
            userJSON += ", \"" + kid_googleJSON + "\":\"" + "" + "\"";
        }


        userJSON += "}";


        return userJSON;
    }

    /**
     * String.valueOf turns null into the text null, so a null field comes out as the quoted string
     * "null" rather than JSON null; JSONObject.quote adds the surrounding quotes and escapes the
     * content.
     */
    private static String quote(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Reverses the three slash-separated parts of birthDate, so a/b/c becomes c/b/a; any other
     * count of parts, or an empty string, is returned unchanged.
     */
    private String formatDateToServer() {
        String result = birthDate;
        if(birthDate!= null && !birthDate.equalsIgnoreCase("")){
            String[] data = birthDate.split("/");
            if(data.length==3)
                result = (data[2] + "/" + data[1] + "/" + data[0]);
        }
        return result;
    }
    /**
     * Reverses incoming dates by splitting on a hyphen and joining with slashes, so x-y-z becomes
     * z/y/x, the shape formatDateToServer later reverses again; other shapes pass through as they
     * are.
     */
    private String getFormatDateFromServer(String birthDate) {
        String result = birthDate;
        if(result!= null && !result.equalsIgnoreCase("")){
            String[] data = result.split("-");
            if(data.length==3)
                result = (data[2] + "/" + data[1] + "/" + data[0]);
        }
        return result;
    }

    /**
     * Scalar fields use optString and optInt, which give an empty string or 0 for missing keys, so
     * they do not throw. The lists use getJSONArray, which throws when an array is missing; the
     * catch then stops parsing, so the list being built stays partly filled and the lists after it
     * keep their previous contents.
     */
    public void setUserJSON(JSONObject jObjData){
        JSONObject user;
        	try {

                // Only the first element is read; a missing or empty array throws here and leaves
                // every field unchanged.
                user = jObjData.getJSONArray(krootJSON).getJSONObject(0);

                tokenUser = user.optString(ktokenUserJSON);
                idUser = user.optString(kidUserJSON);
                email  = user.optString(kemailJSON);
                name = user.optString(knameUserJSON);
                mobile = user.optString(kmobileJSON);
                mobileVerified = user.optString(kmobileVerifiedJSON);
                // A missing key gives 0, which matches ParticularUser.
                userType = new UserType(user.optInt(kuserTypeJSON));
                companyName = user.optString(kcompanyNameJSON);
                companyCIF = user.optString(kcompanyCIFJSON);
                companyAdress = user.optString(kcompanyAdressJSON);
                postalCode = user.optString(kpostalCodeJSON);
                city = user.optString(kcityJSON);
                province = user.optString(kprovinceJSON);
                companyTel = user.optString(kcompanyTelJSON);
                // Stored in slash form, ready for formatDateToServer when the user is sent back.
                birthDate = getFormatDateFromServer(user.optString(kbirthDateJSON));
                plateCar = user.optString(kplateCarJSON);
                asociacion = user.optString(kasociacionJSON);
                // One key feeds both flags: 1 gives true and filled, 2 gives false and filled, and
                // 0 or a missing key gives false and not filled.
                novedades = user.optInt(knovedadesJSON) == 1;
                novedadesFilled = user.optInt(knovedadesJSON) > 0;
                // Missing request codes become 0, the NeverRequest value.
                requestKM = new RequestEmployeeType(user.optInt(krequestKMJSON));
                requestPlate = new RequestEmployeeType(user.optInt(krequestPlateJSON));
                urlColectivos = user.optString(kurl_colectivosJSON);
                if(user.optString(kid_googleJSON)!= null)
                        id_google = user.optString(kid_googleJSON);

                // The array is looked up again on each pass; each element is parsed by
                // setVehicleJSON, which catches its own errors, so a malformed vehicle is still
                // added with whatever fields it read.
                vehicles = new ArrayList<Vehicle>();
                for (int i = 0; i < jObjData.getJSONArray(kvehicles).length(); i++) {
                    JSONObject vehicle = jObjData.getJSONArray(kvehicles).getJSONObject(i);
                    Vehicle vehicleObj = new Vehicle();
                    vehicleObj.setVehicleJSON(vehicle);
                    vehicles.add(vehicleObj);
                }

                creditCards = new ArrayList<CreditCard>();
                for (int i = 0; i < jObjData.getJSONArray(kcreditCards).length(); i++) {
                    JSONObject creditCard = jObjData.getJSONArray(kcreditCards).getJSONObject(i);
                    CreditCard creditCardObj = new CreditCard();
                    creditCardObj.setCreditCardJSON(creditCard);
                    creditCards.add(creditCardObj);
                }

                // Each element is an object, and only its kplatesAvailable text is kept; a missing
                // key adds an empty string.
                platesAvailables = new ArrayList<String>();
                for (int i = 0; i < jObjData.getJSONArray(kplates).length(); i++) {
                    String plate = jObjData.getJSONArray(kplates).getJSONObject(i).optString(kplatesAvailable);
                    if(plate != null)
                        platesAvailables.add(plate);
                }


        } catch (JSONException e) {
            // Errors are only printed and the caller gets no signal, so fields may end up a mix of
            // new and old values.
            System.out.println("mappit:: error parse jSON: " + e.toString());
        }


		

    }

    /**
     * Replaces only the vehicle list; jObjData must carry the kvehicles array at its top level.
     */
    public void setVehiclesToUser(JSONObject jObjData){

        vehicles = new ArrayList<Vehicle>();
        for (int i = 0; i < jObjData.optJSONArray(kvehicles).length(); i++) {
            JSONObject vehicle = jObjData.optJSONArray(kvehicles).optJSONObject(i);
            Vehicle vehicleObj = new Vehicle();
            vehicleObj.setVehicleJSON(vehicle);
            vehicles.add(vehicleObj);
        }
    }

    /**
     * Same steps as the plate loop in setUserJSON, but with opt lookups and no try block; jObjData
     * must contain the kplates array.
     */
    public void setPlatesToUser(JSONObject jObjData){

        platesAvailables = new ArrayList<String>();
        for (int i = 0; i < jObjData.optJSONArray(kplates).length(); i++) {
            String plate = jObjData.optJSONArray(kplates).optJSONObject(i).optString(kplatesAvailable);
            if(plate != null)
                platesAvailables.add(plate);
        }
    }

    /**
     * Replaces only the card list, handing each element to setCreditCardJSON; jObjData must
     * contain the kcreditCards array.
     */
    public void setCreditCardsToUser(JSONObject jObjData){

        creditCards = new ArrayList<CreditCard>();
        for (int i = 0; i < jObjData.optJSONArray(kcreditCards).length(); i++) {
            JSONObject creditCard = jObjData.optJSONArray(kcreditCards).optJSONObject(i);
            CreditCard creditCardObj = new CreditCard();
            creditCardObj.setCreditCardJSON(creditCard);
            creditCards.add(creditCardObj);
        }

    }




}
