/*
 * Downloads the station list from the gasolineras.php service, builds a GasStation for each JSON
 * entry and stores the result in the singleton. The request uses the user's token when one is set,
 * otherwise a fixed guest token. The response is returned with its message cleared, so callers
 * only check its status.
 */
package obraro.com.obraro.controller;

import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.ServiceTools.ServiceTools;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.model.GasStation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GasStationController {

    public static ResponseServices getGasStationList() {
        ResponseServices responseServices;
        String tokenUser = SingletonObraro.getInstance().userData.tokenUser;
        if (tokenUser != null) {
            responseServices = ServiceTools.getObjectModel("gasolineras.php", tokenUser, null, false);
        } else {
            // Token used when no user is logged in
            responseServices = ServiceTools.getObjectModel("gasolineras.php", "GUEST_TOKEN_PLACEHOLDER", null, false);
        }
        if (responseServices.responseOK()) {
            try {
                // getJSONArray throws when the root key is missing, which lands in the catch
                // below.
                JSONArray jsonStationArray = responseServices.getResponseMessage().getJSONArray(GasStation.krootStationsJSON);
                ArrayList<GasStation> gasStationList = new ArrayList<>();
                for (int i = 0; i < jsonStationArray.length(); i++) {
                    JSONObject jsonStation = jsonStationArray.getJSONObject(i);
                    GasStation station = new GasStation();
                    station.setGasStationJSON(jsonStation);
                    gasStationList.add(station);
                }
                // Assigned only after every entry has been parsed, so a JSON error keeps the
                // previous list in place.
                SingletonObraro.getInstance().gasStationList = gasStationList;
            } catch (JSONException ex) {
                // Returns a fresh ResponseServices built with 429 instead of the server response.
                return new ResponseServices(429);
            }
        }
        // Reached on success and on a non-OK status alike; only the parse-failure path skips it.
        responseServices.setResponseMessage(null);
        return responseServices;
    }
}
