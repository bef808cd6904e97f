/*
 * Gathers the app version, the locale and the network type as short strings for session and
 * registration payloads. Each call reads fresh and nothing is cached. Every method is static and
 * stands alone. A missing context, a missing package entry or a missing connectivity service each
 * becomes a fixed word instead of an exception.
 */
package com.dalravan.smv_lib.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Device facts sent with sessions and the device registration. A null context (before the library
 * is initialised) gives "unknown" where the context is needed.
 */
public class Device {
    private static final String UNKNOWN = "unknown";

    public static String getAppVersion(Context context) {
        if (context == null) {
            return UNKNOWN;
        }
        try {
            // Flags 0 asks for the basic package entry only. The versionName comes from the app's
            // manifest and can be absent, hence the null check below.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : UNKNOWN;
        } catch (PackageManager.NameNotFoundException e) {
            return UNKNOWN;
        }
    }

    /** For example "fr_FR". */
    public static String getUserLangAndCountry(Context context) {
        // Reads the JVM default locale rather than the context, so a null context still gives a
        // value. A locale without a country gives a trailing underscore, such as "fr_".
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /** "wifi", "mobile", "ethernet", "other" or "none" when offline. */
    public static String getConnectionType(Context context) {
        if (context == null) {
            return UNKNOWN;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated like having no active network, so it yields "none" rather
        // than "unknown".
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that exists but is still connecting also counts as offline.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any type not listed, for example a VPN or Bluetooth link, falls to "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "other";
        }
    }
}
