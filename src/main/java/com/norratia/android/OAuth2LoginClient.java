package com.norratia.android;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.org.scribe.oauth.OAuthService;

import org.scribe.model.Token;

/**
 * Watches the login page for the callback address, then trades its code for the access token and
 * finishes the sign-in through the AuthCenter. A callback without a code is a failure.
 */
public class OAuth2LoginClient extends WebViewClient {
    private final String callback;
    protected final OAuthService service;
    private final Activity activity;

    public OAuth2LoginClient(String callback, OAuthService service, Activity activity) {
        this.callback = callback;
        this.service = service;
        this.activity = activity;
    }

    /** The access token for the callback's parameters, or null when the user refused. */
    protected Token exchange(Uri callbackUri) {
        String code = callbackUri.getQueryParameter("code");
        return code == null ? null : service.getAccessToken(null, code);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith(callback)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Token token = null;
                try {
                    token = exchange(uri);
                } catch (RuntimeException e) {
                    Norratia.NorratiaLog.error(service.getNetworkName() + " token request failed: " + e);
                }
                Norratia.getAuthCenter().completeLogin(service, token);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }).start();
        return true;
    }
}
