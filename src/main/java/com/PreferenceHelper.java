package com;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings (user name, Wi-Fi credentials, °F/°C choice, hub id, ...), kept in one
 * SharedPreferences file. The screens call it statically; the Application gives it its Context
 * once, at start, through {@link #init(Context)}.
 */
public class PreferenceHelper {

    private static final String PREFS_NAME = "valsaRia_preferences";

    private static SharedPreferences preferences;

    public static void init(Context context) {
        // Every read or write before init throws NullPointerException.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static Boolean read(String key, Boolean defValue) {
        // Reading a key that was stored with another type throws ClassCastException.
        return preferences.getBoolean(key, defValue);
    }

    public static int read(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void write(String key, String value) {
        // apply() writes to disk in the background, but the next read returns the new value at
        // once.
        preferences.edit().putString(key, value).apply();
    }

    public static void write(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void write(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
