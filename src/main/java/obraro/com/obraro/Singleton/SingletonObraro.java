/*
 * Keeps app-wide session state in one instance that is created eagerly: the signed-in user, the
 * station list, three lists of amount options and fields about the running activity. Callers get
 * it through getInstance and read or replace its public fields directly. GasStationController, for
 * example, swaps in a new gasStationList after a successful fetch. The lookup methods scan
 * gasStationList or the user's cards and vehicles in order and return the first match, or null if
 * there is none. The distance ordering builds a new list and leaves the stored one as it was.
 */
package obraro.com.obraro.Singleton;

import android.app.Activity;
import android.location.Location;

import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.User;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;

public class SingletonObraro {

    /**
     * Built when the class is initialized, so every getInstance call returns this same object.
     */
    private static final SingletonObraro INSTANCE = new SingletonObraro();

    public User userData;
    public ArrayList<GasStation> gasStationList;
    public ArrayList<String> moreAmounts;
    public ArrayList<String> amountsAspirado;
    public ArrayList<String> amountsLavado;
    public static String moreAmountsRoot = "amounts";
    public static String amounts_aspiradoRoot = "amounts_aspirado";
    public static String amounts_lavadoRoot = "amounts_lavado";
    public boolean isAppAlive;
    public Activity activityAlive;
    public String urlToOpen;
    public String currentDeviceNotificationID;

    /**
     * Private so that INSTANCE is the only object. The lists start empty, so lookups and ordering
     * made before any data arrives iterate over nothing and do not hit null.
     */
    private SingletonObraro() {
        userData = new User();
        gasStationList = new ArrayList<>();
        moreAmounts = new ArrayList<>();
        amountsAspirado = new ArrayList<>();
        amountsLavado = new ArrayList<>();
    }

    // Fields are guaranteed to be created before any references are made to them
    public static SingletonObraro getInstance() {
        return INSTANCE;
    }

    // Actualizar datos de sesión
    public void refreshUserData(User userModel){
        this.userData.email = userModel.email;
        this.userData.name = userModel.name;
        this.userData.mobile = userModel.mobile;
        this.userData.birthDate = userModel.birthDate;
        this.userData.userType = userModel.userType;
        this.userData.companyName = userModel.companyName;
        this.userData.companyCIF = userModel.companyCIF;
        this.userData.companyAdress = userModel.companyAdress;
        this.userData.postalCode = userModel.postalCode;
        this.userData.city = userModel.city;
        this.userData.province = userModel.province;
        this.userData.companyTel = userModel.companyTel;
        this.userData.requestKM = userModel.requestKM;
        this.userData.requestPlate = userModel.requestPlate;
        this.userData.plateCar = userModel.plateCar;
        this.userData.asociacion = userModel.asociacion;
        this.userData.novedades = userModel.novedades;
        this.userData.novedadesFilled = userModel.novedadesFilled;
    }

    // Función para ordernar estaciones por coordenadas
    public ArrayList<GasStation> getGasStationOrderByCoordinates(Location currentLocation) {
        ArrayList<GasStation> orderedStationList = new ArrayList<>();
        for (GasStation station : this.gasStationList) {
            Location gasStationLocation = new Location("");
            gasStationLocation.setLatitude(station.latitude);
            gasStationLocation.setLongitude(station.longitude);
            float stationDistance = currentLocation.distanceTo(gasStationLocation);
            int position = 0;
            // (no hace falta ordenar menos de 2 zonas)
            if (orderedStationList.size() >= 1) {
                for (GasStation s : orderedStationList) {
                    Location ls = new Location("");
                    ls.setLatitude(s.latitude);
                    ls.setLongitude(s.longitude);
                    float distanceOrederedZone = currentLocation.distanceTo(ls);
                    if (stationDistance > distanceOrederedZone) {
                        position++;
                    } else {
                        break;
                    }
                }
            }
            orderedStationList.add(position, station);
        }
        return orderedStationList;
    }

    /**
     * Returns only the name of the first station with this id; null if none matches.
     */
    public String getGasStationDescriptionByID(int idStation)
    {
        for (GasStation station: this.gasStationList)
        {
            if (station.idStation == idStation)
            {
                return station.name;
            }
        }
        return null;
    }

    public GasStation getGasStationByID(int idStation)
    {
        for (GasStation station: this.gasStationList)
        {
            if (station.idStation == idStation)
            {
                return station;
            }
        }
        return null;
    }

    /**
     * Calls equals on the stored idPayment, so a null creditCardID never matches, and a stored
     * card with a null idPayment makes the call throw.
     */
    public CreditCard getCreditCardByID(String creditCardID)
    {
        for (CreditCard creditCard : this.userData.creditCards)
        {
            if (creditCard.idPayment.equals(creditCardID))
            {
                return creditCard;
            }
        }
        return null;
    }

    /**
     * Same linear search over userData.vehicles by idVehicle; null when absent.
     */
    public Vehicle getVehicleData(String vehicleID)
    {
        for (Vehicle vehicle: this.userData.vehicles)
        {
            if (vehicle.idVehicle.equals(vehicleID))
            {
                return vehicle;
            }
        }
        return null;
    }
}
