/*
 * Wraps the app's account, vehicle, card, refuelling, promotion, notification and device
 * operations as static calls to remote endpoints through ServiceTools. Most methods set an
 * operation type on a model object or build a small JSON string, post it under the session token
 * held in SingletonObraro's userData, and on an OK response parse the reply into model objects
 * attached with setObjectsResponse. A few methods also update shared state in SingletonObraro
 * (vehicle and card lists, amount lists) or in SecurePrefs (password). JSON parse failures usually
 * replace the response with a new ResponseServices(429), but some methods return the items parsed
 * before the error. Every call runs on the caller's thread except the card refresh started by
 * validateCredentials, and all token-based methods require SingletonObraro's userData to be set.
 */
package obraro.com.obraro.controller;

import android.app.Activity;
import android.os.AsyncTask;

import obraro.com.obraro.Obraro.SecurePrefs;
import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.ServiceTools.ServiceTools;
import obraro.com.obraro.ServiceTools.UrlArgument;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.model.CategoryPromotion;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.Extracto;
import obraro.com.obraro.model.Notification;
import obraro.com.obraro.model.Payment;
import obraro.com.obraro.model.Promotion;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.User;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own; all state it reads or writes lives in SingletonObraro, SecurePrefs
 * and ServiceTools.
 */
public class UserController {


    /**
     * Returns a status code rather than a response: 402 for a null argument, the token validation
     * code if it isn't 200, otherwise the code from credential validation.
     */
    public static int validateCredentials(String mail, String passw)
    {
        // Either value missing stops the login before any network call is made.
        if(mail==null||passw==null)
            return 402;

        // The device token check acts as a gate; a non-200 result here is returned unchanged and
        // the credential check never runs.
        int result = ServiceTools.validateTokenDevice(mail,passw);
        if(result== 200)
        {
            // Credential validation receives ServiceTools.UserData as the target for the user's
            // data.
            result = ServiceTools.validateUserCredentials(mail, passw, ServiceTools.UserData);
            if(result==200){
                // Device registration and the amount lists run synchronously before returning, so
                // the caller waits for both requests; their results are ignored, so a failure
                // there doesn't change the returned code.
                UserController.registerDeviceToReceivedNotifications();
                getMoreAmounts();
                // The card list is loaded on a background thread, so userData.creditCards may
                // still hold the previous list when this method returns 200.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        getCreditCardsForUser();

                    }
                });


            }
        }

        return result;
    }




    /**
     * Registration is sent without a session token, passing the user's own email and password
     * instead; the response is returned as is and no local state changes.
     */
    public static ResponseServices createNewUser(User user) {

        user.operationType = User.OperationType.NewUser;
        ResponseServices response = ServiceTools.postObjectModel("altaUsuari.php", user.getUserJSON(), true, user.email, user.password);
        return response;
    }

    /**
     * Local user data is refreshed only after the server confirms, so the singleton copy never
     * runs ahead of what the server stored.
     */
    public static ResponseServices modifyUser(User user) {
        // Aqui supongo que cogeremos al Singleton los datos, los actualizaremos y luego los mandaremos
        // al servidor, y si nos devuelve un 200 de que ha sido todo bien, actualizamos nuestro user.
        user.operationType = User.OperationType.ModifyUser;
        // The token comes from the logged-in user in the singleton, not from the user object
        // passed in.
        ResponseServices response = ServiceTools.postObjectModel("ModUsuari.php", SingletonObraro.getInstance().userData.tokenUser, user.getUserJSON());
        if( response.responseOK()){
            SingletonObraro.getInstance().refreshUserData(user);
        }
        return response;
    }


    /**
     * The new password is written to SecurePrefs only on success, so a failed change leaves the
     * stored credentials that the device methods below read through loadPreferences untouched.
     */
    public static ResponseServices changePassword(User userToSave, Activity activity)
    {
        // Mandamos la nueva contraseña al servidor y, si todo ha ido bien, la guardamos localmente.
        userToSave.operationType = User.OperationType.ModifyPassword;
        ResponseServices response = ServiceTools.postObjectModel("ModUsuari.php", SingletonObraro.getInstance().userData.tokenUser, userToSave.getUserJSON());
        if( response.responseOK()){

            SecurePrefs.savePassword(userToSave.password);

        }
        return response;
    }

    /**
     * Same endpoint and call shape as createNewUser; only the operation type differs, and it needs
     * no session token.
     */
    public static ResponseServices rememberNewPassword(User user)
    {
        user.operationType = User.OperationType.RememberNewPasword;
        ResponseServices response = ServiceTools.postObjectModel("altaUsuari.php", user.getUserJSON(),true, user.email, user.password);
        return response;
    }

    /**
     * The server assigns the vehicle id; it is copied into the passed vehicle before that vehicle
     * is appended to the singleton list.
     */
    public static ResponseServices saveVehicle(Vehicle vehicle) {

        vehicle.operationType = Vehicle.OperationTypeVehicle.NewVehicle;
        ResponseServices response = ServiceTools.postObjectModel("altaVehicle.php", SingletonObraro.getInstance().userData.tokenUser, vehicle.getVehicleJSON());
        if( response.responseOK()){
            try {
                vehicle.idVehicle=response.getResponseMessage().getString(Vehicle.kidVehicleJSON);
                SingletonObraro.getInstance().userData.vehicles.add(vehicle);
            } catch (JSONException e) {
                // If the id is missing from the reply, the vehicle is not added locally and the
                // caller gets 429 even though the server accepted it.
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }
        }
        return response;
    }

    /**
     * All vehicle operations share altaVehicle.php; the operation type carried in the JSON tells
     * them apart.
     */
    public static ResponseServices deleteVehicle(Vehicle vehicle) {

        vehicle.operationType = Vehicle.OperationTypeVehicle.DeleteVehicle;
        ResponseServices response = ServiceTools.postObjectModel("altaVehicle.php", SingletonObraro.getInstance().userData.tokenUser, vehicle.getVehicleJSON());
        if( response.responseOK()){
            // borrar de la lista local

            ArrayList<Vehicle> vehicles = SingletonObraro.getInstance().userData.vehicles;
            for(Vehicle veh:vehicles){
                // Ids are compared case-insensitively, and each stored vehicle must have a
                // non-null idVehicle for this call to succeed.
                if(veh.idVehicle.equalsIgnoreCase(vehicle.idVehicle)){
                    // Removing inside a for-each is only safe because the loop stops right after
                    // it; continuing would make the iterator throw
                    // ConcurrentModificationException. If no id matches, the list is left
                    // unchanged.
                    vehicles.remove(veh);
                    break;
                }
            }
        }
        return response;
    }

    /**
     * The first vehicle with a matching id is replaced by the caller's own instance, so later
     * changes the caller makes to that object show up in the singleton list.
     */
    public static ResponseServices modifyVehicle(Vehicle vehicle) {
        vehicle.operationType = Vehicle.OperationTypeVehicle.ModifyVehicle;
        ResponseServices response = ServiceTools.postObjectModel("altaVehicle.php", SingletonObraro.getInstance().userData.tokenUser, vehicle.getVehicleJSON());
        if( response.responseOK()){
            // actualizar en la lista local

            ArrayList<Vehicle> vehicles = SingletonObraro.getInstance().userData.vehicles;
            // The for-each gives no index, so i counts elements; a match on the third vehicle
            // leaves i at 2 and set(2, vehicle) replaces it.
            int i = 0;
            for(Vehicle veh:vehicles){
                if(veh.idVehicle.equalsIgnoreCase(vehicle.idVehicle)){
                    vehicles.set(i, vehicle);
                    break;
                }
                i++;
            }
        }
        return response;
    }

    /**
     * An empty Vehicle carries only the operation type; the parsed list is attached to the
     * response and the singleton vehicle list is not touched.
     */
    public static ResponseServices getVehiclesList()
    {
        Vehicle vehicle = new Vehicle();
        vehicle.operationType = Vehicle.OperationTypeVehicle.GetVehiclesList;
        ResponseServices response = ServiceTools.postObjectModel("altaVehicle.php", SingletonObraro.getInstance().userData.tokenUser, vehicle.getVehicleJSON());
        if( response.responseOK()){
            JSONArray vehiclesJSON;
            try {
                ArrayList<Vehicle> vehicles = new ArrayList<>();
                vehiclesJSON = response.getResponseMessage().getJSONArray(User.kvehicles);

                for (int i=0; i<vehiclesJSON.length();i++){
                    JSONObject vehicleJSON = vehiclesJSON.getJSONObject(i);
                    Vehicle vehicleObject = new Vehicle();
                    vehicleObject.setVehicleJSON(vehicleJSON);
                    vehicles.add(vehicleObject);
                }
                response.setObjectsResponse(vehicles);
            } catch (JSONException e) {
                // Any parse error drops every vehicle already parsed and returns 429.
                response = new ResponseServices(429); // Formato erroneo JSON recibido
            }
        }
        return response;
    }

    /**
     * No operation type is set here; the request is the payment JSON exactly as the caller built
     * it.
     */
    public static ResponseServices getTokenForPayment(Payment payment){

        ResponseServices response = ServiceTools.postObjectModel("altaPagament.php", SingletonObraro.getInstance().userData.tokenUser, payment.getPaymentJSON());
        if( response.responseOK()){
            try {

                // The token is written into the passed payment, and that same payment object
                // becomes the response's result.
                payment.tokenPayment = response.getResponseMessage().getString(Payment.ktokenPaymentJSON);
                response.setObjectsResponse(payment);
            } catch (JSONException e) {
                response = new ResponseServices(429); // Formato erroneo JSON recibido
            }
        }
        return response;

    }


    /**
     * Fetched with a GET rather than a POST, unlike the card changes below.
     */
    public static ResponseServices getCreditCardsForUser(){

        ResponseServices response = ServiceTools.getObjectModel("pagos.php",SingletonObraro.getInstance().userData.tokenUser, null, false);
        if( response.responseOK()){
            JSONArray creditCardsJSON;
            try {
                creditCardsJSON = response.getResponseMessage().getJSONArray(CreditCard.krootCrediCardJSON);
                // Cards are collected in a local list first, so the singleton list is replaced as
                // a whole only after every card parses; on a parse error the previous list stays.
                ArrayList<CreditCard> creditCards = new ArrayList<>();
                for (int i=0; i<creditCardsJSON.length();i++){
                    JSONObject creditCardJSON = creditCardsJSON.getJSONObject(i);
                    CreditCard creditCard = new CreditCard();
                    creditCard.setCreditCardJSON(creditCardJSON);
                    creditCards.add(creditCard);
                }

                SingletonObraro.getInstance().userData.creditCards=creditCards;
            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }
        }
        return response;
    }

    public static ResponseServices modifyCreditCard(CreditCard creditCard)
    {
        // Card changes and deletions share mntpago.php and differ by operation type.
        creditCard.operationType = CreditCard.OperationCreditCardType.ModifycreditCard;
        ResponseServices result = ServiceTools.postObjectModel("mntpago.php",SingletonObraro.getInstance().userData.tokenUser, creditCard.getCreditCardJSON());
        if(result.responseOK()){
            // Se han modificado los datos de la tarjeta: se actualiza en la lista local
            int i = 0;
            for(CreditCard creditCardAux : SingletonObraro.getInstance().userData.creditCards){

                // Matches on idPayment case-insensitively and replaces the first match by index,
                // as modifyVehicle does.
                if(creditCardAux.idPayment.equalsIgnoreCase(creditCard.idPayment)){
                    SingletonObraro.getInstance().userData.creditCards.set(i, creditCard);
                    break;
                }
                i++;
            }
        }
        return result;
    }

    public static ResponseServices deleteCreditCard(CreditCard creditCard){
        creditCard.operationType = CreditCard.OperationCreditCardType.DeleteCreditCard;
        ResponseServices result = ServiceTools.postObjectModel("mntpago.php",SingletonObraro.getInstance().userData.tokenUser, creditCard.getCreditCardJSON());
        if(result.responseOK()){
            // Se ha borrado la tarjeta: se quita de la lista local
            for(CreditCard creditCardAux : SingletonObraro.getInstance().userData.creditCards){
                if(creditCardAux.idPayment.equalsIgnoreCase(creditCard.idPayment)){
                    // The break right after remove keeps the for-each from throwing
                    // ConcurrentModificationException.
                    SingletonObraro.getInstance().userData.creditCards.remove(creditCardAux);
                    break;
                }
            }
        }
        return result;
    }

    public static ResponseServices setRefueling(Refueling refueling, String code) {

        /*
        refueling.CodigoSeguridad	concatenación de
                                md5 (concatenación de (Codigo de la estación que nos devuelve el servicio anterior) (Tipo de combustible) (Importe limitado
                                                       en dos decimales y el punto como separador de decimales) md5 de cadena de prueba) con el
                                                       PIN que nos ha llegado a la estación de servicio por SMS.
        */

        refueling.operationType = Refueling.OperationRefuelingType.AddTicket;

        // Two MD5 rounds: the inner one hashes station, fuel value, amount and a fixed suffix
        // joined by ";", the outer one hashes that hash, ";" and the PIN code. For station "12",
        // fuel value 1 and an amount of 30.5, the inner input starts "12;1;30.50;". String.format
        // uses the device locale, which can give "30,50"; the replace turns it into "30.50"
        // whatever the locale.
        refueling.securityCode = Utils.md5( Utils.md5(refueling.estacion + ";" + refueling.combustible.getValue() + ";" + String.format("%.2f", refueling.importe_total).replace(",", ".") + ";SECURITY_SALT_PLACEHOLDER") + ";" + code);


        // mntticket.php serves adding, listing, PIN requests and changes for tickets, chosen by
        // operation type.
        ResponseServices response = ServiceTools.postObjectModel("mntticket.php", SingletonObraro.getInstance().userData.tokenUser, refueling.getRefuelingJSON());
        if( response.responseOK()){
            JSONArray responseMessage;
            try {
                responseMessage = response.getResponseMessage().getJSONArray(Refueling.krootRefuelingJSON);
                if(responseMessage != null && responseMessage.length() > 0){
                    // The first ticket in the reply is copied back into the passed refueling,
                    // which becomes the result; an empty array is treated as malformed.
                    refueling.setRefuelingJSON(responseMessage.getJSONObject(0));
                    response.setObjectsResponse(refueling);
                } else {
                    response=new ResponseServices(429); // Formato erroneo JSON recibido
                }


            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }


        }

        return response;

    }

    /**
     * Builds the request by string concatenation: operation "4", ticketType "1" when actuales is
     * true and "0" otherwise, with tanda as the page size and lastTicket as the paging position.
     * For actuales true, lastTicket 40 and tanda 10 the body carries "ticketType":"1",
     * "ticketsCount":"10" and "lastTicket":"40", all numbers sent as strings.
     */
    public static ResponseServices getHistorialTickets(boolean actuales, int lastTicket, int tanda){

        ResponseServices response;
        String tipo = "0";
        if(actuales){
            tipo = "1";
        }
        String requestContent = "{\"" + Refueling.koperationTypeJSON + "\":\"4\", \"ticketType\":\"" + tipo + "\", \"ticketsCount\": \"" + tanda + "\", \"lastTicket\": \"" + lastTicket +  "\"}";

        response = ServiceTools.postObjectModel("mntticket.php", SingletonObraro.getInstance().userData.tokenUser, requestContent);
        if( response.responseOK()){
            JSONArray ticketsJSON;
            ArrayList<Refueling> tickets = new ArrayList<>();
            try {
                // Unlike most methods here, a parse error keeps the response status and returns
                // the tickets read so far; if the array itself is missing, the list is empty.
                ticketsJSON = response.getResponseMessage().getJSONArray(Refueling.krootRefuelingJSON);

                for (int i=0; i<ticketsJSON.length();i++){
                    JSONObject ticketJSON = ticketsJSON.getJSONObject(i);
                    Refueling ticket = new Refueling();
                    ticket.setRefuelingJSON(ticketJSON);
                    tickets.add(ticket);
                }
                response.setObjectsResponse(tickets);
            } catch (JSONException e) {
                // se devuelven los tickets leidos hasta el error
                response.setObjectsResponse(tickets);
            }
        }
        return response;

    }


    public static ResponseServices getPinForTicket(Refueling refueling) {

        // Asks for the PIN that setRefueling later folds into the security code.
        refueling.operationType = Refueling.OperationRefuelingType.SolicitarPin;
        ResponseServices response = ServiceTools.postObjectModel("mntticket.php", SingletonObraro.getInstance().userData.tokenUser, refueling.getRefuelingJSON());
        if( response.responseOK()){
            JSONArray responseMessage;
            try {
                responseMessage = response.getResponseMessage().getJSONArray(Refueling.krootRefuelingJSON);
                // getJSONArray throws instead of returning null, so only the empty case needs
                // checking here.
                if(responseMessage.length()>0) {
                    refueling.setRefuelingJSON(responseMessage.getJSONObject(0));
                    response.setObjectsResponse(refueling);
                }  else {
                    response=new ResponseServices(429); // Formato erroneo JSON recibido
                }
            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }

        }

        return response;

    }

    public static ResponseServices modifyTicket(Refueling refueling) {

        // Same reply handling as getPinForTicket: the first returned ticket is written back into
        // the passed object.
        refueling.operationType = Refueling.OperationRefuelingType.ModifyTicket;
        ResponseServices response = ServiceTools.postObjectModel("mntticket.php", SingletonObraro.getInstance().userData.tokenUser, refueling.getRefuelingJSON());
        if( response.responseOK()){
            JSONArray responseMessage;
            try {
                responseMessage = response.getResponseMessage().getJSONArray(Refueling.krootRefuelingJSON);
                if(responseMessage.length()>0) {
                    refueling.setRefuelingJSON(responseMessage.getJSONObject(0));
                    response.setObjectsResponse(refueling);
                }  else {
                    response=new ResponseServices(429); // Formato erroneo JSON recibido
                }
            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }

        }

        return response;

    }


    ///  refuelingProfesional Services

    public static ResponseServices getSaldo(Refueling refueling) {

        // Professional operation codes are wrapped in an OperationRefuelingType so the same field
        // and JSON builder carry both sets of codes.
        refueling.operationType = new Refueling.OperationRefuelingType(Refueling.OperationProfesionalRefuelingType.GetAmountPending.getValue());

        // All professional refuelling operations go to repostajeProfesional.php.
        ResponseServices response = ServiceTools.postObjectModel("repostajeProfesional.php", SingletonObraro.getInstance().userData.tokenUser, refueling.getRefuelingJSON());
        if( response.responseOK()){
            try {
                // The balance is read as a double and narrowed to float.
                refueling.saldoDisponible = (float)response.getResponseMessage().getDouble(Refueling.ksaldoDisponibleJSON);
                response.setObjectsResponse(refueling);
            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }
        }

        return response;

    }

    public static ResponseServices repostarSaldo(Refueling refueling, String code) {

        /*
        refueling.CodigoSeguridad	concatenación de
                                md5 (concatenación de (Importe limitado en dos decimales y el punto como separador de decimales)
                                                       md5 de cadena de prueba) con el PIN recibido.
        */
        refueling.operationType = new Refueling.OperationRefuelingType(Refueling.OperationProfesionalRefuelingType.AddProfesionalRefueling.getValue());

        // Unlike setRefueling, only the amount goes into the inner hash: for 20 it hashes "20.00;"
        // followed by the fixed suffix, and the outer hash adds ";" and the PIN. The comma replace
        // keeps the decimal point whatever the locale.
        refueling.securityCode = Utils.md5(Utils.md5(String.format("%.2f", refueling.importe_total).replace(",", ".")+ ";SECURITY_SALT_PLACEHOLDER") + ";" + code);

        ResponseServices response = ServiceTools.postObjectModel("repostajeProfesional.php", SingletonObraro.getInstance().userData.tokenUser, refueling.getRefuelingJSON());
        if( response.responseOK()){

            try {
                // The balance left after the charge comes back in the same field that getSaldo
                // fills.
                refueling.saldoDisponible = (float)response.getResponseMessage().getDouble(Refueling.ksaldoDisponibleJSON);
                response.setObjectsResponse(refueling);

            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }


        }

        return response;

    }


    /**
     * Nothing is parsed; the response goes back as received and the caller must check its status.
     */
    public static ResponseServices asignarSaldoVehiculo(Refueling refueling) {

        refueling.operationType = new Refueling.OperationRefuelingType(Refueling.OperationProfesionalRefuelingType.AddCarToRefueling.getValue());

        ResponseServices response = ServiceTools.postObjectModel("repostajeProfesional.php", SingletonObraro.getInstance().userData.tokenUser, refueling.getRefuelingJSON());
        response.responseOK();

        return response;

    }

    public static ResponseServices consultarExtracto(Extracto extracto) {

        // Statement queries share repostajeProfesional.php with the professional refuelling calls.
        extracto.operationType = Extracto.ExtractoOperationType.ConsultaExtracto;

        ResponseServices response = ServiceTools.postObjectModel("repostajeProfesional.php", SingletonObraro.getInstance().userData.tokenUser, extracto.getExtractoJSON());
        if( response.responseOK()){
            try {
                ArrayList<Extracto> extractos = new ArrayList<>();
                JSONArray jextractosJSON=null;
                try {
                    // optJSONArray gives null when the key is missing or not an array, and the
                    // inner catch swallows anything else thrown while reading the message.
                    jextractosJSON = response.getResponseMessage().optJSONArray(Extracto.krootExtractoJSON);
                }catch (Exception e){

                }


                // With no array, the loop is skipped and an empty list is returned with the
                // original OK status rather than 429.
                if(jextractosJSON!=null){
                    for (int i=0; i<jextractosJSON.length();i++){
                        JSONObject extractJSON = jextractosJSON.getJSONObject(i);
                        Extracto extractObject = new Extracto();
                        extractObject.setExtractoJSON(extractJSON);
                        extractos.add(extractObject);
                    }
                }

                response.setObjectsResponse(extractos);
            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }
        }

        return response;

    }

    //// Promotions
    public static ResponseServices getPromotions(){

        // Returns every promotion unfiltered; a parse error keeps the status and returns the
        // promotions read before it.
        ResponseServices response = ServiceTools.getObjectModel("promociones.php", SingletonObraro.getInstance().userData.tokenUser, null, false);
        if( response.responseOK()){

            ArrayList<Promotion> promotions = new ArrayList<>();
            try {
                JSONArray promotionsJSON;
                promotionsJSON = response.getResponseMessage().getJSONArray(Promotion.krootPromotionJSON);

                for (int i=0; i<promotionsJSON.length();i++){
                    JSONObject promotionJSON = promotionsJSON.getJSONObject(i);
                    Promotion promotionObject = new Promotion();
                    promotionObject.setPromotionJSON(promotionJSON);
                    promotions.add(promotionObject);
                }
                response.setObjectsResponse(promotions);
            } catch (JSONException e) {
                response.setObjectsResponse(promotions);
            }


        }

        return response;

    }


    /**
     * The professional flag chooses both the endpoint and the operation code; a Refueling object
     * is used only to carry the code and operation type.
     */
    public static ResponseServices getPromotionData(String code, boolean isProfesional){

        Refueling refuelingFake = new Refueling();
        refuelingFake.operationType = isProfesional?new Refueling.OperationRefuelingType(Refueling.OperationProfesionalRefuelingType.GetPromotionProfesionalInfo.getValue()):Refueling.OperationRefuelingType.GetPromotionInfo;

        refuelingFake.promotionCode = code;
        ResponseServices response = ServiceTools.postObjectModel( isProfesional?"repostajeProfesional.php":"mntticket.php", SingletonObraro.getInstance().userData.tokenUser, refuelingFake.getRefuelingJSON());
        if( response.responseOK()){

            JSONArray promotionsJSON;
            try {
                Promotion promotionObject = new Promotion();
                promotionsJSON = response.getResponseMessage().getJSONArray(Promotion.krootPromotionJSON);


                // An empty array still yields an OK response holding a Promotion with default
                // fields, so the status alone doesn't show whether the code matched.
                if(promotionsJSON.length()>0){
                    JSONObject promotionJSON = promotionsJSON.getJSONObject(0);

                    promotionObject.setPromotionJSON(promotionJSON);
                }
                response.setObjectsResponse(promotionObject);
            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }

        }

        return response;
    }

    /**
     * Does nothing without a notification id (null or empty); otherwise sends the device id, type
     * "1" and the app version as URL arguments.
     */
    public static void registerDeviceToReceivedNotifications(){

        if(SingletonObraro.getInstance().currentDeviceNotificationID==null || SingletonObraro.getInstance().currentDeviceNotificationID.equalsIgnoreCase("") )
            return;

        ArrayList<UrlArgument> arguments = new ArrayList<>();
        UrlArgument urlarg1 = new UrlArgument("device", SingletonObraro.getInstance().currentDeviceNotificationID);
        UrlArgument urlarg2 = new UrlArgument("type", "1");
        UrlArgument urlarg3 = new UrlArgument("version_app", Utils.getVersionApp());

        arguments.add(urlarg1);
        arguments.add(urlarg2);
        arguments.add(urlarg3);

        // The server's reply is discarded, so a failed registration is never reported.
        ServiceTools.postObjectModel("registerDevice.php", SingletonObraro.getInstance().userData.tokenUser, arguments);

    }

    /**
     * Each field holds a semicolon-separated list: "10;20;50" becomes ["10", "20", "50"] in the
     * singleton.
     */
    public static ResponseServices getMoreAmounts(){
        ResponseServices response = ServiceTools.getObjectModel("moreAmounts.php", SingletonObraro.getInstance().userData.tokenUser, null, false);
        if(response.responseOK()) {

            String moreAmounts = response.getResponseMessage().optString(SingletonObraro.moreAmountsRoot);
            String amountsLavado = response.getResponseMessage().optString(SingletonObraro.amounts_lavadoRoot);
            String amountsAspirado = response.getResponseMessage().optString(SingletonObraro.amounts_aspiradoRoot);

            // optString returns "" for a missing key, so an absent or empty field leaves that
            // singleton list as it was; the three lists are updated independently.
            if(moreAmounts!=null && !moreAmounts.equals("")){

                String[] separated = moreAmounts.split(";");
                SingletonObraro.getInstance().moreAmounts = new ArrayList<String>(Arrays.asList(separated));

            }

            if(amountsLavado!=null && !amountsLavado.equals("")){
                String[] separated = amountsLavado.split(";");
                SingletonObraro.getInstance().amountsLavado = new ArrayList<String>(Arrays.asList(separated));
            }

            if(amountsAspirado!=null && !amountsAspirado.equals("")){
                String[] separated = amountsAspirado.split(";");
                SingletonObraro.getInstance().amountsAspirado = new ArrayList<String>(Arrays.asList(separated));
            }
        }
        return response;
    }

    public static ResponseServices getGloboNotifications(){
        ResponseServices response;
        Notification fakeNotification = new Notification();
        fakeNotification.operationType= Notification.NotificationOperationType.RequestPopUp;
        // A Notification object is used only to carry the pop-up request operation type.
        response = ServiceTools.postObjectModel("promo_noti.php", SingletonObraro.getInstance().userData.tokenUser, fakeNotification.getNotificationJSON());
        if( response.responseOK()){
            JSONArray notificationsJSON;
            try {
                ArrayList<Notification> notifications = new ArrayList<>();
                notificationsJSON = response.getResponseMessage().getJSONArray(Notification.krootPopupsJSON);

                for (int i=0; i<notificationsJSON.length();i++){
                    JSONObject notificationJSON = notificationsJSON.getJSONObject(i);
                    Notification notification = new Notification();
                    notification.setNotificationJSON(notificationJSON);
                    notifications.add(notification);
                }
                response.setObjectsResponse(notifications);
            } catch (JSONException e) {
                // One bad entry discards the whole list and yields 429.
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }
        }
        return response;
    }

    public static ResponseServices getRelesStates(final int fuelStation){
        ResponseServices response;

        // Operation "1" with the station number as a string; the reply is returned unparsed.
        String requestContent = "{\"" + User.koperationTypeJSON + "\":\"1\", \"estacion\":\"" + String.valueOf(fuelStation) + "\"}";

        response = ServiceTools.postObjectModel("lavados.php", SingletonObraro.getInstance().userData.tokenUser, requestContent);
        response.responseOK();
        return response;
    }


    public static ResponseServices getSubCategoryFromPromotion(){
        ResponseServices response;
        // Operation "2" is posted to the same endpoint that getPromotions reads with a GET.
        String requestContent = "{\"" + User.koperationTypeJSON + "\":\"2\"}";

        response = ServiceTools.postObjectModel("promociones.php", SingletonObraro.getInstance().userData.tokenUser, requestContent);
        if( response.responseOK()){
            JSONArray categoriesJSON;
            try {

                categoriesJSON = response.getResponseMessage().getJSONArray(CategoryPromotion.krootCategoryJSON);

                ArrayList<CategoryPromotion> categories = new ArrayList<>();
                for (int i=0; i<categoriesJSON.length();i++){
                    JSONObject categoryJSON = categoriesJSON.getJSONObject(i);
                    CategoryPromotion category = new CategoryPromotion();
                    category.setCategoryJSON(categoryJSON);
                    categories.add(category);
                }
                response.setObjectsResponse(categories);
            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }
        }
        return response;
    }

    public static void markNotificationAsRead(Notification notificationPopUp){
        ResponseServices response;
        // Operation "4" with the pop-up's id; the method returns nothing, so the caller can't
        // learn whether marking succeeded.
        String requestContent = "{\"" + User.koperationTypeJSON + "\":\"4\", \"id_notificacion\":\"" + notificationPopUp.id_notificacionPopUp + "\"}";

        response = ServiceTools.postObjectModel("promo_noti.php", SingletonObraro.getInstance().userData.tokenUser, requestContent);
        response.responseOK();
    }

    public static ResponseServices getPromotionsForRefeling(boolean isProfesional){

        ResponseServices response = ServiceTools.getObjectModel("promociones.php", SingletonObraro.getInstance().userData.tokenUser, null, false);
        if( response.responseOK()){

            try {
                JSONArray promotionsJSON;
                promotionsJSON = response.getResponseMessage().getJSONArray(Promotion.krootPromotionJSON);
                ArrayList<Promotion> promotionsFiltered = new ArrayList<>();
                for (int i = 0; i < promotionsJSON.length(); i++) {
                    JSONObject promotionJSON = promotionsJSON.getJSONObject(i);
                    Promotion promotionObject = new Promotion();
                    promotionObject.setPromotionJSON(promotionJSON);
                    // Keeps active promotions that are neither Lavado nor Aspirado and whose type
                    // fits the mode: RepostajeProfesional when isProfesional is true, Repostaje
                    // otherwise. An active Lavado promotion is dropped in both modes; an active
                    // Repostaje one is kept only when isProfesional is false. fuelType and
                    // promotionType must be non-null for equals to be called on them.
                    if (promotionObject.activo && ((!promotionObject.fuelType.equals(Vehicle.FuelType.Lavado) && !promotionObject.fuelType.equals(Vehicle.FuelType.Aspirado))
                            && ((isProfesional && promotionObject.promotionType.equals(Promotion.PromotionType.RepostajeProfesional))
                            || (!isProfesional && promotionObject.promotionType.equals(Promotion.PromotionType.Repostaje))))) {
                        promotionsFiltered.add(promotionObject);
                    }
                }

                response.setObjectsResponse(promotionsFiltered);
            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }


        }

        return response;

    }

    public static ResponseServices getPromotionsForLavadoAspirado(boolean lavado){

        ResponseServices response = ServiceTools.getObjectModel("promociones.php", SingletonObraro.getInstance().userData.tokenUser, null, false);
        if( response.responseOK()){

            try {
                JSONArray promotionsJSON;
                promotionsJSON = response.getResponseMessage().getJSONArray(Promotion.krootPromotionJSON);
                ArrayList<Promotion> promotionsFiltered = new ArrayList<>();
                for (int i = 0; i < promotionsJSON.length(); i++) {
                    JSONObject promotionJSON = promotionsJSON.getJSONObject(i);
                    Promotion promotionObject = new Promotion();
                    promotionObject.setPromotionJSON(promotionJSON);
                    // && binds tighter than ||, so this reads as (lavado and Lavado) or (not
                    // lavado and Aspirado): true keeps active Lavado promotions, false keeps
                    // active Aspirado ones.
                    if (promotionObject.activo && ((lavado&&promotionObject.fuelType.equals(Vehicle.FuelType.Lavado)) || !lavado&&(promotionObject.fuelType.equals(Vehicle.FuelType.Aspirado)))) {
                        promotionsFiltered.add(promotionObject);
                    }
                }

                response.setObjectsResponse(promotionsFiltered);
            } catch (JSONException e) {
                response=new ResponseServices(429); // Formato erroneo JSON recibido
            }


        }

        return response;

    }

    public static ResponseServices getDispositivos(){

        // Device calls use the stored account and key from SecurePrefs instead of the session
        // token; the array must hold at least two entries.
        String[] cuentaAccesoClavePersonal = SecurePrefs.loadPreferences();
        ResponseServices response = ServiceTools.getDispositivos(cuentaAccesoClavePersonal[0],cuentaAccesoClavePersonal[1]);

        return response;
    }

    public static boolean modificarNombreDispositivo(String nombre, int codigoDispositivo)
    {
        String[] cuentaAccesoClavePersonal = SecurePrefs.loadPreferences();
        // The boolean comes straight from ServiceTools; no local state is updated on success.
        boolean response = ServiceTools.modificarNombreDispositivo(cuentaAccesoClavePersonal[0],cuentaAccesoClavePersonal[1], nombre, codigoDispositivo);
        return response;
    }

    public static boolean eliminarDispositivo(int codigoDispositivo)
    {
        String[] cuentaAccesoClavePersonal = SecurePrefs.loadPreferences();
        // Uses the same stored credential pair as getDispositivos and returns the ServiceTools
        // result unchanged.
        boolean response = ServiceTools.eliminarDispositivo(cuentaAccesoClavePersonal[0],cuentaAccesoClavePersonal[1],codigoDispositivo);
        return response;
    }
}
