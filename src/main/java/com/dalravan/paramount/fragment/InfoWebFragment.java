/*
 * Shows the app information page from UrlFactory.getAppInfoUrl in a WebView with JavaScript on and
 * cached content preferred. The page is loaded only when NetworkUtils reports a connection.
 * Otherwise, or after a main-frame error, or after any error while offline, showError blanks the
 * view and opens a dialog whose OK button sends MainActivity to the videos section. The
 * WebViewClient also turns navigation to "reload:" into a fresh load of the info URL.
 */
package com.dalravan.paramount.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.dalravan.paramount.MainActivity;
import com.dalravan.paramount.R;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.paramount.utils.NetworkUtils;
import com.dalravan.smv_lib.UrlFactory;
import com.dalravan.smv_lib.analytics.SmvAnalytics;

public class InfoWebFragment extends Fragment {

    /**
     * Set in onCreateView and read later by the WebViewClient callbacks and the dialog button, so
     * those need the fragment's view to have been created.
     */
    private MainActivity activity;

    @Override
    public void onResume() {
        super.onResume();
        SmvAnalytics.Companion.getInstance().logScreenName("infos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_info, container, false);
        activity = (MainActivity) getActivity();
        final WebView webView = view.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A cached copy is used even when it is stale, and the network is used only when nothing
        // is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed image or script leaves the page usable, unless the connection is gone.
                if (request.isForMainFrame() || !NetworkUtils.isConnected(activity.getApplicationContext())) {
                    showError(view);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page can ask for a fresh load of the info URL by navigating to "reload:",
                // which the WebView itself must not try to load.
                if (url.equals("reload:")) {
                    webView.loadUrl(UrlFactory.getAppInfoUrl());
                    return true;
                }
                // For every other URL the default WebViewClient behaviour applies, which lets the
                // WebView load it itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // With no connection nothing is requested and the error dialog opens right away.
        if (NetworkUtils.isConnected(activity)){
            webView.loadUrl(UrlFactory.getAppInfoUrl());
        } else {
            showError(webView);
        }
        webView.setVerticalScrollBarEnabled(false);
        return view;
    }

    private void showError(WebView webView) {
        // Stopping and loading about:blank removes the failed page, so no browser error page is
        // shown behind the dialog.
        webView.stopLoading();
        webView.loadUrl("about:blank");
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Erreur");
        alertDialog.setMessage("Vérifiez votre connexion internet et réessayez");
        // Built only to carry the VIDEOS section to the button's click handler.
        MenuAdapter.MenuItem menuItem = new MenuAdapter.MenuItem("VIDEOS", MenuAdapter.MenuSection.VIDEOS, 0);
        // The positive button, the same one whose text is coloured below.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialogInterface, i) -> activity.displayView(menuItem.section));
        alertDialog.show();
        // AlertDialog creates its buttons when it is shown, so getButton only returns the button
        // after show() and the colour has to be set afterwards.
        int color = getResources().getColor(R.color.green);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
    }
}
