package obraro.com.obraro.ServiceTools;

import android.os.Build;

import obraro.com.obraro.Obraro.SecurePrefs;
import obraro.com.obraro.Obraro.Utils;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.model.User;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTools {

    /**
     * Sent as the User-Agent header on every request built in this class.
     */
    public final static String USER_AGENT = "Mozilla/5.0";
    /**
     * Name of the request header that carries the stored device token.
     */
    private static final String HASH_DEV_PARAM = "hashdev";
    /**
     * Mixed into the inner credential hash and into the "autorizacion" digest of the credential
     * requests.
     */
    private static final String KEY_TRANS = "YOUR_KEY_TRANS";

    /**
     * Codes for the dataType argument of validateUserCredentials: sent as dataRequestedType, they
     * also decide which part of the shared user the reply fills; AllUserData and UserData both
     * replace the whole user.
     */
    public static final int AllUserData = 0;
    public static final int UserData = 1;
    public static final int VehicleData = 2;
    public static final int CreditCardData = 3;
    public static final int PlatesData = 4;

    /**
     * Result codes: 200 when the reply's device_failed is "0", 9999 for "-1" or "-3", 9998 for
     * "-2", 402 for a user name without "@", a missing or unknown device_failed, or an IO or JSON
     * error, and the raw status for any non-200 reply. A null userName throws NullPointerException
     * before any request, since the "@" check is outside the try.
     */
    public static int validateTokenDevice(String userName, String pass){

        if(!userName.contains("@"))
            return 402;

        int response = 402;
        String date = null;
        // If the date cannot be produced, date stays null and the text "null" goes into both the
        // hash and the URL; the request is still sent.
        try {
            date = Utils.getUTCFormattedDate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String hash = Utils.md5(Utils.md5(userName + ";" + KEY_TRANS+ ";" + date)+";"+pass);

        // funcion=2 with dataRequestedType=1 are the fixed values for this request; the other
        // credential methods send funcion 0, 3, 4 or 5 on the same endpoint.
        String securityHash = "&dataRequestedType=1&funcion=2"+Utils.getSecurityHash();
        String compURL = "https://app.fuelservice.example/inputlogin.php/?" +
                "user="+userName+"&date=" + date + "&" +
                "hash=" + hash + "&version_app=" + Utils.getVersionApp()+ securityHash;

        URL obj = null;
        try {
            obj = new URL(compURL);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "UTF-8");

            con.setRequestProperty("Content-Type", "application/json");

            // body repeats the query text after "?" and is never sent itself; it exists only as
            // input to the authorisation digest, so that digest covers exactly what the URL
            // carries.
            String body = "user="+userName+"&date=" + date + "&" +
                    "hash=" + hash + "&version_app=" + Utils.getVersionApp()+ securityHash;
            // The digest input is the query text, then ";" and the date, then ";" and KEY_TRANS,
            // hashed once on the next line.
            String bodyAut = body+";" + date + ";" + KEY_TRANS;
            // Token stored under this user name; it is empty until a reply with device_failed "0"
            // or "-2" saves one.
            String tokenDevice = SecurePrefs.getTokenDevice(userName);
            // The JSON is assembled by concatenation: the digest, the Android release, the fixed
            // OS name and the stored device token.
            String bodydata = "{\"autorizacion\":\"" + Utils.md5(bodyAut) +"\",\"versio\":\"" + Build.VERSION.RELEASE +"\",\"so\":\"Android\",\"device_aut\":\"" + tokenDevice + "\"}";

            // The declared length and the written bytes both come from getBytes() with the same
            // default charset, so they match; changing how one is encoded without the other breaks
            // the stream.
            con.setFixedLengthStreamingMode(bodydata.getBytes().length);

            con.setDoInput(true);
            con.setDoOutput(true);

            OutputStream postOutputStream = new BufferedOutputStream(con.getOutputStream());

            postOutputStream.write(bodydata.getBytes());
            postOutputStream.flush();

            // getResponseCode completes the request and blocks until the status line arrives.
            response = con.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                // The reply is read line by line and rejoined with "\n" before being parsed as one
                // JSON object.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer responsebd = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    responsebd.append(inputLine + "\n");
                }
                in.close();

                String jsonsString = responsebd.toString();

                JSONObject resultJson = new JSONObject(jsonsString);

                // optString yields "" for a missing key, so a reply without device_failed falls
                // through to 402.
                if(!resultJson.optString("device_failed").isEmpty()){

                    String result = resultJson.optString("device_failed");

                    if(result.equals("0")){

                        // An already stored token is kept; only a first-time device receives the
                        // server's device_aut.
                        if(tokenDevice.isEmpty()){
                            SecurePrefs.saveTokenDevice(userName, resultJson.optString("device_aut"));
                        }

                        return 200;

                    }else  if(result.equals("-1")){

                        return 9999;

                    }else  if(result.equals("-2")){

                        // Unlike "0", this case overwrites any stored token with the server's
                        // device_aut before returning 9998.
                        SecurePrefs.saveTokenDevice(userName, resultJson.optString("device_aut"));
                        return 9998;

                    }else  if(result.equals("-3")){

                        // The stored token is removed, so the next call sends an empty device_aut.
                        SecurePrefs.deleteTokenDevice(userName);
                        return 9999;

                    }

                }

                return 402;

            }
        } catch (IOException e) {
            return 402;
        } catch (JSONException e) {
            return 402;
        }

        // Reached only when the status was not 200; that status is returned unchanged.
        return response;
    }

    /**
     * Sends the user name and password hash and stores the requested data in the shared user.
     *
     * @return 200 if the data was loaded, the HTTP code of other responses, 402 on failure.
     */

    public static int validateUserCredentials(String userName, String pass, int dataType){

        if(!userName.contains("@"))
            return 402;

        HttpsURLConnection con = null;
        String body = "";
        int response = 0;

        String date = null;
        try {
            date = Utils.getUTCFormattedDate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same two-round hash as validateTokenDevice, over user name, KEY_TRANS, date and
        // password.
        String hash = Utils.md5(Utils.md5(userName + ";" + KEY_TRANS+";" + date)+";"+pass);

        // funcion=0 here, and dataRequestedType carries the caller's dataType, so the server reply
        // depends on which data was asked for.
        String securityHash = "&dataRequestedType="+dataType+"&funcion=0"+Utils.getSecurityHash();
        String compURL = "https://app.fuelservice.example/inputlogin.php/?" +
                "user="+userName+"&date=" + date + "&" +
                "hash=" + hash + "&version_app=" + Utils.getVersionApp() + securityHash;

        URL obj = null;
        try {
            obj = new URL(compURL);
            con = (HttpsURLConnection) obj.openConnection();
            // Token is looked up by user name here, while the device methods below use the
            // overload without arguments.
            String tokenDevice = SecurePrefs.getTokenDevice(userName);
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language","UTF-8");
            con.setRequestProperty(HASH_DEV_PARAM, tokenDevice);


            con.setRequestProperty("Content-Type", "application/json");

            body = "user="+userName+"&date=" + date + "&" +
                    "hash=" + hash + "&version_app="+Utils.getVersionApp()+securityHash;
            String bodyAut = body+";" + date + ";" + KEY_TRANS;
            // This body carries only the digest, with no OS fields and no device_aut; the token
            // travels in the hashdev header.
            String bodydata = "{\"autorizacion\":\"" + Utils.md5(bodyAut)+"\"}";


            con.setFixedLengthStreamingMode(bodydata.getBytes().length);

            con.setDoInput(true);
            con.setDoOutput(true);

            OutputStream postOutputStream = new BufferedOutputStream(con.getOutputStream());

            postOutputStream.write(bodydata.getBytes());
            postOutputStream.flush();

            response = con.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK){

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer responsebd = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    responsebd.append(inputLine + "\n");
                }
                in.close();

                String jsonsString = responsebd.toString();

                JSONObject resultJson = new JSONObject(jsonsString);

                // An unknown dataType still parses the reply and returns 200, but stores nothing.
                if(dataType == UserData || dataType == AllUserData) {
                    User user = new User();
                    user.setUserJSON(resultJson);
                    // The new user replaces the previous one in the singleton, dropping any
                    // vehicles, plates or cards loaded into it earlier.
                    SingletonObraro.getInstance().userData = user;
                }else if(dataType == VehicleData){
                    // These branches update the existing user; if no user has been loaded yet, the
                    // resulting NullPointerException is caught below and the method returns 402.
                    SingletonObraro.getInstance().userData.setVehiclesToUser(resultJson);
                }else if(dataType == PlatesData){
                    SingletonObraro.getInstance().userData.setPlatesToUser(resultJson);
                }else if(dataType == CreditCardData){
                    SingletonObraro.getInstance().userData.setCreditCardsToUser(resultJson);
                }

                return 200;

            }else{
                // The error body is read to the end but its content is not used; only the status
                // returned at the end reaches the caller.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(responseBody(con, response)));
                String inputLine;
                StringBuffer responsebd = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    responsebd.append(inputLine + "\n");
                }
                in.close();
            }

        } catch (UnsupportedEncodingException uEE) {
            return 402;
        } catch (MalformedURLException e) {
            return 402;
        } catch (ProtocolException e) {
            return 402;
        } catch (IOException e) {
            return 402;
        } catch (Exception e){
            return 402;
        }

        return response;

    }

    public static ResponseServices getDispositivos(String userName, String pass){

        // Failures in this method are reported as 429, not 402 as in the methods above.
        if(!userName.contains("@"))
            return new ResponseServices(429);

        HttpsURLConnection con = null;
        String body = "";

        String date = null;
        try {
            date = Utils.getUTCFormattedDate();
        } catch (Exception e) {
            e.printStackTrace();
        }

       String hash = Utils.md5(Utils.md5(userName + ";" + KEY_TRANS + ";" + date)+";"+pass);

        // funcion=3; the JSON body is the same digest-only form as in validateUserCredentials.
        String securityHash = "&dataRequestedType=1&funcion=3"+Utils.getSecurityHash();
        String compURL = "https://app.fuelservice.example/inputlogin.php/?" +
                "user="+userName+"&date=" + date + "&" +
                "hash=" + hash + "&version_app=" + Utils.getVersionApp()+ securityHash;

        URL obj = null;
        try {
            obj = new URL(compURL);
            con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language","UTF-8");

            // Token read without a user name, unlike validateUserCredentials.
            String tokenDevice = SecurePrefs.getTokenDevice();
            con.setRequestProperty(HASH_DEV_PARAM, tokenDevice);

            con.setRequestProperty("Content-Type", "application/json");

            body = "user="+userName+"&date=" + date + "&" +
                    "hash=" + hash + "&version_app=" + Utils.getVersionApp()+ securityHash;
            String bodyAut = body+";" + date + ";" + KEY_TRANS;
            String bodydata = "{\"autorizacion\":\"" + Utils.md5(bodyAut)+"\"}";


            con.setFixedLengthStreamingMode(bodydata.getBytes().length);
            con.setDoInput(true);
            con.setDoOutput(true);

            OutputStream postOutputStream = new BufferedOutputStream(con.getOutputStream());

            postOutputStream.write(bodydata.getBytes());
            postOutputStream.flush();

            int response = con.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK){


                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer responsebd = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    responsebd.append(inputLine + "\n");
                }
                in.close();

                String jsonsString = responsebd.toString();

                JSONObject resultJson = new JSONObject(jsonsString);

                // The whole reply object goes back to the caller unparsed beyond JSONObject; any
                // other status returns without a body.
                return new ResponseServices(200, resultJson);

            }else{
                return new ResponseServices(response);
            }

        } catch (IOException e) {
            // A reply that is not valid JSON also ends here as 429.
            return new ResponseServices(429);
        } catch (JSONException e) {
            return new ResponseServices(429);
        }
    }

    public static boolean modificarNombreDispositivo(String userName, String pass, String nombre, int idDisp){

        if(!userName.contains("@"))
            return false;

        HttpsURLConnection con = null;
        String body = "";

        String date = null;
        try {
            date = Utils.getUTCFormattedDate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String hash = Utils.md5(Utils.md5(userName + ";" + KEY_TRANS + ";" + date)+";"+pass);

        // funcion=4; the device id and new name travel in the JSON body, not the URL.
        String securityHash = "&dataRequestedType=1&funcion=4"+Utils.getSecurityHash();
        String compURL = "https://app.fuelservice.example/inputlogin.php/?" +
                "user="+userName+"&date=" + date + "&" +
                "hash=" + hash + "&version_app=" + Utils.getVersionApp()+ securityHash;

        URL obj = null;
        try {
            obj = new URL(compURL);
            con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language","UTF-8");

            String tokenDevice = SecurePrefs.getTokenDevice();
            con.setRequestProperty(HASH_DEV_PARAM, tokenDevice);

            con.setRequestProperty("Content-Type", "application/json");

            body = "user="+userName+"&date=" + date + "&" +
                    "hash=" + hash + "&version_app=" + Utils.getVersionApp()+ securityHash;
            String bodyAut = body+";" + date + ";" + KEY_TRANS;
            // The device name is user input, so it is escaped as a JSON string
            String bodydata = "{\"autorizacion\":\"" + Utils.md5(bodyAut)+"\",\"id_dispositivo\":\"" + idDisp +"\",\"name_dispositivo\":" + JSONObject.quote(nombre) +"}";


            con.setFixedLengthStreamingMode(bodydata.getBytes().length);
            con.setDoInput(true);
            con.setDoOutput(true);

            OutputStream postOutputStream = new BufferedOutputStream(con.getOutputStream());

            postOutputStream.write(bodydata.getBytes());
            postOutputStream.flush();

            // Only the status matters; the reply body is never read, and any other status or IO
            // error gives false.
            int response = con.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK){

                return true;

            }else{
                return false;
            }

        } catch (IOException e) {
            return false;
        }
    }

    public static boolean eliminarDispositivo(String userName, String pass, int idDisp){

        if(!userName.contains("@"))
            return false;

        HttpsURLConnection con = null;
        String body = "";

        String date = null;
        try {
            date = Utils.getUTCFormattedDate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String hash = Utils.md5(Utils.md5(userName + ";" + KEY_TRANS + ";" + date)+";"+pass);

        // funcion=5; the body holds only the digest and the device id as a quoted string.
        String securityHash = "&dataRequestedType=1&funcion=5"+Utils.getSecurityHash();
        String compURL = "https://app.fuelservice.example/inputlogin.php/?" +
                "user="+userName+"&date=" + date + "&" +
                "hash=" + hash + "&version_app=" + Utils.getVersionApp()+ securityHash;

        URL obj = null;
        try {
            obj = new URL(compURL);
            con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language","UTF-8");

            String tokenDevice = SecurePrefs.getTokenDevice();
            con.setRequestProperty(HASH_DEV_PARAM, tokenDevice);

            con.setRequestProperty("Content-Type", "application/json");

            body = "user="+userName+"&date=" + date + "&" +
                    "hash=" + hash + "&version_app=" + Utils.getVersionApp()+ securityHash;
            String bodyAut = body+";" + date + ";" + KEY_TRANS;
            String bodydata = "{\"autorizacion\":\"" + Utils.md5(bodyAut)+"\",\"id_dispositivo\":\"" + idDisp +"\"}";


            con.setFixedLengthStreamingMode(bodydata.getBytes().length);
            con.setDoInput(true);
            con.setDoOutput(true);

            OutputStream postOutputStream = new BufferedOutputStream(con.getOutputStream());

            postOutputStream.write(bodydata.getBytes());
            postOutputStream.flush();

            // true only for status 200; the reply body is not read.
            int response = con.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK){

                return true;

            }else{
                return false;
            }

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * isArray decides whether a 200 reply is parsed as a JSONArray or a JSONObject; a 404 reply is
     * parsed as a JSONObject error body, other statuses return with no data, and any exception
     * gives 429.
     */
    public static ResponseServices getObjectModel(String object, String token, ArrayList<UrlArgument> arguments, boolean isArray){

        String args = "";

        // Arguments are appended as "&name=value" in list order without URL encoding; for
        // ("id","7") and ("type","car") args becomes "&id=7&type=car". A null or empty list adds
        // nothing.
        if(arguments!= null && arguments.size()>0){
            for(int i=0; i < arguments.size(); i++){
                UrlArgument arg = arguments.get(i);
                args = args +"&"+arg.getName()+"="+arg.getValue();
            }
        }

        // The security suffix is appended after the caller's arguments, so the URL reads object,
        // token, arguments, then this suffix.
        String securityHash = Utils.getSecurityHash();
        String compURL = "https://app.fuelservice.example//" + object +
                "?token=" + token + args + securityHash;

        URL obj = null;
        try {
            obj = new URL(compURL);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language","UTF-8");

            String tokenDevice = SecurePrefs.getTokenDevice();
            con.setRequestProperty(HASH_DEV_PARAM, tokenDevice);

            // The body is read for every status through responseBody, so error replies are
            // available to the 404 branch below.
            int response = con.getResponseCode();
            BufferedReader in = new BufferedReader(new InputStreamReader(responseBody(con, response)));
            String inputLine;
            StringBuffer responsebd = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                responsebd.append(inputLine + "\n");
            }
            in.close();
            String jsonsString = responsebd.toString();

            if(response == HttpURLConnection.HTTP_OK){

                // Carriage returns and line feeds are removed, including the "\n" added after each
                // read line, before parsing.
                String data = jsonsString.replaceAll("\r", "");
                data = data.replaceAll("\n", "");

                if(!isArray){

                    // A single object may come wrapped in brackets
                    if(data.substring(0,1).equals("[")){
                        // Drops the first and last characters, so "[{\"a\":1}]" becomes
                        // "{\"a\":1}". An empty reply makes substring(0,1) throw, which is caught
                        // below as 429.
                        data = data.substring(1, data.length()-1);
                    }
                    JSONObject resultJson = new JSONObject(data);
                    return new ResponseServices(200, resultJson);

                }else{
                    JSONArray resultJson = new JSONArray(data);
                    return new ResponseServices(200, resultJson);
                }

            }else if (response == HttpURLConnection.HTTP_NOT_FOUND){

                // The 404 body must itself be JSON; otherwise the JSONException is caught and the
                // caller gets 429 instead of 404.
                JSONObject resultJson = new JSONObject(jsonsString);

                return new ResponseServices(response, resultJson);

            }else{
                return new ResponseServices(response);
            }


        } catch (UnsupportedEncodingException uEE) {
            return new ResponseServices(429);
        } catch (MalformedURLException e) {
            return new ResponseServices(429);
        } catch (ProtocolException e) {
            return new ResponseServices(429);
        } catch (IOException e) {
            return new ResponseServices(429);
        } catch (Exception e){
            return new ResponseServices(429);
        }


    }

    /**
     * Arguments travel only in the URL, built the same way as in getObjectModel; a 200 status is
     * reported to the caller as 201.
     */
    public static ResponseServices postObjectModel(String object, String token, ArrayList<UrlArgument> arguments){


        String args = "";

        if(arguments!= null && arguments.size()>0){
            for(int i=0; i < arguments.size(); i++){
                UrlArgument arg = arguments.get(i);
                args = args +"&"+arg.getName()+"="+arg.getValue();
            }
        }

        String securityHash = Utils.getSecurityHash();
        String compURL = "https://app.fuelservice.example/" + object +
                "?token=" + token + args + securityHash;

        URL obj = null;
        try {
            obj = new URL(compURL);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();


            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language","UTF-8");

            String tokenDevice = SecurePrefs.getTokenDevice();
            con.setRequestProperty(HASH_DEV_PARAM, tokenDevice);

            // Output is enabled and the stream opened and flushed, but nothing is written, so the
            // POST carries an empty body.
            con.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.flush();

            int response = con.getResponseCode();

            if(response == HttpURLConnection.HTTP_OK){
                // The reply body is not read; success is signalled only by the 201 code.
                return new ResponseServices(201);
            }else{
                return new ResponseServices(response);
            }



        } catch (UnsupportedEncodingException uEE) {
            return new ResponseServices(429);
        } catch (MalformedURLException e) {
            return new ResponseServices(429);
        } catch (ProtocolException e) {
            return new ResponseServices(429);
        } catch (IOException e) {
            return new ResponseServices(429);
        } catch (Exception e){
            return new ResponseServices(429);
        }

    }


    /**
     * Posts caller-supplied JSON to object, authenticated by a date and credential hash in the URL
     * when set is true.
     */
    public static ResponseServices postObjectModel(String object, String jsonData, boolean set, String user, String pass){

        String date = null;
        String args = "";
        // Without credentials no URL is built, so the request fails with 429
        String compURL = "";

        if(set){
            try {
                date = Utils.getUTCFormattedDate();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Same two-round hash as the credential methods; the user name itself is not placed in
            // the URL, only date and hash.
            String hash = Utils.md5(Utils.md5(user + ";" + KEY_TRANS + ";" + date)+";"+pass);
            // args begins with "?", so the security suffix is appended after these two parameters
            // and no token parameter is sent.
            args = "?date=" + date + "&hash="+hash;

            String securityHash = Utils.getSecurityHash();
            compURL ="https://app.fuelservice.example/" + object + args+securityHash;
        }

        URL obj = null;
        try {
            obj = new URL(compURL);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();


            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language","UTF-8");
            con.setRequestProperty("Content-Type", "application/json");

            String tokenDevice = SecurePrefs.getTokenDevice();
            con.setRequestProperty(HASH_DEV_PARAM, tokenDevice);

            // jsonData is sent as given; a null value throws inside the try and the caller gets
            // 429.
            String bodydata = jsonData;

            con.setFixedLengthStreamingMode(bodydata.getBytes().length);

            con.setDoInput(true);
            con.setDoOutput(true);

            OutputStream postOutputStream = new BufferedOutputStream(con.getOutputStream());

            postOutputStream.write(bodydata.getBytes());
            postOutputStream.flush();

            int response = con.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK){

                // 200 is reported as 201 and the success reply body is not read.
                return new ResponseServices(201);

            }else{
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(responseBody(con, response)));
                String inputLine;
                StringBuffer responsebd = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    responsebd.append(inputLine + "\n");
                }
                in.close();

                String jsonsString = responsebd.toString();

                ResponseServices respServ = new ResponseServices(response);

                // The error body must be JSON with an errorTxt field; getString throws when it is
                // absent, so {"errorTxt":"x"} with status 400 yields 400 plus "x", while
                // {"msg":"x"} yields 429.
                JSONObject resultJson = new JSONObject(jsonsString);
                if(resultJson.getString("errorTxt") != null && !resultJson.getString("errorTxt").equals("")){
                    respServ.setObjectsResponse(resultJson.getString("errorTxt"));
                }

                return respServ;
            }


        } catch (Exception e) {
            return new ResponseServices(429);
        }
    }


    /**
     * Posts caller JSON with the session token in the URL and, on 200, returns the parsed reply
     * object.
     */
    public static ResponseServices postObjectModel(String object, String token, String jsonData){
        // Always empty here; kept so the URL has the same token, args, suffix layout as the other
        // object methods.
        String args = "";

        String securityHash =  Utils.getSecurityHash();
        String compURL = "https://app.fuelservice.example/" + object +
                "?token=" + token + args + securityHash;

        URL obj = null;
        try {
            obj = new URL(compURL);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language","UTF-8");

            con.setRequestProperty("Content-Type", "application/json");

            String tokenDevice = SecurePrefs.getTokenDevice();
            con.setRequestProperty(HASH_DEV_PARAM, tokenDevice);

            String bodydata = jsonData;

            con.setFixedLengthStreamingMode(bodydata.getBytes().length);

            con.setDoInput(true);
            con.setDoOutput(true);

            OutputStream postOutputStream = new BufferedOutputStream(con.getOutputStream());
            postOutputStream.write(bodydata.getBytes());
            postOutputStream.flush();

            int response = con.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK){

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer responsebd = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    responsebd.append(inputLine + "\n");
                }
                in.close();

                String jsonsString = responsebd.toString();

                JSONObject resultJson = new JSONObject(jsonsString);
                // The original 200 status is returned with the reply, unlike the other
                // postObjectModel overloads, which report 201.
                return new ResponseServices(response, resultJson);

            }else{
                return new ResponseServices(response);
            }

        } catch (Exception e) {
            // Any failure, including a 200 reply that is not a JSON object, gives 429.
            return new ResponseServices(429);
        }

    }

    // The body of an error status comes through the error stream, which is null when the server sent none
    private static InputStream responseBody(HttpURLConnection con, int response) throws IOException {
        // Statuses below 400 are read from the normal input stream and statuses of 400 and above
        // from the error stream.
        InputStream body = response < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream();
        // An empty stream lets the callers' readLine loops end at once, producing an empty string
        // instead of a NullPointerException.
        return body != null ? body : new ByteArrayInputStream(new byte[0]);
    }

}
