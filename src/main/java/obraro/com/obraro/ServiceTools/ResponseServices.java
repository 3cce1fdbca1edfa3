/*
 * Holds the result of a service call: a status code plus a body kept as a JSONObject, a JSONArray
 * or any other object, each with its own getter and setter. Constructors set the code alone or the
 * code with one JSON form, leaving the other body fields null.
 */
package obraro.com.obraro.ServiceTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseServices {
    Integer responseCode;
    JSONObject responseMessage;
    Object objectsResponse;
    JSONArray responseMessageArray;

    public ResponseServices(){

    }
    public ResponseServices(Integer responseCode, JSONObject responseMessage){
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }
    /**
     * Stores into responseMessageArray, not responseMessage, so this body is read through
     * getResponseMessageArray.
     */
    public ResponseServices(Integer responseCode, JSONArray responseMessage){
        this.responseCode = responseCode;
        this.responseMessageArray = responseMessage;
    }
    public ResponseServices(Integer responseCode){
        this.responseCode = responseCode;
    }
    public Integer getResponseCode() {
        return responseCode;
    }
    public void setResponseCode(Integer responseCode) {
     this.responseCode = responseCode;
    }

    public JSONObject getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(JSONObject responseMessage) {
      this.responseMessage = responseMessage;
    }

    public Object getObjectResponse() {
        return objectsResponse;
    }
    public void setObjectsResponse(Object objectsResponse) {
        this.objectsResponse = objectsResponse;
    }
    public JSONArray getResponseMessageArray() {
        return responseMessageArray;
    }

    public void setResponseMessageArray(JSONArray responseMessageArray) {
        this.responseMessageArray = responseMessageArray;
    }
    /**
     * Success means 200, 201, 204 or 304; for example 202 or 404 gives false. responseCode must be
     * set first, since comparing it with int literals unboxes the Integer.
     */
    public boolean responseOK(){
        return (responseCode == 200 || responseCode == 201 || responseCode == 204 || responseCode == 304 );
    }
}
