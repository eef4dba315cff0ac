/*
 * Location helpers: one asks the system LocationManager whether location is on, the other requests
 * from the Activity, in one call, just the fine and coarse location permissions not yet granted.
 */
package com.dorbefen.locationmanager.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.util.ArrayList;

public class LocationServiceHelper {
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * True when the device's location services are on.
     */
    public static boolean checkLocationServices(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isLocationEnabled();
    }

    /**
     * Asks the Activity for the location permissions that are not granted yet.
     */
    public static void requestPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Granted permissions are skipped, so once both are granted nothing is requested.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // The context must be an Activity only when a permission is missing; otherwise the cast is
        // never reached.
        if (!missing.isEmpty()) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), 0);
        }
    }
}
