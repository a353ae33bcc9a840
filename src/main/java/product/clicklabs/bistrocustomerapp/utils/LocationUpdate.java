/*
 * Callback that receives a new Location along with an integer priority.
 */
package product.clicklabs.bistrocustomerapp.utils;

import android.location.Location;

public interface LocationUpdate {
	
	public void onLocationChanged(Location location, int priority);
	
}
