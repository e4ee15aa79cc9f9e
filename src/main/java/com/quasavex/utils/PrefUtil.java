package com.quasavex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings, kept in the app's preference file CDSDK_Settings. The app sets its
 * Context once, before any other call to the library.
 */
public class PrefUtil {

    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static SharedPreferences getPreferences() {
        return context.getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE);
    }

    /**
     * True once any setting has been stored in the preference file.
     */
    public static boolean isPreferenceFileSaved() {
        return !getPreferences().getAll().isEmpty();
    }

    public static int getStoredSettingsFromPreferencesInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static String getStoredSettingsFromPreferencesString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void storeSettingsToPreferences(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void storeSettingsToPreferences(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
