/*
 * Keeps the newest known device location and forwards every fix to a LocationUpdate listener
 * together with a fixed priority number. The constructor gets a LocationManager only when the
 * listener is itself a Context; without one, connect and destroy do nothing and the coordinates
 * stay 0.0. connect seeds the stored location from the freshest last-known fix and subscribes to
 * each enabled provider, and later fixes replace it in onLocationChanged. Reads and writes of the
 * stored location go through this object's lock.
 */
package product.clicklabs.bistrocustomerapp.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Reports each location fix from Android's LocationManager to its listener. Works off the main
 * thread: the updates are delivered on the main looper.
 */
public class LocationFetcher implements LocationListener {

    private final LocationUpdate listener;
    private final long interval;
    /**
     * Handed back unchanged with every fix in onLocationChanged.
     */
    private final int priority;
    private Location location;
    private LocationManager manager;

    public LocationFetcher(LocationUpdate listener, long interval, int priority) {
        this.listener = listener;
        this.interval = interval;
        this.priority = priority;
        if (listener instanceof Context) {
            manager = (LocationManager) ((Context) listener).getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public synchronized void connect() {
        if (manager == null) {
            return;
        }
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // Keeps whichever last-known fix has the newest timestamp across providers; for
                // example, a network fix at time 2000 beats a GPS fix at 1500.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
                // A minimum distance of 0 means updates are paced only by interval.
                manager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.e("LocationFetcher", "" + e);
        }
    }

    public synchronized void destroy() {
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    public synchronized double getLatitude() {
        return location == null ? 0.0 : location.getLatitude();
    }

    public synchronized double getLongitude() {
        return location == null ? 0.0 : location.getLongitude();
    }

    public boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location fix) {
        synchronized (this) {
            location = fix;
        }
        if (listener != null) {
            listener.onLocationChanged(fix, priority);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
