/*
 * One fuel station read from a server object: prices, address, coordinates, and numbered wash and
 * vacuum lanes. SingletonObraro uses idStation for lookups, and latitude and longitude to order
 * stations by distance.
 */
package obraro.com.obraro.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GasStation {

    private static String knombreStationJSON = "nombre";
    private static String kestacionJSON = "estacion";
    private static String kgasoil_realJSON = "gasoil_real";
    private static String kfabricanteJSON = "fabricante";
    private static String kdireccionJSON = "direccion";
    private static String klocalidadJSON = "localidad";
    private static String kprovinciaJSON = "provincia";
    private static String klatitudJSON = "latitud";
    private static String klongitudJSON = "longitud";
    private static String ksinplomo_realJSON = "sinplomo_real";
    private static String kproducto_real3JSON = "producto3_real";
    private static String kproducto_real4JSON = "producto4_real";
    private static String kproducto_real8JSON = "producto8_real";
    private static String knumPistaLavadoJSON = "num_pistas_lavado";
    private static String knumPistaAspiradoJSON = "num_pistas_aspirado";
    public static String krootStationsJSON = "gasolineras";

    public String name;
    public int idStation;
    public float gasoilPrice;
    public float sinPlomoPrice;
    public String manufacturer;
    public String adress;
    public String city;
    public String province;
    public float latitude;
    public float longitude;
    public float productoReal3;
    public float productoReal4;
    public float productoReal8;
    /**
     * Lane numbers as strings; null until setGasStationJSON gets past every required key.
     */
    public ArrayList<String> numPistaLavado;
    public ArrayList<String> numPistaAspirado;

    public GasStation() {
    }

    /**
     * The required keys are read first, and the first missing one ends parsing silently. A missing
     * price therefore leaves both lane lists null, not empty.
     */
    public void setGasStationJSON (JSONObject jsonGasStation) {
        try {
            adress = jsonGasStation.getString(kdireccionJSON);
            idStation = jsonGasStation.getInt(kestacionJSON);
            manufacturer = jsonGasStation.getString(kfabricanteJSON);
            gasoilPrice = (float) jsonGasStation.getDouble(kgasoil_realJSON);
            // Coordinates are narrowed to float, about seven significant digits, so distance
            // ordering works on slightly rounded positions.
            latitude = (float) jsonGasStation.getDouble(klatitudJSON);
            city = jsonGasStation.getString(klocalidadJSON);
            longitude = (float) jsonGasStation.getDouble(klongitudJSON);
            name = jsonGasStation.getString(knombreStationJSON);
            province = jsonGasStation.getString(kprovinciaJSON);
            sinPlomoPrice = (float) jsonGasStation.getDouble(ksinplomo_realJSON);
            productoReal3 = (float) jsonGasStation.getDouble(kproducto_real3JSON);
            productoReal4 = (float) jsonGasStation.getDouble(kproducto_real4JSON);
            productoReal8 = (float) jsonGasStation.getDouble(kproducto_real8JSON);
            int numPistas;
            // Shared by both loops, so vacuum lanes continue the numbering after the wash lanes.
            // Three wash lanes and two vacuum lanes give ["1","2","3"] and ["4","5"].
            int counterPista = 1;
            // Se rellena el vector con los numeros de pista de Lavado
            numPistaLavado = new ArrayList<>();
            numPistaAspirado = new ArrayList<>();
            // optInt gives 0 for a missing count, which leaves the list empty; a negative count
            // also adds nothing.
            numPistas = jsonGasStation.optInt(knumPistaLavadoJSON);
            for (int i = 1; i <= numPistas; i++) {
                numPistaLavado.add(String.valueOf(counterPista));
                counterPista++;
            }
            // Se rellena el vector con los numeros de pista de Aspirado
            numPistas = jsonGasStation.optInt(knumPistaAspiradoJSON);
            for (int i = 1; i <= numPistas; i++) {
                numPistaAspirado.add(String.valueOf(counterPista));
                counterPista++;
            }
        } catch (JSONException e) {
        }
    }

}
