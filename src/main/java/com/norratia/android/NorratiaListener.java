/*
 * Declares the nine callbacks that Norratia's notify methods pass to every listener: upload start,
 * progress and finish, share results, and the SDK view appearing or disappearing. An implementer
 * must provide all of them.
 */
package com.norratia.android;

/**
 * The events the SDK reports to the game. Norratia calls every registered listener.
 */
public interface NorratiaListener {
    void NorratiaVideoFinishedUploading(String videoID, boolean success);
    /**
     * Called for every share result. A network-specific method below follows it only when the name
     * matches.
     */
    void NorratiaVideoSharedTo(String videoID, String shareDestinationString, boolean success);
    void NorratiaVideoSharedToFacebook(String videoID, boolean success);
    void NorratiaVideoSharedToTwitter(String videoID, boolean success);
    void NorratiaVideoSharedToYoutube(String videoID, boolean success);
    void NorratiaVideoUploadProgressed(String videoId, float progress);
    void NorratiaVideoWillBeginUploading(String videoId, String videoURL);
    void NorratiaViewDidAppear();
    void NorratiaViewDidDisappear();
}
