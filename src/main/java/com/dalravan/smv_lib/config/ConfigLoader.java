/*
 * Static helpers around the bundled settings file and device registration. readSettings parses the
 * asset anew on every call; loadConfig filters it into a map keyed by ConfigKey, and getSetting
 * picks out a single string. load builds the registration body from a stored or newly made udid
 * and device facts, and calls its listener before returning. isTablet classifies the screen size
 * for the registration body and for the app's layout choices.
 */
package com.dalravan.smv_lib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * Reads the app's settings file, the JSON object in assets/smv_settings.json: the library settings
 * under the ConfigKey names (plain strings and booleans; null for an unset proxy) and the app's own
 * settings under their names (e.g. "live_consent_key", "live_stream_uri").
 */
public class ConfigLoader {
    public static final String SETTINGS_FILE = "smv_settings.json";

    /**
     * Receives the registration body from load, on the caller's thread, before load returns.
     */
    public interface ConfigListener {
        void onLoaded(JSONObject data);
    }

    /** The whole settings file. */
    public static JSONObject readSettings(Context context) {
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the asset in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8; the whole file must be a single JSON object.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            // IO and parse errors become an unchecked IllegalStateException, so callers need no
            // try block but fail at once on a bad file.
            throw new IllegalStateException("cannot read assets/" + SETTINGS_FILE, e);
        }
    }

    /** The library settings for SmvManager.initialize: every ConfigKey present in the file. */
    public static HashMap<ConfigKey, Object> loadConfig(Context context) {
        JSONObject settings = readSettings(context);
        HashMap<ConfigKey, Object> config = new HashMap<>();
        for (ConfigKey key : ConfigKey.values()) {
            // Keys absent from the file are left out of the map, while a JSON null stays as a key
            // with a null value: "SMV_BaseUrlProxy": null gives the key mapped to null, and no
            // such entry gives no key.
            if (settings.has(key.name())) {
                Object value = settings.opt(key.name());
                config.put(key, value == JSONObject.NULL ? null : value);
            }
        }
        return config;
    }

    /** One of the app's own settings, or null when the file has none under that name. */
    public static String getSetting(Context context, String name) {
        JSONObject settings = readSettings(context);
        // isNull is true both for a missing name and for a JSON null, so both give null; any other
        // value comes back as its string form, e.g. the number 5 as "5".
        return settings.isNull(name) ? null : settings.optString(name);
    }

    /**
     * Builds the device-registration body and hands it to the listener: the app key from the
     * settings, the device's udid (made once and kept in the preferences) and the device facts.
     */
    public static void load(Context context, ConfigListener listener) {
        SharedPreferences preferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE);
        // An empty stored value counts as unset, like a missing one, so a new random UUID is made
        // and saved.
        String udid = preferences.getString("udid", "");
        if (udid.isEmpty()) {
            udid = UUID.randomUUID().toString();
            // apply writes in the background; the new udid goes into this body at once.
            preferences.edit().putString("udid", udid).apply();
        }
        JSONObject data = new JSONObject();
        try {
            // getString throws JSONException when SMV_AppKey is missing, which becomes
            // IllegalStateException below; the file is read again here.
            data.put("app_key", readSettings(context).getString(ConfigKey.SMV_AppKey.name()));
            data.put("udid", udid);
            data.put("os_name", "android");
            // The OS version is the SDK level as text, e.g. "29", not the release name.
            data.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            data.put("endpoint_agent", Build.MODEL);
            data.put("client_version", Device.getAppVersion(context));
            data.put("os_language", Device.getUserLangAndCountry(context));
            data.put("device_type", isTablet(context) ? "tablet" : "smartphone");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onLoaded(data);
    }

    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        // Keeps only the size bits: SIZE_SMALL and SIZE_NORMAL fall below SIZE_LARGE and count as
        // phones, while SIZE_LARGE and SIZE_XLARGE count as tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
