package com.dorbefen.locationmanager.settings;

/**
 * One setting's description. Types: 0 String, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array.
 */
public class SettingEntry {
    final int type;
    final String key;
    final Object defaultValue;
    // Name of a public static method of SettingsManager that converts the value, or null
    final String converterName;
    final Object minimum;
    final boolean readOnly;
    final boolean keepExisting;

    /**
     * All fields are final, so an entry never changes once built. Nothing here checks defaultValue
     * or minimum against type.
     */
    SettingEntry(int type, String key, Object defaultValue, String converterName, Object minimum, boolean readOnly, boolean keepExisting) {
        this.type = type;
        this.key = key;
        this.defaultValue = defaultValue;
        this.converterName = converterName;
        this.minimum = minimum;
        this.readOnly = readOnly;
        this.keepExisting = keepExisting;
    }
}
