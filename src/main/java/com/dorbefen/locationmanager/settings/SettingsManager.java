/*
 * Keeps the library's configuration in the static fields of this class, driven by a table of
 * setting entries built in the static initializer. init opens the preferences file, runs the
 * package digest check, and may then reset every field and stored value to its table default.
 * applySettings later copies the keys present in a JSON object into the fields, after an optional
 * named converter, and into SharedPreferences; buildSettingsJson reads the stored values back out.
 * Fields are found by reflection from each entry's key, so a key must match a declared static
 * field name whose type fits the converted value. init must run first, because every read and
 * write goes through the preferences handle it assigns.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.helper.LocationServiceHelper;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import events.EventDispatcher;

public class SettingsManager {
    public static Long pendingTimestamp;
    public static final long MIN_INTERVAL_SECONDS = 5L;
    public static Integer batteryThreshold;
    public static final float DEFAULT_ACCURACY = 100.0F;
    public static ArrayList<Integer> allowedDays;
    public static Boolean enabled;
    public static final long TEN_SECONDS_MS = 10000L;
    public static Integer retryCount;
    public static final int ACCURACY_THRESHOLD = 75;
    public static Long cacheExpiry;
    public static Boolean verbose;
    public static final boolean PERSIST_DEFAULT = false;
    public static Boolean batchingAllowed;
    public static final int STATE_IDLE = 0;
    public static Integer heartbeatCount;
    public static final boolean STOP_DEFAULT = false;
    public static Integer maxBatchSize;
    public static final int STATE_ACTIVE = 1;
    public static String hostName;
    public static final int NO_VALUE = -1;
    public static String deviceName;
    public static Boolean active;
    public static Integer distanceFilter;
    public static final boolean ENABLED_DEFAULT = true;
    public static Boolean batchEnabled;
    public static Integer locationFormat;
    public static final boolean HEADLESS_DEFAULT = false;
    public static JSONObject extras;
    public static final int DISABLED_VALUE = -1;
    public static JSONObject configJson;
    public static JSONObject providerConfig;
    public static String authToken;
    public static String sourceId;
    public static String accountName;
    public static String serverUrl;
    public static final boolean SYNC_DEFAULT = false;
    public static Integer priority;
    public static final boolean ALWAYS_ON = true;
    public static Long startTime;
    public static final boolean BATCH_DEFAULT = false;
    public static Boolean autoStart;
    public static final boolean LOGGING_DEFAULT = false;
    public static Boolean allowBackground;
    public static final int UNSET_LEVEL = -1;
    public static Boolean stopOnTerminate;
    public static final boolean SHOW_NOTIFICATION = false;
    public static Integer maxRecords;
    public static Boolean wifiOnly;
    public static Boolean foreground;
    public static Boolean syncEnabled;
    /**
     * Null until init assigns it, so any preferences read or write made before init fails.
     */
    private static SharedPreferences prefs;
    public static Boolean keepAlive;
    public static Boolean accelerometer;
    public static Boolean charging;
    public static final int MAX_RETRIES = 5;
    public static Integer notificationId;
    public static final int RETRY_LIMIT = 3;
    public static Boolean backgroundSupported;
    public static Boolean debugMode;
    public static Integer threshold;
    public static Boolean trackingAllowed;
    public static String displayName;
    public static String appName;
    public static String label;
    public static Boolean enableLogging;
    public static String userAgent;
    public static Float distanceOffset;
    public static String deviceId;
    public static final int DEFAULT_COUNT = 0;
    public static Float baseRate;
    public static String alternateId;
    public static final long POLL_INTERVAL_MS = 1000L;
    public static Integer retryDelay;
    public static String token;
    public static final long MAX_AGE_MS = 10000L;
    public static Float speedLimit;
    public static JSONArray history;
    public static final long ONE_SECOND_MS = 1000L;
    public static Long lastUpdate;
    public static String lastEvent;
    public static final boolean USE_PROVIDER = true;
    public static Long lastSaved;
    public static Boolean registered;
    public static Integer maxSize;
    public static String version;
    public static final boolean USE_CACHE = false;
    public static Long timeout;
    public static Integer maxAccuracy;
    public static Boolean useLowAccuracy;
    public static final long NO_DELAY_MS = 0L;
    public static Float multiplier;
    public static final int BATCH_LIMIT = 25;
    public static Boolean online;
    public static final String METADATA_KEY = Application.z("");
    public static final String PACKAGE_KEY = Application.z("");
    public static final String PRIMARY_KEY = Application.z("");
    public static final String SECONDARY_KEY = Application.z("");
    public static final String EMPTY_TAG;
    public static final String FOOTER;
    public static final String TERTIARY_KEY;
    public static final String EMPTY_VALUE;
    public static final String BLANK;
    public static final String QUATERNARY_KEY;
    private static final String LOG_PREFIX;
    public static final String TAG_LOG;
    public static final String EMPTY_TEXT;
    public static final String EMPTY_STRING;
    public static final String HEADER_PREFIX;
    public static final Float BASE_ACCURACY;
    /**
     * Drives loading, applying and dumping; each entry's key serves both as the preferences key
     * and as the name of the static field that writeField sets.
     */
    public static ArrayList<SettingEntry> settings;
    /**
     * Holds the keys named in the most recent applySettings call; it is cleared at the start of
     * that call, so it never carries keys from earlier calls.
     */
    public static ArrayList<String> changedKeys;
    /**
     * Changed only through setInitialized; once true, isEnabled returns false whatever active
     * holds.
     */
    private static boolean initialized;
    /**
     * Set by markPending as soon as checkPackageSignature obtains a digest; ensureSettings reads
     * it together with pendingRefresh.
     */
    private static boolean pendingReload;
    private static boolean pendingRefresh;
    /**
     * When true, ensureSettings reruns the package check instead of deciding whether to load
     * defaults.
     */
    private static boolean forceRefresh;
    /**
     * Set by readMetadataKey only when the manifest value is found.
     */
    private static boolean hasMetadata;
    /**
     * Set by checkPackageSignature; when true, reportFailure replaces its tag and message with
     * fixed text.
     */
    private static boolean debuggable;
    /**
     * Set at the end of applySettings and reported by isLoaded.
     */
    private static boolean loaded;
    public static final Float MIN_SPEED_PLACEHOLDER;
    public static final Integer HEARTBEAT_SECONDS_PLACEHOLDER;
    public static final Float SCALE_FACTOR_PLACEHOLDER;
    public static final Integer MIN_RECORDS;
    public static final Boolean DEFAULT_FALSE;
    public static final Integer INITIAL_STATE;
    public static final Integer DEFAULT_TIMEOUT_MS;
    public static final Integer DEFAULT_STATE;
    public static final String NULL_VALUE;
    public static Boolean ready;
    public static Integer logVerbosity;
    public static Integer maxLogHistory;

    static {
        // The constants are assigned before the table is filled because many entries use them as
        // defaults; an entry added before its constant would capture null.
        EMPTY_TAG = "";
        FOOTER = "";
        TERTIARY_KEY = Application.z("");
        EMPTY_VALUE = "";
        BLANK = "";
        QUATERNARY_KEY = Application.z("");
        LOG_PREFIX = Application.z("");
        TAG_LOG = Application.z("");
        EMPTY_TEXT = "";
        EMPTY_STRING = "";
        HEADER_PREFIX = Application.z("");
        BASE_ACCURACY = DEFAULT_ACCURACY;
        settings = new ArrayList<>();
        changedKeys = new ArrayList<>();
        initialized = false;
        pendingReload = false;
        pendingRefresh = false;
        forceRefresh = false;
        hasMetadata = false;
        debuggable = false;
        loaded = false;
        MIN_SPEED_PLACEHOLDER = 10.0F;
        HEARTBEAT_SECONDS_PLACEHOLDER = 60;
        SCALE_FACTOR_PLACEHOLDER = 1.0F;
        MIN_RECORDS = 25;
        DEFAULT_FALSE = Boolean.FALSE;
        INITIAL_STATE = STATE_IDLE;
        DEFAULT_TIMEOUT_MS = 60000;
        DEFAULT_STATE = INITIAL_STATE;
        NULL_VALUE = null;
        ready = DEFAULT_FALSE;
        // Assigned here, before the table entries below that take these fields as their defaults;
        // moving these lines after those entries would give the entries null defaults.
        logVerbosity = 5;
        maxLogHistory = 3;
        // type, key (the field's name), default, converter, minimum, readOnly, keepExisting
        settings.add(new SettingEntry(4, "pendingTimestamp", 0L, null, null, true, false));
        settings.add(new SettingEntry(1, "batteryThreshold", 0, null, null, false, false));
        // With the parseTypes converter, preferences keep the raw string while the allowedDays
        // field receives the ArrayList of Integer that parseTypes returns.
        settings.add(new SettingEntry(0, "allowedDays", EMPTY_STRING, "parseTypes", null, false, false));
        settings.add(new SettingEntry(3, "enabled", ENABLED_DEFAULT, null, null, false, false));
        settings.add(new SettingEntry(1, "retryCount", MAX_RETRIES, null, null, false, false));
        settings.add(new SettingEntry(4, "cacheExpiry", MAX_AGE_MS, null, null, false, false));
        settings.add(new SettingEntry(3, "verbose", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(3, "batchingAllowed", BATCH_DEFAULT, null, null, false, false));
        settings.add(new SettingEntry(1, "heartbeatCount", HEARTBEAT_SECONDS_PLACEHOLDER, null, null, false, false));
        settings.add(new SettingEntry(1, "maxBatchSize", BATCH_LIMIT, null, null, false, false));
        settings.add(new SettingEntry(0, "hostName", EMPTY_STRING, null, null, false, false));
        settings.add(new SettingEntry(0, "deviceName", EMPTY_STRING, null, null, false, false));
        settings.add(new SettingEntry(3, "active", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(1, "distanceFilter", 0, null, null, false, false));
        settings.add(new SettingEntry(3, "batchEnabled", BATCH_DEFAULT, null, null, false, false));
        settings.add(new SettingEntry(1, "locationFormat", 0, null, null, false, false));
        settings.add(new SettingEntry(5, "extras", new JSONObject(), null, null, false, false));
        settings.add(new SettingEntry(5, "configJson", new JSONObject(), null, null, false, false));
        settings.add(new SettingEntry(5, "providerConfig", new JSONObject(), null, null, false, false));
        settings.add(new SettingEntry(0, "authToken", EMPTY_STRING, null, null, false, false));
        settings.add(new SettingEntry(0, "sourceId", EMPTY_STRING, null, null, false, false));
        settings.add(new SettingEntry(0, "accountName", EMPTY_STRING, null, null, false, false));
        settings.add(new SettingEntry(0, "serverUrl", EMPTY_STRING, null, null, false, false));
        // With the mapStatusCode converter the stored value and the field differ: the default 0 is
        // stored as 0, while the priority field becomes 100.
        settings.add(new SettingEntry(1, "priority", 0, "mapStatusCode", null, false, false));
        settings.add(new SettingEntry(4, "startTime", 0L, null, null, true, false));
        settings.add(new SettingEntry(3, "autoStart", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(3, "allowBackground", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(3, "stopOnTerminate", STOP_DEFAULT, null, null, false, false));
        // The minimum makes parseSetting raise lower values: an applied maxRecords of 10 is stored
        // and set as 25.
        settings.add(new SettingEntry(1, "maxRecords", MIN_RECORDS, null, MIN_RECORDS, false, false));
        settings.add(new SettingEntry(3, "wifiOnly", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(3, "foreground", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(3, "syncEnabled", SYNC_DEFAULT, null, null, false, false));
        settings.add(new SettingEntry(3, "keepAlive", ALWAYS_ON, null, null, false, false));
        settings.add(new SettingEntry(3, "accelerometer", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(3, "charging", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(1, "notificationId", 0, null, null, false, false));
        settings.add(new SettingEntry(3, "backgroundSupported", DEFAULT_FALSE, null, null, true, false));
        settings.add(new SettingEntry(3, "debugMode", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(1, "threshold", 0, null, null, false, false));
        settings.add(new SettingEntry(3, "trackingAllowed", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(0, "displayName", EMPTY_STRING, null, null, false, false));
        settings.add(new SettingEntry(0, "appName", EMPTY_STRING, null, null, false, false));
        settings.add(new SettingEntry(0, "label", EMPTY_STRING, null, null, false, false));
        settings.add(new SettingEntry(3, "enableLogging", LOGGING_DEFAULT, null, null, false, false));
        settings.add(new SettingEntry(0, "userAgent", EMPTY_STRING, null, null, false, false));
        settings.add(new SettingEntry(2, "distanceOffset", 0F, null, null, false, false));
        settings.add(new SettingEntry(0, "deviceId", PRIMARY_KEY, null, null, false, false));
        settings.add(new SettingEntry(2, "baseRate", BASE_ACCURACY, null, null, false, false));
        settings.add(new SettingEntry(0, "alternateId", SECONDARY_KEY, null, null, false, false));
        settings.add(new SettingEntry(1, "retryDelay", 0, null, null, false, false));
        settings.add(new SettingEntry(0, "token", EMPTY_STRING, null, null, false, false));
        // The float minimum works the same way: an applied speedLimit of 4.0 becomes 10.0.
        settings.add(new SettingEntry(2, "speedLimit", MIN_SPEED_PLACEHOLDER, null, MIN_SPEED_PLACEHOLDER, false, false));
        settings.add(new SettingEntry(6, "history", new JSONArray(), null, null, false, false));
        settings.add(new SettingEntry(4, "lastUpdate", 0L, null, null, true, false));
        settings.add(new SettingEntry(0, "lastEvent", EMPTY_STRING, null, null, true, false));
        settings.add(new SettingEntry(4, "lastSaved", 0L, null, null, true, false));
        settings.add(new SettingEntry(3, "registered", DEFAULT_FALSE, null, null, true, false));
        settings.add(new SettingEntry(1, "maxSize", 0, null, null, false, false));
        settings.add(new SettingEntry(0, "version", EMPTY_STRING, null, null, false, false));
        // The Integer constant is widened with longValue because type 4 is read and written as
        // Long; passing the Integer itself would make those casts throw ClassCastException.
        settings.add(new SettingEntry(4, "timeout", DEFAULT_TIMEOUT_MS.longValue(), null, null, false, false));
        settings.add(new SettingEntry(1, "maxAccuracy", ACCURACY_THRESHOLD, null, null, false, false));
        settings.add(new SettingEntry(3, "useLowAccuracy", DEFAULT_FALSE, null, null, false, false));
        settings.add(new SettingEntry(2, "multiplier", SCALE_FACTOR_PLACEHOLDER, null, null, false, false));
        settings.add(new SettingEntry(3, "online", DEFAULT_FALSE, null, null, true, false));
        settings.add(new SettingEntry(3, "ready", DEFAULT_FALSE, null, null, true, false));
        // Takes the field's current value, 5, as the default, which is why that field is assigned
        // earlier in this block.
        settings.add(new SettingEntry(1, "logVerbosity", logVerbosity, null, null, false, false));
        settings.add(new SettingEntry(1, "maxLogHistory", maxLogHistory, null, null, false, false));
    }

    /**
     * From API level 26 onward this sets backgroundSupported to true before returning it, so later
     * direct reads of the field also see true; below that it returns whatever loading left in the
     * field.
     */
    private static boolean isBackgroundSupported() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SettingsManager.backgroundSupported = true;
        }
        return SettingsManager.backgroundSupported;
    }

    private static boolean getAutoStart() {
        return autoStart.booleanValue();
    }

    private static long getStartTime() {
        return startTime.longValue();
    }

    private static String getAccountName() {
        // An empty account name is returned as null, so callers test for null rather than for an
        // empty string.
        return accountName.isEmpty() ? null : accountName;
    }

    private static JSONObject getConfigJson() {
        return SettingsManager.configJson;
    }

    private static String getLastEvent() {
        return SettingsManager.lastEvent;
    }

    private static Integer getNotificationId() {
        return SettingsManager.notificationId;
    }

    private static String getDeviceName() {
        // A null deviceName is replaced by a fixed fallback string; the field itself stays null.
        return SettingsManager.deviceName == null ? Application.z("") : SettingsManager.deviceName;
    }

    private static String getAuthToken() {
        return SettingsManager.authToken;
    }

    private static Integer getPriority() {
        return SettingsManager.priority;
    }

    private static boolean getTrackingAllowed() {
        return SettingsManager.trackingAllowed;
    }

    private static String getSourceId() {
        // As with the account name, an empty sourceId is returned as null.
        return SettingsManager.sourceId.isEmpty() ? null : SettingsManager.sourceId;
    }

    private static Integer getMaxSize() {
        return SettingsManager.maxSize;
    }

    private static long getLastUpdate() {
        return SettingsManager.lastUpdate;
    }

    private static String getServerUrl() {
        // Two fixed values are accepted; any other URL is logged as a warning and the field itself
        // is overwritten with a fixed value, so later calls see the replacement, while preferences
        // keep the old text.
        if(!serverUrl.equalsIgnoreCase(Application.z(""))) {
            if(!serverUrl.equalsIgnoreCase(Application.z(""))) {
                TSLog.logger.warn(TSLog.warn(Application.z("") + serverUrl));
                serverUrl = Application.z("");
            }
        }
        return serverUrl;
    }

    private static int getLogVerbosity() {
        return SettingsManager.logVerbosity;
    }

    private static int getMaxLogHistory() {
        return SettingsManager.maxLogHistory;
    }

    private static int getLocationFormat() {
        return SettingsManager.locationFormat;
    }

    private static int getHeartbeatCount() {
        return SettingsManager.heartbeatCount;
    }

    private static Integer getMaxBatchSize() {
        return SettingsManager.maxBatchSize;
    }

    private static Integer getBatteryThreshold() {
        return SettingsManager.batteryThreshold;
    }

    private static String getUserAgent() {
        return SettingsManager.userAgent;
    }

    private static String getDeviceId() {
        return SettingsManager.deviceId;
    }

    private static String getToken() {
        return SettingsManager.token;
    }

    private static Integer getThreshold() {
        return SettingsManager.threshold;
    }

    private static String getAlternateId() {
        // Falls back to deviceId when alternateId is empty: with alternateId empty and deviceId
        // "abc", the result is "abc".
        return SettingsManager.alternateId.isEmpty() ? SettingsManager.deviceId : SettingsManager.alternateId;
    }

    private static float computeRate(float speed) {
        // Returns baseRate unchanged when speed is zero or negative or low accuracy is on.
        // Otherwise, with baseRate 100 and multiplier 1, speed 12 gives floor(2.4 + 0.5) = 2 steps
        // and a rate of 300, while speed 13 gives floor(3.1) = 3 steps and a rate of 400.
        if(!(speed <= 0f) && !SettingsManager.getUseLowAccuracy()) {
            // Speed rounded to steps of 5
            float steps = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
            if(steps < 0f) {
                steps = 0f;
            }

            return SettingsManager.baseRate + SettingsManager.baseRate * SettingsManager.multiplier * steps;
        }

        return SettingsManager.baseRate;
    }

    private static long getPendingTimestamp() {
        return SettingsManager.pendingTimestamp;
    }

    private static Boolean containsChangedKey(String key) {
        // True only for keys that the latest applySettings call found in its JSON.
        return changedKeys.contains(key);
    }

    /**
     * Read a setting from Android SharedPreferences.
     */
    private static Object readSetting(SettingEntry entry) {
        // Returns the stored value, or the entry's default when the key is absent. A
        // ClassCastException, raised when the stored value has a different type from the entry's
        // code or the default is not of the cast type, logs a warning and yields the default. A
        // type code outside 0 to 6 falls through and returns null.
        Object value = null;
        try {
            switch(entry.type) {
                case 0: {  // String
                    // When the default is null, null is passed to getString as the fallback, so an
                    // absent string key reads as null.
                    return prefs.getString(entry.key, NULL_VALUE == entry.defaultValue ? ((String) value) : entry.defaultValue.toString());
                }
                case 1: {  // int
                    return prefs.getInt(entry.key, (Integer) entry.defaultValue);
                }
                case 2: {  // float
                    return prefs.getFloat(entry.key, (Float) entry.defaultValue);
                }
                case 3: {  // boolean
                    return prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                }
                case 4: {  // long
                    return prefs.getLong(entry.key, (Long) entry.defaultValue);
                }
                case 5: { // object
                    try {
                        return new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        // Unparseable stored JSON is logged and replaced by an empty object; the
                        // break leaves the switch so that empty object is returned.
                        TSLog.logger.error(TSLog.error(Application.z("") + entry.key));
                        value = new JSONObject();
                        e.printStackTrace();
                        break;
                    }
                }
                case 6: { // array
                    try {
                        return new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        // Same handling for arrays: unparseable text yields an empty JSONArray.
                        TSLog.logger.error(TSLog.error(Application.z("") + entry.key));
                        value = new JSONArray();
                        e.printStackTrace();
                        break;
                    }
                }
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.z("") + entry.key + Application.z("")));
            value = entry.defaultValue;
        }
        return value;
    }

    /**
     * Passes the value through the entry's named converter, if it has one.
     */
    private static Object convertValue(Object value, SettingEntry entry) {
        // A null value becomes the entry's default before conversion, so entries without a
        // converter also come back with their default instead of null.
        if (value == null) {
            value = entry.defaultValue;
        }
        if (entry.converterName == null) {
            return value;
        }
        try {
            Method method = null;
            switch (entry.type) {
                case 0: {// String
                    // Converters are found with getMethod, which sees only public methods, by name
                    // and a single boxed parameter of the entry's type; parseTypes and
                    // mapStatusCode are public static for this lookup. Boolean and JSON types have
                    // no case, so method stays null and the value passes through unchanged.
                    method = SettingsManager.class.getMethod(entry.converterName, String.class);
                    break;
                }
                case 1: { // int
                    method = SettingsManager.class.getMethod(entry.converterName, Integer.class);
                    break;
                }
                case 2: { // float
                    method = SettingsManager.class.getMethod(entry.converterName, Float.class);
                    break;
                }
                case 4: { // long
                    method = SettingsManager.class.getMethod(entry.converterName, Long.class);
                    break;
                }
            }
            // The receiver is null because converters are static methods.
            return (method != null) ? method.invoke(null, value) : value;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            // Any lookup or invocation failure returns null, and applySettings or loadDefaults
            // then writes that null into the field.
            return null;
        }
    }

    /**
     * Reads the entry's value from json in the entry's type and raises it to the entry's
     * minimum when it falls below it.
     */
    private static Object parseSetting(JSONObject json, SettingEntry entry) throws JSONException {
        // json.get throws JSONException for a missing key; applySettings checks has before calling
        // this.
        Object value = json.get(entry.key);

        // JSONObject.NULL equals null, so an explicit JSON null yields the entry's default rather
        // than a typed value.
        if (value.equals(null)) {
            return entry.defaultValue;
        }
        try {
            switch (entry.type) {
                case 0: // String
                    // The typed getters coerce where they can, so the string "42" for an int entry
                    // becomes 42; a value that cannot be coerced is logged and replaced by the
                    // default.
                    value = json.getString(entry.key);
                    break;
                case 1: // int
                    value = json.getInt(entry.key);
                    break;
                case 2:   // float
                    // The JSON number is read as a double and narrowed to float, matching the
                    // Float casts used elsewhere.
                    value = (float) json.getDouble(entry.key);
                    break;
                case 4: // long
                    value = json.getLong(entry.key);
                    break;
                case 3: // boolean
                    value = json.getBoolean(entry.key);
                    break;
                case 5: // object
                    value = json.getJSONObject(entry.key);
                    break;
                case 6: // array
                    value = json.getJSONArray(entry.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.z("") + entry.key + Application.z("") + value + Application.z("") + entry.defaultValue + Application.z("")));
            return entry.defaultValue;
        }

        // Compare numeric value with setting's minimum if not null
        if (entry.minimum == null) {
            return value;
        }

        // Only int, float and long entries are compared, and the minimum must be boxed in the same
        // type as the value, or the casts fail.
        Object minimumValue = null;
        switch (entry.type){
            case 1: {
                if (((Integer) value) < ((Integer) entry.minimum)) minimumValue = entry.minimum;
                break;
            }
            case 2: {
                if (((Float) value) < ((Float) entry.minimum)) minimumValue = entry.minimum;
                break;
            }
            case 4: {
                if (((Long) value) < ((Long) entry.minimum)) minimumValue = entry.minimum;
                break;
            }
        }
        if (minimumValue != null) {
            // Logged as a warning; the minimum is returned in place of the parsed value, so both
            // the field and preferences receive the minimum.
            TSLog.logger.warn(TSLog.warn(Application.z("") + entry.key + Application.z("") + value + Application.z("") + minimumValue));
            return minimumValue;
        }
        return value;
    }

    /**
     * Like the other persisting setters, this updates the field at once and writes through apply,
     * which commits to storage asynchronously.
     */
    private static void setStartTime(long value) {
        SettingsManager.startTime = value;
        Editor editor = prefs.edit();
        editor.putLong(Application.z(""), SettingsManager.startTime.longValue());
        editor.apply();
    }

    private static void setTrackingAllowed(Boolean value) {
        Editor editor = prefs.edit();
        SettingsManager.trackingAllowed = value;
        editor.putBoolean(Application.z(""), value.booleanValue());
        editor.apply();
    }

    private static void setDistanceOffset(Float value) {
        SettingsManager.distanceOffset = value;
        Editor editor = prefs.edit();
        editor.putFloat(Application.z(""), SettingsManager.distanceOffset.floatValue());
        editor.apply();
    }

    private static void setRetryCount(Integer value) {
        // Changes only the field; nothing is persisted, so the next loadDefaults or applySettings
        // overwrites it.
        SettingsManager.retryCount = value;
    }

    private static void writeSetting(Object value, SettingEntry entry, Editor editor) {
        // The value must be boxed in the entry's type. String entries store the value's text form,
        // and JSON objects and arrays store their toString text, which readSetting parses back.
        // Only the editor is changed; the caller commits it.
        switch (entry.type) {
            case 0: { // String
                String stringValue = value != null ? value.toString() : NULL_VALUE;
                editor.putString(entry.key, stringValue);
                break;
            }
            case 1: { // int
                editor.putInt(entry.key, (Integer) value);
                break;
            }
            case 2: { // float
                editor.putFloat(entry.key, (Float) value);
                break;
            }
            case 3: { // boolean
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            }
            case 4: { // long
                editor.putLong(entry.key, (Long) value);
                break;
            }
            case 5: // object
            case 6: { // array
                editor.putString(entry.key, value.toString());
                break;
            }
        }
    }

    private static void reportFailure(String error, String message) {
        String tag = error;
        String msg = message;

        // On debuggable builds the caller's tag and message are swapped for fixed text before
        // logging and posting.
        if (SettingsManager.debuggable) {
            tag = Application.z("");
            msg = Application.z("");
        }
        // The text is framed with TSLog's header and row helpers, logged at info level, and posted
        // as a SettingsFailureEvent so listeners receive the same tag and message.
        String text = new StringBuffer().append(TSLog.header(tag)).append(TSLog.boxRow(msg)).toString();
        Log.i(Application.z(""), text);
        EventDispatcher.getInstance().post(new SettingsFailureEvent(tag, msg));
    }

    /**
     * Applies the entries present in json to the fields and to SharedPreferences.
     */
    public static void applySettings(JSONObject json) {
        // Clear the list of changed keys.
        changedKeys.clear();

        // One editor serves the whole pass and is applied once after the loop, so all stored
        // values are committed together.
        Editor editor = prefs.edit();

        for (int i = 0; i < settings.size(); i++) {
            SettingEntry entry = settings.get(i);
            // Read-only entries and keys absent from json are skipped, so their fields and stored
            // values keep what they had.
            if (entry.readOnly) continue;
            if (!json.has(entry.key)) continue;

            try {
                // The key is recorded before parsing, so it stays listed even when parseSetting
                // throws.
                changedKeys.add(entry.key);

                // The converted value goes to the field and the raw parsed value to preferences:
                // for allowedDays the string is stored and the field receives the parsed list.
                Object value = parseSetting(json, entry);

                // Apply to the in-memory field
                writeField(convertValue(value, entry), entry);

                // Persist to Android SharedPreferences
                writeSetting(value, entry, editor);
            } catch (JSONException e) {
                // Only JSONException is caught; that entry is skipped and the loop goes on with
                // the rest.
                e.printStackTrace();
            }
        }

        // Pushed to TSLog after the loop so the logger uses the values just applied.
        TSLog.setLogLevel(SettingsManager.getLogVerbosity());
        TSLog.setMaxHistory(SettingsManager.getMaxLogHistory());

        editor.apply();

        // Set even when json held none of the known keys.
        SettingsManager.loaded = true;
    }

    private static void setInitialized(boolean value) {
        SettingsManager.initialized = value;
    }

    private static boolean verifySignature(Context context) {
        return checkPackageSignature(context);
    }

    private static String getLabel() {
        return SettingsManager.label;
    }

    /**
     * Worked values: -2, -1 and 0 give 100; 10 gives 102; 100 gives 104; 1000 and 3000 give 105;
     * any other value, such as 50, gives 102.
     */
    public static Integer mapStatusCode(Integer status) {
        switch (status) {
            case -2:
            case -1:
            case 0: {
                return 100;
            }
            case 10: {
                return 102;
            }
            case 100: {
                return 104;
            }
            case 1000:
            case 3000: {
                return 105;
            }
            default: {
                return 102;
            }
        }
    }

    private static void setBaseRate(float rate) {
        // Changes only the field, which computeRate reads; nothing is persisted.
        SettingsManager.baseRate = rate;
    }

    private static void ensureSettings(Context context) {
        // Relies on the flags that checkPackageSignature set earlier in init. With forceRefresh
        // the check runs again and defaults are not loaded; on a debuggable build nothing happens;
        // otherwise loadDefaults runs unless both pending flags are set and metadata was found.
        if(SettingsManager.forceRefresh) {
            checkPackageSignature(context);
        } else if(!SettingsManager.isDebuggableFlagSet(context)) {
            boolean notPending = false;
            // notPending is true when either of the two flags is still false.
            if(!SettingsManager.pendingReload || !SettingsManager.pendingRefresh) {
                notPending = true;
            }

            if(notPending || !SettingsManager.hasMetadata) {
                SettingsManager.loadDefaults();
            }
        }
    }

    private static void writeField(Object value, SettingEntry entry) {
        try {
            // The field is looked up by the entry's key and set with a null receiver because it is
            // static. A missing field or an access failure is only logged, leaving the old field
            // value while the caller still writes preferences.
            Field field = SettingsManager.class.getDeclaredField(entry.key);
            field.set(null, value);
        }
        catch(NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.z("") + entry.key));
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.z("") + entry.key));
            e.printStackTrace();
        }
    }

    private static void setAppName(String name) {
        SettingsManager.appName = name;
        Editor editor = prefs.edit();
        editor.putString(Application.z(""), SettingsManager.appName);
        editor.apply();
    }

    private static void setDebugMode(boolean mode) {
        SettingsManager.debugMode = mode;
        Editor editor = prefs.edit();
        editor.putBoolean(Application.z(""), mode);
        editor.apply();
    }

    private static boolean getOnline() {
        return SettingsManager.online.booleanValue();
    }

    private static String getDisplayName() {
        return SettingsManager.displayName;
    }

    private static Integer normalizeLevel(Integer level) {
        switch (level) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 2: {
                return level;
            }
            default: {
                return level;
            }
        }
    }

    private static String readMetadataKey(Context context) {
        String value;
        try {
            // Reads the application's manifest meta-data bundle; a missing bundle, a missing key
            // or an unknown package name all return null.
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if(meta == null) {
                return null;
            }
            value = meta.getString(Application.z(""));
            if(value == null) {
                return null;
            }

            // Only a found value sets hasMetadata; the other paths leave the flag as it was.
            SettingsManager.hasMetadata = true;
        }

        catch(PackageManager.NameNotFoundException e) {
            return null;
        }

        return value;
    }

    private static void setHostName(String hostName) {
        SettingsManager.hostName = hostName;
    }

    private static void setEnableLogging(boolean enable) {
        SettingsManager.enableLogging = enable;
        Editor editor = prefs.edit();
        editor.putBoolean(Application.z(""), enable);
        editor.apply();
    }

    private static boolean isEnabled() {
        // True only while active is true and initialized has not been set.
        return SettingsManager.active.booleanValue() && !SettingsManager.initialized;
    }

    private static Float getDistanceOffset() {
        return SettingsManager.distanceOffset;
    }

    private static Integer getDistanceFilter() {
        return SettingsManager.distanceFilter;
    }

    /**
     * Public so that convertValue's getMethod lookup can find it as the allowedDays converter.
     */
    public static ArrayList<Integer> parseTypes(String text) {
        ArrayList<Integer> list = new ArrayList<>();
        // The text is cleaned with a regex replacement and split on a regex. Each piece is matched
        // case-insensitively against fixed names that map to 0, 1, 2, 8 or 7, in input order with
        // duplicates kept; an unmatched piece is logged and skipped, so the list may have fewer
        // items than there are pieces.
        for (String item : text.replaceAll(Application.z(""), "").split(Application.z(""))) {
            int type;
            if (item.equalsIgnoreCase(Application.z(""))) {
                type = 0;
            } else if (item.equalsIgnoreCase(Application.z(""))) {
                type = 1;
            } else if (item.equalsIgnoreCase(Application.z(""))) {
                type = 2;
            } else if (item.equalsIgnoreCase(Application.z(""))) {
                type = 8;
            } else {
                if (!item.equalsIgnoreCase(Application.z(""))) {
                    TSLog.logger.warn(TSLog.error(Application.z("") + item));
                    continue;
                }
                type = 7;
            }
            list.add(type);
        }
        return list;
    }

    private static boolean isDebuggableFlagSet(Context context) {
        String packageName = context.getPackageName();

        boolean debugFlagSet = false;
        try {
            // A static int constant of ApplicationInfo, named by a string, is read by reflection;
            // getInt ignores its argument for a static field. The constant is then used as a bit
            // mask on the app's flags.
            Field field = ApplicationInfo.class.getDeclaredField(Application.z(""));
            int debuggableFlag = field.getInt(field);
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            if ((flags & debuggableFlag) != 0) {
                debugFlagSet = true;
            }
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
        }

        return debugFlagSet;
    }

    private static JSONObject getExtras() {
        return SettingsManager.extras;
    }

    private static boolean getBatchEnabled() {
        return SettingsManager.batchEnabled.booleanValue();
    }

    public static boolean checkLocationServices(Context context) {
        return LocationServiceHelper.checkLocationServices(context);
    }

    private static boolean usesBatching() {
        // Needs both the flag and a nonzero size: batchingAllowed true with maxBatchSize 0 gives
        // false.
        return SettingsManager.batchingAllowed.booleanValue() && SettingsManager.maxBatchSize.intValue() != 0;
    }

    private static Integer getMaxAccuracy() {
        return SettingsManager.maxAccuracy;
    }

    public static void requestPermissions(Context context) {
        LocationServiceHelper.requestPermissions(context);
    }

    private static JSONArray getHistory() {
        return SettingsManager.history;
    }

    private static String getVersion() {
        return SettingsManager.version;
    }

    private static boolean checkPackageSignature(Context context) {
        String errorTitle;
        String errorMessage;

        // Stored first so that reportFailure, reached later in this method, sees the current
        // debuggable state.
        SettingsManager.debuggable = SettingsManager.isDebuggableFlagSet(context);
        String packageName = context.getPackageName();
        // Besides returning the value, this sets hasMetadata when the manifest key is found.
        String metadata = SettingsManager.readMetadataKey(context);

        boolean noMetadataKey = metadata == null;

        // With no manifest value, a failure is reported with a fixed title and message and nothing
        // is hashed.
        if (noMetadataKey) {
            errorTitle = Application.z("");
            errorMessage = Application.z("");
        } else {
            MessageDigest md = null;
            try {
                // The algorithm is named by a string; if getInstance throws, md stays null and the
                // method goes on to the failure report.
                md = MessageDigest.getInstance(Application.z(""));
            } catch(Exception e) {
                // Digest unavailable: fall through to the failure report
            }
            if (md != null) {
                // Runs as soon as a digest is available and before the comparison, so
                // pendingReload is true even when the hashes differ.
                markPending();
                try {
                    // The hashed text is the package name followed by two fixed strings, encoded
                    // with a named charset.
                    String source = packageName + Application.z("") + Application.z("");
                    byte[] hashBytes = md.digest(source.getBytes(Application.z("")));
                    // The digest is read as a non-negative BigInteger, signum 1, and formatted
                    // with a width of twice its byte count, 64 for a 32-byte digest.
                    String hash = String.format(
                            Application.z("") + (hashBytes.length * 2) + Application.z(""),
                            new BigInteger(1, hashBytes)
                    );
                    // The comparison ignores letter case; a match returns true without any report.
                    if (hash.equalsIgnoreCase(metadata)) {
                        return true;
                    }
                } catch(Exception e) {
                    TSLog.logger.error(TSLog.error(Application.z("")));
                }
            }
            // Reached on a mismatch, a missing digest or an exception while hashing; the package
            // name becomes the failure message.
            errorTitle = Application.z("");
            errorMessage = packageName;
        }

        reportFailure(errorTitle, errorMessage);
        return false;
    }

    private static boolean getEnableLogging() {
        return enableLogging;
    }

    private static boolean getReady() {
        return SettingsManager.ready.booleanValue();
    }

    private static boolean getStopOnTerminate() {
        return SettingsManager.stopOnTerminate.booleanValue();
    }

    private static long getTimeout() {
        return SettingsManager.timeout.longValue();
    }

    private static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();

        for (int i = 0; i < SettingsManager.settings.size(); i++) {
            SettingEntry entry = SettingsManager.settings.get(i);
            // Only keys actually present in preferences are emitted, so settings never stored are
            // left out of the dump.
            if (!prefs.contains(entry.key)) continue;

            Object value = readSetting(entry);
            if (entry.type == 2) { // float
                // Floats are written to JSON as Double
                value = Double.valueOf(value.toString());
            }
            try {
                json.put(entry.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                // A failed put is logged and that key is left out; the loop goes on.
                TSLog.logger.error(TSLog.error(Application.z("") + entry.key + Application.z("")), e);
            }
        }

        return json;
    }

    private static Integer getRetryDelay() {
        return SettingsManager.retryDelay;
    }

    private static Integer getRetryCount() {
        return SettingsManager.retryCount;
    }

    private static float getSpeedLimit() {
        return SettingsManager.speedLimit.floatValue();
    }

    private static Integer getMaxRecords() {
        return SettingsManager.maxRecords;
    }

    private static boolean isInitialized() {
        return SettingsManager.initialized;
    }

    private static boolean getVerbose() {
        return SettingsManager.verbose.booleanValue();
    }

    private static boolean getUseLowAccuracy() {
        return SettingsManager.useLowAccuracy;
    }

    private static boolean getAllowBackground() {
        return SettingsManager.allowBackground;
    }

    private static boolean getEnabled() {
        return SettingsManager.enabled;
    }

    private static long getCacheExpiry() {
        return SettingsManager.cacheExpiry;
    }

    private static float getBaseRate() {
        return SettingsManager.baseRate;
    }

    private static String getAppName() {
        return SettingsManager.appName;
    }

    private static float getMultiplier() {
        return multiplier;
    }

    private static ArrayList<Integer> getAllowedDays() {
        return SettingsManager.allowedDays;
    }

    private static boolean getRegistered() {
        return SettingsManager.registered;
    }

    private static String getHostName() {
        return SettingsManager.hostName;
    }

    private static boolean getDebugMode() {
        return SettingsManager.debugMode;
    }

    private static void onReset() {
    }

    private static JSONObject getProviderConfig() {
        return providerConfig;
    }

    /**
     * Opens the library's SharedPreferences, runs the licence check and loads the settings.
     */
    public static void init(Context context) {
        // The file is named after this class's fully qualified name and is private to the app.
        prefs = context.getSharedPreferences(SettingsManager.class.getName(), Context.MODE_PRIVATE);
        // Must run before ensureSettings, because it sets the debuggable, hasMetadata and
        // pendingReload flags that ensureSettings reads to decide what to do.
        verifySignature(context);
        ensureSettings(context);
    }

    public static boolean isLoaded() {
        return SettingsManager.loaded;
    }

    private static long getLastSaved() {
        return SettingsManager.lastSaved;
    }

    private static boolean isAppNameDefault() {
        return SettingsManager.appName.equalsIgnoreCase(Application.z(""));
    }

    private static boolean getKeepAlive() {
        return SettingsManager.keepAlive;
    }

    public static void logStatistics() {
        // Starts with room for 4096 characters, since the dump is pretty-printed JSON of every
        // stored setting.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.z("")));
        try {
            // Indented by two spaces; on JSONException the header and trailing text are still
            // logged without the settings.
            sb.append(SettingsManager.buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sb.append(Application.z(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean getSyncEnabled() {
        return SettingsManager.syncEnabled;
    }

    private static void loadDefaults() {
        Editor editor = prefs.edit();

        for (int i = 0; i < settings.size(); i++) {
            SettingEntry entry = settings.get(i);
            // Every entry in the table has keepExisting false, so this condition holds for all of
            // them and each field and stored value is reset to its default, even when a value was
            // already stored.
            if (!prefs.contains(entry.key) || !entry.keepExisting) {
                // The converted default goes to the field and the raw default to preferences, so
                // priority is stored as 0 while its field becomes 100.
                writeField(convertValue(entry.defaultValue, entry), entry);
                writeSetting(entry.defaultValue, entry, editor);
            }
        }

        // A single apply commits all reset values together and asynchronously.
        editor.apply();
    }

    private static boolean getAccelerometer() {
        return SettingsManager.accelerometer;
    }

    private static void markPending() {
        // Only pendingReload is set here; ensureSettings also consults pendingRefresh.
        SettingsManager.pendingReload = true;
    }

    private static boolean getWifiOnly() {
        return SettingsManager.wifiOnly.booleanValue();
    }

    private static boolean getForeground() {
        return SettingsManager.foreground.booleanValue();
    }

    private static boolean getCharging() {
        return SettingsManager.charging.booleanValue();
    }
}
