/*
 * Checks the INFOS screen of MainActivity. setUp starts TestBackend and waits for the home
 * VideoListFragment. openInfos picks INFOS and returns the WebView once InfoWebFragment holds the
 * container. The tests read what the WebView loaded through its Robolectric shadow and call its
 * WebViewClient callbacks by hand, so load errors and the reload link run without a browser
 * engine.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalravan.paramount.fragment.InfoWebFragment;
import com.dalravan.paramount.fragment.VideoListFragment;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.smv_lib.UrlFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** INFOS loads the app-info page; offline or on a load error the blank page and a dialog whose OK opens VIDEOS. */
@RunWith(RobolectricTestRunner.class)
public class InfoWebTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> container() instanceof VideoListFragment);
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    /**
     * Returns whichever fragment currently holds the main container. Tests poll it to know when a
     * menu choice has taken effect.
     */
    private Object container() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    private WebView openInfos() throws Exception {
        activity.displayView(MenuAdapter.MenuSection.INFOS);
        TestBackend.waitFor(() -> container() instanceof InfoWebFragment);
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void infosLoadsAppInfoPage() throws Exception {
        String url = shadowOf(openInfos()).getLastLoadedUrl();
        assertEquals(UrlFactory.getAppInfoUrl(), url);
        Uri uri = Uri.parse(url);
        assertEquals("/clients/paramount/app/info-smartphone.html", uri.getPath());
        // The page URL must carry the stored endpoint_key preference as its endpoint_skey query
        // parameter.
        assertEquals(activity.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE).getString("endpoint_key", ""),
                uri.getQueryParameter("endpoint_skey"));
        // Fetches the page itself and checks that it offers a reload: link, the scheme the
        // WebViewClient intercepts in the next test.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"reload:\""));
        }
    }

    /** A load error and no network both give the blank page and the dialog; "reload:" loads the info URL again; OK opens VIDEOS. */
    @Test
    public void infoErrorPathsAndReload() throws Exception {
        WebView webView = openInfos();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError hostLookup = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // a failed image leaves the page and shows no dialog
        client.onReceivedError(webView, request("https://api.images.example/v2/thumbnail/x", false), hostLookup);
        assertEquals(UrlFactory.getAppInfoUrl(), shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The same error on the main frame replaces the page with about:blank and opens the
        // dialog. The earlier error on a sub-resource changed nothing.
        client.onReceivedError(webView, request(UrlFactory.getAppInfoUrl(), true), hostLookup);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertTrue(client.shouldOverrideUrlLoading(webView, "reload:"));   // the WebView itself doesn't load "reload:"
        assertEquals(UrlFactory.getAppInfoUrl(), shadowOf(webView).getLastLoadedUrl());

        // With no active network, going to VIDEOS and back builds a fresh InfoWebFragment. That
        // fragment takes the offline path instead of loading the info URL.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.displayView(MenuAdapter.MenuSection.VIDEOS);
        TestBackend.waitFor(() -> container() instanceof VideoListFragment);
        webView = openInfos();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vérifiez votre connexion internet et réessayez", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(container() instanceof VideoListFragment);
    }

    /**
     * The proxy answers getUrl with the parsed URL and every boolean method, such as
     * isForMainFrame, with mainFrame. Other methods get null, so a method with another primitive
     * return type would throw if called.
     */
    private WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getReturnType() == boolean.class ? mainFrame : null);
    }
}
