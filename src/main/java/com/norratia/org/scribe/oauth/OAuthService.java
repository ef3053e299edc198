package com.norratia.org.scribe.oauth;

import com.norratia.android.Norratia;
import com.norratia.org.scribe.model.Token;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Verifier;

/**
 * A scribe service for one network, which also tells the SDK when that network's sign-in fails.
 */
public class OAuthService {
    private final org.scribe.oauth.OAuthService service;
    private final String networkName;

    public OAuthService(org.scribe.oauth.OAuthService service, String networkName) {
        this.service = service;
        this.networkName = networkName;
    }

    public Token getRequestToken() {
        org.scribe.model.Token token = service.getRequestToken();
        return new Token(token.getToken(), token.getSecret());
    }

    public String getAuthorizationUrl(Token requestToken) {
        return service.getAuthorizationUrl(requestToken);
    }

    /** Trades the OAuth 1 verifier or the OAuth 2 code for the access token. */
    public org.scribe.model.Token getAccessToken(Token requestToken, String verifier) {
        return service.getAccessToken(requestToken, new Verifier(verifier));
    }

    public void signRequest(org.scribe.model.Token accessToken, OAuthRequest request) {
        service.signRequest(accessToken, request);
    }

    public String getNetworkName() {
        return networkName;
    }

    public void notifyFailure() {
        Norratia.getAuthCenter().loginFailed(networkName);
    }
}
