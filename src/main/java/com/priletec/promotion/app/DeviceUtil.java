/*
 * Static helpers that read identity, locale and version facts straight from platform APIs. Nothing
 * is cached, so each call sees the current value.
 */
package com.priletec.promotion.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

public class DeviceUtil {
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemCountry(Context context) {
        // Uses the resources' configuration locale, which can differ from the Locale.getDefault
        // used for the language.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getVerName(Context context) {
        try {
            // A missing package gives "" instead of an exception, so callers always get a string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
