/*
 * Keeps app settings as key/value pairs in one private SharedPreferences file and reads them back.
 * Each setter writes with commit(), so the value is stored before the setter returns. An absent
 * key reads as null for booleans and strings, and as the caller's default for longs.
 */
package com.brisalia.crit.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.brisalia.crit.Core;

/**
 * App settings, kept in the SharedPreferences of Core's context.
 */
public class ConfigManager {

    private static final String PREFS_NAME = "crit_config";

    /**
     * Core.instance must already exist, because its context is looked up anew on every call.
     */
    private static SharedPreferences prefs() {
        return Core.instance.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setConfig(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static void setConfig(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public static void setConfig(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /**
     * Null when the key was never set.
     */
    public static Boolean getConfigBoolean(String key) {
        SharedPreferences p = prefs();
        return p.contains(key) ? p.getBoolean(key, false) : null;
    }

    public static long getConfigLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static String getConfigString(String key) {
        return prefs().getString(key, null);
    }
}
