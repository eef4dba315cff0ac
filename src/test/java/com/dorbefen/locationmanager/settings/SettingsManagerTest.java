package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkLocationServicesFollowsTheDevice() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        assertTrue(SettingsManager.checkLocationServices(app));
        shadowOf(locationManager).setLocationEnabled(false);
        assertFalse(SettingsManager.checkLocationServices(app));
    }

    @Test
    public void requestPermissionsAsksOnlyUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsManager.requestPermissions(activity);
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        assertArrayEquals(both, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(both);
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsManager.requestPermissions(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
