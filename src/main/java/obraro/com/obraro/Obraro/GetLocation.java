/*
 * Gets a device location through LocationManager and hands each fix to an ILocation callback, also
 * storing it in the static Lastlocation shared by all instances. The constructor picks a coarse,
 * low-power provider, reports any last known location at once, then requests fresh updates through
 * getLocation. The listener stops itself after its first non-null fix through PararGPS, so updates
 * are one-shot until StartGPS registers a listener again.
 */
package obraro.com.obraro.Obraro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class GetLocation {

    /**
     * Last fix reported by any instance; it is null until the first fix arrives.
     */
    public static Location Lastlocation = null;
    private ILocation iLocation;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;

    public GetLocation (ILocation _iLocation, Activity activity){
        iLocation = _iLocation;
        locationManager = (LocationManager) iLocation.MygetSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // getBestProvider with enabledOnly false can name a provider that is currently disabled.
        String provider = locationManager.getBestProvider(criteria, false);

        // The last known location is skipped, and updates are requested straight away, only when
        // both permissions are denied.
        if (ContextCompat.checkSelfPermission(
                ObraroAplication.getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            getLocation();
        }
        else {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null){
                Utils.Escriure("GPS--++  getLastKnownLocation null");
                getLocation();
            }
            else{
                LocationFound (l);
                // Updates are still requested after a cached fix, so a newer location can follow
                // it.
                getLocation();
                String strcoords = Double.toString(l.getLatitude()).replace(",", ".") + "," + Double.toString(l.getLongitude()).replace(",", ".");
                Utils.Escriure("GPS--++  getLastKnownLocation TROBADA: " +  strcoords);
            }
        }
    }

    /**
     * Checks the same coarse, low-power provider the constructor uses; returns false when no
     * LocationManager was obtained.
     */
    public boolean ProviderEnabled(){
        if (locationManager != null){
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            String provider = locationManager.getBestProvider(criteria, false);

            return locationManager.isProviderEnabled(provider);
        }
        return false;
    }

    public void PararGPS(){
        Utils.Escriure("GPS--++  PararGPS");
        if (locationManager != null && locationListener != null){
            locationManager.removeUpdates(locationListener);
            // Clearing the reference lets StartGPS build a new listener.
            locationListener = null;
            Utils.Escriure("GPS--++  PararGPS removeUpdates");
        }
    }

    public void StartGPS(){
        Utils.Escriure("GPS--++  StratGPS");
        if (locationListener == null)
            locationListener = getListener();

        if (locationManager != null && locationListener != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            String provider = locationManager.getBestProvider(criteria, false);
            // A minTime and minDistance of 0 ask for every update; callbacks arrive on the calling
            // thread's Looper.
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
            Utils.Escriure("GPS--++  StratGPS requestLocationUpdates");
        }
    }

    private void LocationFound(Location location) {
        Lastlocation = location;
        iLocation.ChangeLocation(location);
    }

    /**
     * Asks for a fine-accuracy provider, unlike the coarse one used elsewhere, and puts a fresh
     * listener in place of the current reference.
     */
    private void getLocation() {
        locationListener = getListener();

        if (locationManager != null && locationListener != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            String provider = locationManager.getBestProvider(criteria, false);
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
        }
    }

    private LocationListener getListener(){
        return new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // The first non-null fix is delivered and then updates are removed, which makes
                // each registration one-shot.
                if (location != null){
                    LocationFound(location);
                    String strcoords = Double.toString(location.getLatitude()).replace(",", ".") + "," + Double.toString(location.getLongitude()).replace(",", ".");
                    Utils.Escriure("GPS--++  LocationListener TROBADA: " + strcoords);
                    PararGPS();
                }
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Utils.Escriure("GPS--++  onStatusChanged: ");
            }
            @Override
            public void onProviderEnabled(String provider) {
                Utils.Escriure("GPS--++  onProviderEnabled: " + provider);
            }
            @Override
            public void onProviderDisabled(String provider) {
                Utils.Escriure("GPS--++  onProviderDisabled: " + provider);
            }
        };
    }
}
