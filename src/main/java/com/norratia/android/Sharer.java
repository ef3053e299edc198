/*
 * Carries the title and chosen networks for one upload in package-visible fields. ShareFragment
 * builds it from its toggles for Video.upload, and retry passes null instead.
 */
package com.norratia.android;

/** Where an upload is shared, and the player's message. */
public class Sharer {
    String message;
    boolean shareOnFacebook;
    boolean shareOnTwitter;
    boolean shareOnYoutube;
    boolean shareOnEmail;

    public Sharer(String message, boolean shareOnFacebook, boolean shareOnTwitter, boolean shareOnYoutube,
                  boolean shareOnEmail) {
        this.message = message;
        this.shareOnFacebook = shareOnFacebook;
        this.shareOnTwitter = shareOnTwitter;
        this.shareOnYoutube = shareOnYoutube;
        this.shareOnEmail = shareOnEmail;
    }
}
