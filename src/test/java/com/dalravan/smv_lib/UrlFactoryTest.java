/*
 * Checks the URLs that UrlFactory builds from SmvManager's static config and preferences, first
 * with useProxy off and then on. setUp sets those statics directly: app key, app id, version,
 * endpoint key, identity key and access token. That lets each expected string be written out in
 * full. Because the state is static and shared between tests, useProxy is reset both before and
 * after each test.
 */
package com.dalravan.smv_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dalravan.smv_lib.config.ConfigKey;
import com.dalravan.smv_lib.config.Endpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** UrlFactory's service URLs, on the direct hosts and through the proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UrlFactoryTest {
    /**
     * setUp also writes this into Endpoints.proxyHost, so the proxy expectations are built from
     * the same value.
     */
    private static final String PROXY = "proxy.streamco.example";

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The config map and preferences are static fields of SmvManager, replaced here so every
        // URL has known parts, such as app id 1 and version v2.
        SmvManager.config = new HashMap<>();
        SmvManager.config.put(ConfigKey.SMV_AppKey, "paramount");
        SmvManager.config.put(ConfigKey.SMV_AppID, "1");
        SmvManager.config.put(ConfigKey.SMV_VersionApp, "v2");
        SmvManager.preferences = app.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE);
        // commit() so the endpoint key, identity key and token are written before any URL is built
        // from them.
        SmvManager.preferences.edit().putString("endpoint_key", "ek1").putString("identity_key", "ik1")
                .putString("access_token", "tok").commit();
        // UrlFactory is given the context before any of its getters runs.
        UrlFactory.setContext(app);
        Endpoints.proxyHost = PROXY;
        // useProxy is static, so it is reset here and in tearDown to keep one test's setting from
        // reaching another.
        SmvManager.useProxy = false;
    }

    @After
    public void tearDown() {
        SmvManager.useProxy = false;
    }

    @Test
    public void directUrls() {
        assertEquals("https://rest.streamco.example/v2/client/device/init/paramount", UrlFactory.getDeviceInitUrl());
        // Client(1) is the app id from config, Live(7) is the argument, and the token is the
        // "access_token" preference.
        assertEquals("https://rest.streamco.example/v2/client/access/Streamco.Client(1).Live(7).read?access_token=tok",
                UrlFactory.getLiveUrl("7"));
        // The number after "?_" is not fixed, so this matches a pattern; the URL itself is the
        // failure message.
        assertTrue(UrlFactory.getFlatMenuUrl("home"),
                UrlFactory.getFlatMenuUrl("home").matches("https://rest\\.streamco\\.example/v2/client/paramount/menu/home\\?_\\d+&display=header-flat"));
        assertEquals("https://rest.streamco.example/v2/client/paramount/epg", UrlFactory.getEpgUrl());
        assertEquals("https://rest.streamco.example/v2/endpoint/receipt/ek1", UrlFactory.getReceiptUrl());
        // device_token carries the identity key "ik1".
        assertEquals("https://portal.streamco.example?aid=setNotificationToken&type=android&notification_token=nt"
                + "&device_token=ik1&device_status=prod", UrlFactory.getNotificationTokenUrl("nt"));
        // The last path segment is the "type" entry of the map.
        assertEquals("https://rest.streamco.example/v2/client/paramount/statistic/view", UrlFactory.getStatisticUrl(statType("view")));
        // The token is joined with "&" because the URL already has a query.
        assertEquals("https://content.streamco.example/v.m3u8?x=1&access_token=tok",
                UrlFactory.appendAccessToken("https://content.streamco.example/v.m3u8?x=1"));
        // Only the prefix is checked; the app_version value is left open.
        assertTrue(UrlFactory.getAppInfoUrl(), UrlFactory.getAppInfoUrl().startsWith(
                "https://content.streamco.example/clients/paramount/app/info-smartphone.html?endpoint_skey=ek1&app_version="));
    }

    @Test
    public void proxyUrls() {
        SmvManager.useProxy = true;
        // Through the proxy the rest host becomes the proxy host with an /api prefix.
        assertEquals("https://" + PROXY + "/api/v2/client/device/init/paramount", UrlFactory.getDeviceInitUrl());
        assertEquals("https://" + PROXY + "/api/v2/client/access/Streamco.Client(1).Live(7).read?access_token=tok",
                UrlFactory.getLiveUrl("7"));
        assertTrue(UrlFactory.getFlatMenuUrl("home"),
                UrlFactory.getFlatMenuUrl("home").matches("https://proxy\\.streamco\\.example/api/v2/client/paramount/menu/home\\?_\\d+&display=header-flat"));
        // The portal query moves under the proxy's /apps/ path.
        assertEquals("https://" + PROXY + "/apps/?aid=setNotificationToken&type=android&notification_token=nt"
                + "&device_token=ik1&device_status=prod", UrlFactory.getNotificationTokenUrl("nt"));
        assertEquals("https://" + PROXY + "/api/v2/client/paramount/statistic/view", UrlFactory.getStatisticUrl(statType("view")));
        // EPG and receipt always use the direct host
        assertEquals("https://rest.streamco.example/v2/client/paramount/epg", UrlFactory.getEpgUrl());
        assertEquals("https://rest.streamco.example/v2/endpoint/receipt/ek1", UrlFactory.getReceiptUrl());
    }

    private static HashMap<String, String> statType(String type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type);
        return params;
    }
}
