/*
 * Drives SettingsManager under Robolectric and judges it only by effects: the shadowed location
 * service and permission requests, the public static fields, the SharedPreferences store,
 * changedKeys, isLoaded, events on the shared dispatcher and the TSLog logger. Each test that
 * applies settings calls init first, so every key already holds its default.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import events.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records each delivered SettingsFailureEvent so a test can count them afterwards.
     */
    public static class Subscriber {
        final List<SettingsFailureEvent> events = new ArrayList<>();

        @Subscribe
        public void onFailure(SettingsFailureEvent event) {
            events.add(event);
        }
    }

    /**
     * Opens the store named after SettingsManager's class, where settings are expected, to compare
     * raw stored values with the converted fields.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(SettingsManager.class.getName(), Context.MODE_PRIVATE);
    }

    private static void apply(String json) throws Exception {
        SettingsManager.applySettings(new JSONObject(json));
    }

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
        // A fresh application grants neither permission, so both are requested, in the helper's
        // order.
        assertArrayEquals(both, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(both);
        // A new Activity, since the first would still report its old request; null shows no
        // request was made.
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsManager.requestPermissions(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void initReportsTheLicenceCheckAndLoadsTheDefaults() throws Exception {
        // As in a new process, where no config has been applied yet
        Field loaded = SettingsManager.class.getDeclaredField("loaded");
        // Clearing the flag undoes any earlier applySettings, which leaves isLoaded true.
        loaded.setAccessible(true);
        loaded.set(null, false);
        Subscriber subscriber = new Subscriber();
        EventDispatcher.getInstance().register(subscriber);

        SettingsManager.init(app);

        // Init is expected to post exactly one failure event.
        assertEquals(1, subscriber.events.size());
        // Every entry must get both a stored preference and a non-null public static field of the
        // same name.
        for (SettingEntry entry : SettingsManager.settings) {
            assertTrue(entry.key, prefs().contains(entry.key));
            assertNotNull(entry.key, SettingsManager.class.getField(entry.key).get(null));
        }
        assertEquals(Integer.valueOf(25), SettingsManager.maxBatchSize);
        // timeout is read with getLong, so the default must be stored as a long.
        assertEquals(60000L, prefs().getLong("timeout", 0));
        assertFalse(SettingsManager.isLoaded());
    }

    @Test
    public void applySettingsChangesOnlyTheGivenKeys() throws Exception {
        SettingsManager.init(app);
        apply("{\"maxBatchSize\": 7, \"wifiOnly\": true, \"serverUrl\": \"http://localhost\"}");

        assertEquals(Integer.valueOf(7), SettingsManager.maxBatchSize);
        assertEquals(7, prefs().getInt("maxBatchSize", 0));
        assertTrue(SettingsManager.wifiOnly);
        assertTrue(prefs().getBoolean("wifiOnly", false));
        assertEquals("http://localhost", prefs().getString("serverUrl", null));
        // retryCount was not in the JSON and is expected to stay at 5.
        assertEquals(Integer.valueOf(5), SettingsManager.retryCount);
        // Only keys present in the JSON are recorded; sets ignore order.
        assertEquals(new HashSet<>(Arrays.asList("maxBatchSize", "wifiOnly", "serverUrl")), new HashSet<>(SettingsManager.changedKeys));
        assertTrue(SettingsManager.isLoaded());
    }

    @Test
    public void applySettingsFollowsEachEntrysRules() throws Exception {
        SettingsManager.init(app);
        // The first call moves maxSize and retryDelay off their defaults so the second can show
        // that null and a wrong type reset them.
        apply("{\"maxSize\": 9, \"retryDelay\": 4}");
        apply("{\"maxRecords\": 1, \"speedLimit\": 2.5, \"lastUpdate\": 42, \"maxSize\": null, \"retryDelay\": \"abc\", \"distanceFilter\": 30, \"version\": 2, \"extras\": \"x\"}");

        // Raised to the minimum
        assertEquals(Integer.valueOf(25), SettingsManager.maxRecords);
        // 2.5 is raised to the float minimum 10, as maxRecords 1 became 25.
        assertEquals(Float.valueOf(10F), SettingsManager.speedLimit);
        // Read-only
        assertEquals(Long.valueOf(0L), SettingsManager.lastUpdate);
        // Read-only lastUpdate keeps 0 despite 42 and is not listed in changedKeys.
        assertFalse(SettingsManager.changedKeys.contains("lastUpdate"));
        // JSON null gives the default
        assertEquals(Integer.valueOf(0), SettingsManager.maxSize);
        // Wrong type gives the default, a number for a String is its text, and the others apply
        assertEquals(Integer.valueOf(0), SettingsManager.retryDelay);
        // The reset default is stored too, replacing the 4 written by the first call.
        assertEquals(0, prefs().getInt("retryDelay", -1));
        // The String "x" given for extras, where a JSON value belongs, falls back to empty.
        assertEquals(0, SettingsManager.extras.length());
        // The number 2 given for version becomes its text.
        assertEquals("2", SettingsManager.version);
        assertEquals(Integer.valueOf(30), SettingsManager.distanceFilter);
    }

    @Test
    public void convertersTurnPriorityAndAllowedDays() throws Exception {
        SettingsManager.init(app);
        apply("{\"priority\": 100, \"allowedDays\": \"\"}");

        // The field holds the converter's output, 104; the store keeps the raw 100.
        assertEquals(Integer.valueOf(104), SettingsManager.priority);
        assertEquals(100, prefs().getInt("priority", 0));
        // allowedDays also goes through a converter and comes out as a list.
        assertEquals(Arrays.asList(0), SettingsManager.allowedDays);
    }

    @Test
    public void logVerbosityZeroSilencesTheLogger() throws Exception {
        SettingsManager.init(app);
        apply("{\"logVerbosity\": 0}");
        // Verbosity 0 is expected to select index 0 of TSLog's level table, Level.OFF, silencing
        // even errors.
        assertFalse(TSLog.logger.isErrorEnabled());
    }

    @Test
    public void logStatisticsLogsTheStoredSettings() throws Exception {
        SettingsManager.init(app);
        apply("{\"maxSize\": 3}");
        // The appender records only once started and is attached to the library's logger to
        // capture logStatistics.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) TSLog.logger).addAppender(appender);

        SettingsManager.logStatistics();

        ((Logger) TSLog.logger).detachAppender(appender);
        // The first message holds the dump; the JSON is cut between its first '{' and last '}',
        // skipping any text around it.
        String dump = appender.list.get(0).getFormattedMessage();
        JSONObject json = new JSONObject(dump.substring(dump.indexOf('{'), dump.lastIndexOf('}') + 1));
        assertEquals(3, json.getInt("maxSize"));
        // The dump holds one key per entry, with maxSize at the 3 applied.
        assertEquals(SettingsManager.settings.size(), json.length());
    }
}
