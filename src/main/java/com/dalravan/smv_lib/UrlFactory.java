/*
 * Builds the HTTPS URLs the library requests, as static methods that read shared state from
 * SmvManager: its config map (app key, app id, version), its preferences (endpoint key, access
 * token, identity key) and its useProxy flag. Most methods use useProxy to choose between the
 * proxy host from Endpoints, with an extra "api" path segment, and a fixed direct host. setContext
 * must run before getAppInfoUrl, the only method that reads the context. A preference that is
 * missing is sent as the text "null", and getFlatMenuUrl builds on getMenuUrl.
 */
package com.dalravan.smv_lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dalravan.smv_lib.config.ConfigKey;
import com.dalravan.smv_lib.config.ConfigLoader;
import com.dalravan.smv_lib.config.Endpoints;

import java.util.HashMap;

public class UrlFactory {
    /**
     * Held statically for the process; stays null until setContext is called, and getAppInfoUrl
     * dereferences it straight away.
     */
    private static Context appContext;

    public static void setContext(Context context){
        appContext = context;
    }

    /**
     * Joins with "&" because getMenuUrl's result already ends in "?_<millis>", so menu "main"
     * yields ".../menu/main?_<millis>&display=header-flat".
     */
    public static String getFlatMenuUrl(String url) {
        return getMenuUrl(url) + "&display=header-flat";
    }

    public static String getAppInfoUrl() {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks for no extra package data; only versionName and versionCode are read
            // below.
            packageInfo = appContext.getPackageManager().getPackageInfo( appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Uri.Builder builder = new Uri.Builder();
        // The two branches differ only in the page name, info-tablet.html or info-smartphone.html;
        // app_version joins name and code with a dot, so "2.3" and 41 give "2.3.41".
        if(ConfigLoader.isTablet(appContext)) {
            builder.scheme("https")
                    .authority("content.streamco.example")
                    .appendPath("clients")
                    .appendPath((String) SmvManager.config.get(ConfigKey.SMV_AppKey))
                    .appendPath("app")
                    .appendPath("info-tablet.html")
                    .appendQueryParameter("endpoint_skey", SmvManager.preferences.getString("endpoint_key", "null"))
                    .appendQueryParameter("app_version", packageInfo.versionName + "." + packageInfo.versionCode);
        } else {
            builder.scheme("https")
                    .authority("content.streamco.example")
                    .appendPath("clients")
                    .appendPath((String) SmvManager.config.get(ConfigKey.SMV_AppKey))
                    .appendPath("app")
                    .appendPath("info-smartphone.html")
                    .appendQueryParameter("endpoint_skey", SmvManager.preferences.getString("endpoint_key", "null"))
                    .appendQueryParameter("app_version", packageInfo.versionName + "." + packageInfo.versionCode);

        }
        // Uri.Builder.toString renders the URI built so far; the query values above were encoded
        // by appendQueryParameter.
        return builder.toString();
    }

    public static String getDeviceInitUrl() {
        Uri.Builder builder = new Uri.Builder();
        if (SmvManager.useProxy) {
            builder.scheme("https")
                    .authority(Endpoints.proxyHost)
                    .appendEncodedPath("api")
                    .appendEncodedPath("v2")
                    .appendEncodedPath("client")
                    .appendEncodedPath("device")
                    .appendEncodedPath("init")
                    .appendEncodedPath((String) SmvManager.config.get(ConfigKey.SMV_AppKey));
        } else {
            builder.scheme("https")
                    .authority("rest.streamco.example")
                    .appendEncodedPath("v2")
                    .appendEncodedPath("client")
                    .appendEncodedPath("device")
                    .appendEncodedPath("init")
                    .appendEncodedPath((String) SmvManager.config.get(ConfigKey.SMV_AppKey));
        }
        return builder.toString();
    }

    public static String getLiveUrl(String id) {
        Uri.Builder builder;
        if (SmvManager.useProxy) {
            builder = new Uri.Builder();
            // the direct form's path under the proxy's "api" segment
            builder.scheme("https")
                    .authority(Endpoints.proxyHost)
                    .appendPath("api")
                    .appendEncodedPath("v2/client/access/Streamco.Client(" + SmvManager.config.get(ConfigKey.SMV_AppID) + ").Live(" + id + ").read")
                    .appendQueryParameter("access_token", SmvManager.preferences.getString("access_token", "null"));
        } else {
            builder = new Uri.Builder();
            // path() sets the whole path at once and escapes characters other than "/", while the
            // proxy branch's appendEncodedPath inserts the same text unescaped; id "42" with app
            // id 7 gives "v2/client/access/Streamco.Client(7).Live(42).read".
            builder.scheme("https")
                    .authority("rest.streamco.example")
                    .path("v2/client/access/Streamco.Client(" + SmvManager.config.get(ConfigKey.SMV_AppID) + ").Live(" + id + ").read")
                    .appendQueryParameter("access_token", SmvManager.preferences.getString("access_token", "null"));
        }
        return builder.toString();
    }

    public static String getMenuUrl(String menuName) {
        Uri.Builder builder = new Uri.Builder();
        // The version segment comes from SMV_VersionApp and is joined by string concatenation, so
        // a missing value appears as "null" in the path.
        if (SmvManager.useProxy) {
            builder.scheme("https")
                    .authority(Endpoints.proxyHost)
                    .appendEncodedPath("api")
                    .appendEncodedPath(SmvManager.config.get(ConfigKey.SMV_VersionApp) + "/client/" + SmvManager.config.get(ConfigKey.SMV_AppKey))
                    .appendEncodedPath("menu")
                    .appendEncodedPath(menuName + "?_" + System.currentTimeMillis());
        } else {
            builder.scheme("https")
                    .authority("rest.streamco.example")
                    .appendEncodedPath(SmvManager.config.get(ConfigKey.SMV_VersionApp) + "/client/" + SmvManager.config.get(ConfigKey.SMV_AppKey))
                    .appendEncodedPath("menu")
                    .appendEncodedPath(menuName + "?_" + System.currentTimeMillis());
        }
        return builder.toString();
    }

    public static String getEpgUrl() {
        Uri.Builder builder = new Uri.Builder();
        // Always uses the direct host, whatever useProxy is; appendPath escapes the app key as a
        // single segment.
        builder.scheme("https")
                .authority("rest.streamco.example")
                .appendPath("v2")
                .appendPath("client")
                .appendPath((String) SmvManager.config.get(ConfigKey.SMV_AppKey))
                .appendPath("epg");
        return builder.toString();
    }

    public static String appendAccessToken(String link) {
        Uri uri = Uri.parse(link);
        // Keeps the link's existing query and adds access_token after it; a link that already
        // carries access_token ends up with two.
        return uri.buildUpon().appendQueryParameter("access_token", SmvManager.preferences.getString("access_token", "null")).build().toString();
    }

    public static String getReceiptUrl() {
        Uri.Builder b = new Uri.Builder();
        // Always on the direct host, whatever useProxy is; the endpoint key from preferences
        // becomes the last, escaped path segment.
        b.scheme("https")
                .authority("rest.streamco.example")
                .appendPath("v2")
                .appendPath("endpoint")
                .appendPath("receipt")
                .appendPath(SmvManager.preferences.getString("endpoint_key","null"));
        return b.toString();
    }

    public static String getNotificationTokenUrl(String debug_token_pre) {
        SharedPreferences preferences = SmvManager.preferences;
        Uri.Builder b;
        // The proxy form posts to path "apps/" and the direct form to the host root; both send the
        // same five query parameters.
        if (SmvManager.useProxy) {
            b = new Uri.Builder();
            b.scheme("https")
                    .authority(Endpoints.proxyHost)
                    .appendEncodedPath("apps/")
                    .appendQueryParameter("aid", "setNotificationToken")
                    .appendQueryParameter("type", "android")
                    .appendQueryParameter("notification_token", debug_token_pre)
                    .appendQueryParameter("device_token", SmvManager.preferences.getString("identity_key", "no_identity_key"))
                    .appendQueryParameter("device_status", "prod");
        } else {
            b = new Uri.Builder();
            b.scheme("https")
                    .authority("portal.streamco.example")
                    .appendQueryParameter("aid", "setNotificationToken")
                    .appendQueryParameter("type", "android")
                    .appendQueryParameter("notification_token", debug_token_pre)
                    .appendQueryParameter("device_token", SmvManager.preferences.getString("identity_key", "no_identity_key"))
                    .appendQueryParameter("device_status", "prod");
        }
        return b.toString();
    }

    public static String getStatisticUrl(HashMap<String, String> params) {
        Uri.Builder b;
        // Only the "type" entry of params is read and becomes the last path segment; other entries
        // are ignored here.
        if (SmvManager.useProxy) {
            b = new Uri.Builder();
            b.scheme("https")
                    .authority(Endpoints.proxyHost)
                    .appendPath("api")
                    .appendPath("v2")
                    .appendPath("client")
                    .appendPath((String) SmvManager.config.get(ConfigKey.SMV_AppKey))
                    .appendPath("statistic")
                    .appendPath(params.get("type"));
        } else {
            b = new Uri.Builder();
            b.scheme("https")
                    .authority("rest.streamco.example")
                    .appendPath("v2")
                    .appendPath("client")
                    .appendPath((String) SmvManager.config.get(ConfigKey.SMV_AppKey))
                    .appendPath("statistic")
                    .appendPath(params.get("type"));
        }
        return b.toString();
    }
}
