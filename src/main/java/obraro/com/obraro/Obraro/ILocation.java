/*
 * Contract for receiving location updates and obtaining a LocationManager by service name.
 */
package obraro.com.obraro.Obraro;

import android.location.Location;
import android.location.LocationManager;

public interface ILocation {
    void ChangeLocation(Location location);
    LocationManager MygetSystemService(String name);
}
