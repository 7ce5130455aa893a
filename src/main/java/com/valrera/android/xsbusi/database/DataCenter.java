/*
 * Static wrappers over one private SharedPreferences file that holds every SDK key; XSBusi.init
 * must have run so the context is set.
 */
package com.valrera.android.xsbusi.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrera.android.xsbusi.XSBusi;

/**
 * The SDK's persisted key/values.
 */
public class DataCenter {
    private static SharedPreferences prefs() {
        // Fetched on each call; the platform returns the same cached instance for a given name.
        return XSBusi.context.getSharedPreferences("xsbusisdk_data", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply writes to disk in the background but updates memory at once, so a read right after
        // sees the new value.
        prefs().edit().putInt(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
