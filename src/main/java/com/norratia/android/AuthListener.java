package com.norratia.android;

/**
 * Hears the social networks' sign-in state from the AuthCenter.
 */
public interface AuthListener {
    void facebookAuthChanged(boolean connected);
    void facebookUsernameUpdated();
    void twitterAuthChanged(boolean connected);
    void twitterUsernameUpdated();
    void youtubeAuthChanged(boolean connected);
    void youtubeUsernameUpdated();
}
