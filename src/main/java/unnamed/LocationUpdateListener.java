/*
 * Passes each new location fix to LocationHelper.saveLocation, on the thread the updates arrive
 * on.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;

final class LocationUpdateListener implements LocationListener {

	@Override
	public final void onLocationChanged(Location location) {
		LocationHelper.saveLocation(location);
	}
}
