package com.snapmint.customerapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values, all in one private preferences file.
 */
public class SharedPreference {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("customerapp", Context.MODE_PRIVATE);
    }

    public static String getSharedPreffString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putSharedPreffString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getSharedPreffBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putSharedPreffBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void clearAllSharedPref(Context context) {
        prefs(context).edit().clear().apply();
    }
}
