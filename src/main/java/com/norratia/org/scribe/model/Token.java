package com.norratia.org.scribe.model;

/**
 * An OAuth token and its secret, as the SDK hands it between its screens.
 */
public class Token extends org.scribe.model.Token {
    public Token(String token, String secret) {
        super(token, secret);
    }
}
