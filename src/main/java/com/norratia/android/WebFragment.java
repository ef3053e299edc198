/*
 * Provides a web fragment with JavaScript enabled that can load a URL passed in its arguments. It
 * shows a spinner until the page finishes, or a no-connection dialog when offline. Its client
 * blocks navigation inside the view and removes the spinner on page finish. WatchFragment extends
 * it and replaces the client.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("ValidFragment")
public class WebFragment extends android.support.v4.app.Fragment {
    ClickCorrectWebView webView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view id are looked up by name at runtime through Norratia.getResourceId.
        View view = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_web"), container, false);
        webView = (ClickCorrectWebView) view.findViewById(Norratia.getResourceId("id", "webView"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new ProgressWebViewClient());
        webView.setBackgroundColor(Norratia.getColor("norratiaCreateProfileBackground"));

        Bundle arguments = getArguments();
        // Without a "url" argument nothing is loaded here, and subclasses load their own content.
        if (arguments != null && arguments.containsKey("url")) {
            if (!Connectivity.isConnected(getActivity())) {
                new NoConnectionDialog().show(getActivity().getFragmentManager(), null);
            } else {
                // The spinner is placed inside the web view itself, and onPageFinished removes it
                // from there.
                WaitingProgressBarMarshal.insertInto(webView);
                webView.loadUrl(arguments.getString("url"));
            }
        }

        return view;
    }

    static class ProgressWebViewClient extends WebViewClient {
        // Keeps navigation inside the web view from leaving the current page.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page finish and does nothing when no spinner is present.
            WaitingProgressBarMarshal.removeFrom(view);
        }
    }
}
