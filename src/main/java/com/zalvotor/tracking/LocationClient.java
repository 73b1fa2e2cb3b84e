package com.zalvotor.tracking;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

/**
 * Receives location updates from the best enabled provider and hands each on to a listener.
 */
public class LocationClient
{
    private static final String LOG_TAG = "zalvotor";

    /**
     * Receives each location update of a LocationClient.
     */
    public interface Listener
    {
        /**
         * Called with each new location.
         *
         * @param location The new location.
         */
        void onLocationChanged(Location location);
    }

    private final LocationManager locationManager;

    private final LocationListener locationListener;


    /**
     * Creates a LocationClient and requests updates from the best enabled provider for the criteria.
     *
     * @param context The context that gives the LocationManager.
     * @param criteria Criteria to be used for the best provider for location data.
     * @param timeThreshold Minimum time interval in milliseconds between notable location changes.
     * @param distanceThreshold Minimum distance in meters between notable location changes.
     * @param listener The listener that gets each location.
     */
    public LocationClient(Context context, Criteria criteria, long timeThreshold, float distanceThreshold,
                          final Listener listener)
    {
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override public void onLocationChanged(Location location)
            {
                listener.onLocationChanged(location);
            }
        };

        String provider = locationManager.getBestProvider(criteria, true);
        if(provider == null) {
            Log.d(LOG_TAG, "LocationClient: no enabled location provider");
            return;
        }

        Log.d(LOG_TAG, "LocationClient: requesting updates from " + provider);
        locationManager.requestLocationUpdates(provider, timeThreshold, distanceThreshold, locationListener);
    }


    /**
     * Stops the location updates.
     */
    public void stop()
    {
        locationManager.removeUpdates(locationListener);
    }
}
