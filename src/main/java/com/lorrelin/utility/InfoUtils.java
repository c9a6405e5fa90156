package com.lorrelin.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about the app and the device that are sent along with records and reports.
 */
public class InfoUtils {

    /**
     * The client_os value the server gets from this app.
     */
    public static String getClientOS() {
        return "android";
    }

    /**
     * The app's version name, or "" when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Manufacturer and model, e.g. "samsung" and "SM-G960F" give "Samsung SM-G960F"; a model that
     * already starts with the manufacturer is given alone.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && manufacturer != null && model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * The Android API level as text, e.g. "35".
     */
    public static String getOSVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
