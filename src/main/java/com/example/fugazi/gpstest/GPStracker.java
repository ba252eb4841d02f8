package com.example.fugazi.gpstest;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GPStracker implements LocationListener {

    LocationManager locationManager;

    /**
     * Asks for GPS updates on the calling thread's Looper, so the system keeps the last known fix
     * fresh. Without the location permission nothing is asked and getLocation returns null.
     */
    public GPStracker(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {}
    }

    /**
     * Returns the newest GPS fix, or null when there is none or the permission is not granted.
     */
    public Location getLocation()
    {
        try {
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
