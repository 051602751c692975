/*
 * Receives location fixes: the first one, later successes, and each update together with the fix
 * before it.
 */
package com.brisalia.crit.interfaces;

import android.location.Location;

public interface IGPSCallback {
	public void onFirstLocationFound(Location location);
	public void onLocationSucceed(Location location);
	public void onLocationUpdated(Location oldLocation, Location newLocation);
}
