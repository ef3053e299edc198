/*
 * Runs OAuth sign-ins for three networks, numbered 0 Facebook, 1 Twitter and 2 YouTube in every
 * parallel array here and in keys. A login method builds a scribe service and starts WebActivity
 * with the authorization URL; the extras carry the API class, key, secret, scope, callback and
 * request token. completeLogin then reads the account name with the access token, commits the
 * token and name to the SDK's preferences and notifies the listeners. signOut removes both
 * entries; isSignedIn checks only the token.
 */
package com.norratia.android;

import android.content.Intent;
import android.content.SharedPreferences;

import com.norratia.org.scribe.builder.ServiceBuilder;
import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.scribe.builder.api.Api;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.builder.api.FacebookApi;
import org.scribe.builder.api.TwitterApi;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import org.scribe.utils.OAuthEncoder;

/**
 * Signs the player in and out of Facebook, Twitter and YouTube. A sign-in runs in WebActivity; its
 * token and account name are kept in the SDK's preferences, and the listeners hear every change.
 */
public class AuthCenter {
    static final String CALLBACK = "https://www.uploadservice.example/api/auth/callback/";

    /**
     * Parallel arrays indexed by the number that index() returns; a new network needs an entry in
     * all five.
     */
    private static final String[] NETWORKS = {"Facebook", "Twitter", "YouTube"};
    private static final String[] TOKEN_KEYS = {"facebook_token", "twitter_token", "youtube_token"};
    private static final String[] USERNAME_KEYS = {"FacebookUsername", "TwitterUsername", "YouTubeUsername"};
    private static final String[] ACCOUNT_URLS = {"https://graph.facebook.com/me",
            "https://api.twitter.com/1.1/account/verify_credentials.json", "https://www.googleapis.com/oauth2/v1/userinfo"};
    private static final String[] NAME_FIELDS = {"name", "screen_name", "name"};

    /** App key and secret of Facebook, Twitter and YouTube, in that order. */
    private final String[] keys;
    private final List<AuthListener> listeners = new CopyOnWriteArrayList<AuthListener>();

    AuthCenter(String[] keys) {
        this.keys = keys;
    }

    /** Google's OAuth 2 sign-in, which scribe does not have. */
    public static class YoutubeApi extends DefaultApi20 {
        @Override
        public String getAccessTokenEndpoint() {
            return "https://accounts.google.com/o/oauth2/token";
        }

        @Override
        public String getAuthorizationUrl(OAuthConfig config) {
            // Asks for an authorization code, URL-encoding the callback and scope; the client id
            // is inserted as it is.
            return "https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=" + config.getApiKey()
                    + "&redirect_uri=" + OAuthEncoder.encode(config.getCallback())
                    + "&scope=" + OAuthEncoder.encode(config.getScope());
        }

        @Override
        public Verb getAccessTokenVerb() {
            return Verb.POST;
        }

        @Override
        public AccessTokenExtractor getAccessTokenExtractor() {
            // Google's token endpoint answers in JSON, so the access token is taken from that JSON
            // body.
            return new JsonTokenExtractor();
        }
    }

    /**
     * Exact, case-sensitive match; a name such as "youtube" throws IllegalArgumentException.
     */
    private static int index(String network) {
        for (int i = 0; i < NETWORKS.length; i++) {
            if (NETWORKS[i].equals(network)) return i;
        }
        throw new IllegalArgumentException("Unknown network " + network);
    }

    private OAuthService service(int network, Class<? extends Api> api, String scope) {
        // Key and secret sit in pairs, so Twitter (1) uses keys[2] and keys[3].
        ServiceBuilder builder = new ServiceBuilder().provider(api).apiKey(keys[2 * network])
                .apiSecret(keys[2 * network + 1]).callback(CALLBACK);
        // Twitter passes a null scope, so no scope is set on its service.
        return scope == null ? builder.build() : builder.scope(scope).build();
    }

    private void startLogin(int network, Class<? extends Api> api, String scope, Token requestToken) {
        Intent intent = new Intent(Norratia.getContext(), WebActivity.class);
        // The SDK's context is used instead of an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("loginUrl", service(network, api, scope).getAuthorizationUrl(requestToken));
        // "1" marks the OAuth 1 flow that carries a request token (Twitter); the other networks
        // pass null and get "2".
        intent.putExtra("oauth", requestToken == null ? "2" : "1");
        intent.putExtra("class", api);
        intent.putExtra("apiKey", keys[2 * network]);
        intent.putExtra("apiSecret", keys[2 * network + 1]);
        intent.putExtra("scope", scope);
        intent.putExtra("callback", CALLBACK);
        intent.putExtra("token", requestToken);
        Norratia.getContext().startActivity(intent);
    }

    public void facebookLogin() {
        startLogin(0, FacebookApi.class, "publish_actions", null);
    }

    /** Asks Twitter for a request token first, off the main thread. */
    public void twitterLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getRequestToken makes a network call; a RuntimeException reports the failure
                    // to the listeners from this background thread.
                    startLogin(1, TwitterApi.class, null, service(1, TwitterApi.class, null).getRequestToken());
                } catch (RuntimeException e) {
                    Norratia.NorratiaLog.error("Twitter request token failed: " + e);
                    loginFailed("Twitter");
                }
            }
        }).start();
    }

    public void youtubeLogin() {
        startLogin(2, YoutubeApi.class, "https://www.googleapis.com/auth/youtube.upload", null);
    }

    /** Fetches the account's name with the new token, stores both and tells the listeners. */
    void completeLogin(OAuthService service, org.scribe.model.Token accessToken) {
        // The network comes from the service's name and is resolved before the try, so an unknown
        // name throws to the caller rather than reaching notifyFailure.
        int network = index(service.getNetworkName());
        try {
            OAuthRequest request = new OAuthRequest(Verb.GET, ACCOUNT_URLS[network]);
            service.signRequest(accessToken, request);
            // The account request is signed with the new token. The name field differs by network:
            // "name" for Facebook, "screen_name" for Twitter and "name" for Google.
            String name = new JSONObject(request.send().getBody()).getString(NAME_FIELDS[network]);
            // commit writes before it returns, so the listeners notified next can read the new
            // name.
            Norratia.getPreferences().edit().putString(TOKEN_KEYS[network], accessToken.getToken())
                    .putString(USERNAME_KEYS[network], name).commit();
            notifyListeners(network, true);
        } catch (Exception e) {
            Norratia.NorratiaLog.error(NETWORKS[network] + " sign-in failed: " + e);
            // Any failure, such as a network error or a missing name field, stores nothing and
            // calls notifyFailure.
            service.notifyFailure();
        }
    }

    public void loginFailed(String network) {
        notifyListeners(index(network), false);
    }

    public void signOut(String network) {
        int i = index(network);
        Norratia.getPreferences().edit().remove(TOKEN_KEYS[i]).remove(USERNAME_KEYS[i]).commit();
        notifyListeners(i, false);
    }

    /** The stored YouTube token, or null when YouTube is not linked. */
    public String getYoutubeAuth(boolean refresh) {
        return Norratia.getPreferences().getString("youtube_token", null);
    }

    public boolean isSignedIn(String network) {
        return Norratia.getPreferences().contains(TOKEN_KEYS[index(network)]);
    }

    public void addListener(AuthListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AuthListener listener) {
        listeners.remove(listener);
    }

    /**
     * For each listener, calls the network's AuthChanged method and, on connect, its
     * UsernameUpdated method as well; any index other than 0 or 1 goes to YouTube. The
     * CopyOnWriteArrayList is iterated over a snapshot, so listeners may be added or removed
     * during the loop or from the Twitter thread.
     */
    private void notifyListeners(int network, boolean connected) {
        for (AuthListener l : listeners) {
            if (network == 0) {
                l.facebookAuthChanged(connected);
                if (connected) l.facebookUsernameUpdated();
            } else if (network == 1) {
                l.twitterAuthChanged(connected);
                if (connected) l.twitterUsernameUpdated();
            } else {
                l.youtubeAuthChanged(connected);
                if (connected) l.youtubeUsernameUpdated();
            }
        }
    }
}
