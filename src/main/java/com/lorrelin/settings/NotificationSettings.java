package com.lorrelin.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the on/off settings of the app (keys such as "auto_play",
 * "detect_finished_spot", "direct_trigger", "remember_payment_information") in the preferences the
 * caller passes.
 */
public class NotificationSettings {

    public static boolean getBooleanPreferenceSettings(Context context, SharedPreferences preferences, String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void setBooleanPreferenceSettings(Context context, SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
