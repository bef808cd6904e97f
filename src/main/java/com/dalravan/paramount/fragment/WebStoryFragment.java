/*
 * Shows a story page in a WebView with JavaScript and DOM storage enabled, loading the bundled
 * asset webview.html, and logs the screen view. First it copies the raw story_html resource into
 * memory one byte at a time. If that read fails, no view is returned.
 */
package com.dalravan.paramount.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.dalravan.paramount.R;
import com.dalravan.smv_lib.analytics.SmvAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebStoryFragment
        extends Fragment {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v = layoutInflater.inflate(R.layout.fragment_story, viewGroup, false);
        WebView webView = v.findViewById(R.id.webView);
        int i = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = v.getResources().openRawResource(R.raw.story_html);

        try {
            i = in.read();
            while (i != -1) {
                out.write(i);
                i = in.read();
            }
            in.close();
        } catch (IOException e) {
            return null;
        }

        // Both settings are applied before loadUrl, so the page's scripts and storage are
        // available from its first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.loadUrl("file:///android_asset/webview.html");
        SmvAnalytics.Companion.getInstance().logScreenName("paramount_story");
        return v;
    }

}
