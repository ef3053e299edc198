/*
 * Wraps scribe's ServiceBuilder, forwarding each setting and returning itself for chaining.
 * provider also records a network name from the Api class, which build passes into the SDK's
 * OAuthService so that service can report which network's sign-in failed. provider must run before
 * build, or the name is null.
 */
package com.norratia.org.scribe.builder;

import com.norratia.org.scribe.oauth.OAuthService;

import org.scribe.builder.api.Api;
import org.scribe.builder.api.FacebookApi;
import org.scribe.builder.api.TwitterApi;

/**
 * Builds the SDK's OAuthService on scribe's builder; the Api class names the network.
 */
public class ServiceBuilder {
    private final org.scribe.builder.ServiceBuilder builder = new org.scribe.builder.ServiceBuilder();
    private String networkName;

    public ServiceBuilder provider(Class<? extends Api> apiClass) {
        builder.provider(apiClass);
        // Matches the exact class: FacebookApi and TwitterApi get their names, and any other
        // class, subclasses of those two included, is named YouTube.
        networkName = apiClass == FacebookApi.class ? "Facebook" : apiClass == TwitterApi.class ? "Twitter" : "YouTube";
        return this;
    }

    public ServiceBuilder apiKey(String apiKey) {
        builder.apiKey(apiKey);
        return this;
    }

    public ServiceBuilder apiSecret(String apiSecret) {
        builder.apiSecret(apiSecret);
        return this;
    }

    public ServiceBuilder scope(String scope) {
        builder.scope(scope);
        return this;
    }

    public ServiceBuilder callback(String callback) {
        builder.callback(callback);
        return this;
    }

    public OAuthService build() {
        return new OAuthService(builder.build(), networkName);
    }
}
