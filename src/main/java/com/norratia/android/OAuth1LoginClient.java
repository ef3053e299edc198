/*
 * Adapts the OAuth 2 web login to OAuth 1. The parent still spots the callback and finishes
 * sign-in, but the exchange pairs the request token given at construction with the callback's
 * oauth_verifier.
 */
package com.norratia.android;

import android.app.Activity;
import android.net.Uri;

import com.norratia.org.scribe.oauth.OAuthService;

import org.scribe.model.Token;

/**
 * The OAuth 1 login: the callback's verifier and the request token give the access token.
 */
public class OAuth1LoginClient extends OAuth2LoginClient {
    private final com.norratia.org.scribe.model.Token requestToken;

    public OAuth1LoginClient(String callback, OAuthService service, com.norratia.org.scribe.model.Token requestToken,
                             Activity activity) {
        super(callback, service, activity);
        this.requestToken = requestToken;
    }

    @Override
    protected Token exchange(Uri callbackUri) {
        String verifier = callbackUri.getQueryParameter("oauth_verifier");
        // A callback without a verifier yields null, which the parent hands to AuthCenter as a
        // failed login.
        return verifier == null ? null : service.getAccessToken(requestToken, verifier);
    }
}
