/*
 * Holds the SDK's process-wide state in static fields. start stores the application context, keys,
 * orientation, Uploader and AuthCenter and rebuilds the listener list, so it must run before any
 * resource, preference or recording call, since all of those read context. A recording runs
 * startRecording, then writeFrame once per game frame with optional pauseRecording and
 * resumeRecording, then stopRecording, which publishes the Video as lastVideo for the share tab.
 * The notify methods pass each SDK event to every listener, including a Unity bridge that is added
 * when the Unity player class can be loaded.
 */
package com.norratia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The SDK's entry point. The game starts it once with its context and keys, records through it,
 * and hears its events through NorratiaListener.
 */
public class Norratia {
    /**
     * This is the application context rather than the caller's own, so the static reference ties
     * the SDK to no single activity. It stays null until start runs.
     */
    private static Context context;
    private static String developerKey;
    private static Uploader uploader;
    private static AuthCenter authCenter;
    /**
     * Starts as unspecified; start replaces it with landscape or portrait, read from the
     * configuration at that moment.
     */
    private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Copy-on-write lets the notify loops iterate over a snapshot while start clears or adds
     * listeners.
     */
    private static final List<NorratiaListener> listeners = new CopyOnWriteArrayList<NorratiaListener>();

    /**
     * A non-null writer means a recording is in progress; audioInput and recording belong to that
     * same recording.
     */
    private static VideoWriter writer;
    private static AudioEncoderInput audioInput;
    private static Video recording;
    private static Video lastVideo;
    /**
     * Reset by each startRecording, so only the first frame the writer accepts becomes that
     * recording's thumbnail.
     */
    private static boolean thumbnailWritten;

    /**
     * networkKeys are the game's app key and secret for Facebook, Twitter and YouTube, in that
     * order.
     */
    public static void start(Context gameContext, String key, String secret, String... networkKeys) {
        context = gameContext.getApplicationContext();
        developerKey = key;
        // Every orientation other than landscape, including undefined, maps to portrait.
        orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        uploader = new Uploader(key, secret);
        authCenter = new AuthCenter(networkKeys);
        // Clearing first means a second call to start replaces the Unity bridge instead of adding
        // another one.
        listeners.clear();
        try {
            // Unity is reached by reflection, so the SDK needs no compile-time Unity classes. Any
            // exception, not only a missing class, skips the bridge.
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method send = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            listeners.add(new UnityListener(unityPlayer, send));
        } catch (Exception e) {
            NorratiaLog.info("Unity is not present; no Unity messages will be sent.");
        }
    }

    /** Starts recording the game's frames, and audio when the game gives a source. */
    public static boolean startRecording(int width, int height, AudioSource audioSource) {
        // Starting while a recording is active finishes that one first, which also makes it
        // lastVideo.
        if (writer != null) {
            stopRecording();
        }
        Resolution resolution = new Resolution(width, height);
        // The Video is told whether an audio source was given.
        recording = new Video(context, audioSource != null);
        thumbnailWritten = false;
        writer = new VideoWriter();
        writer.setVideo(recording);
        audioInput = new AudioEncoderInput();
        writer.initialize(new FrameEncoder(), resolution, audioInput, audioSource);
        // If initialize leaves the video codec null, the writer is dropped, so writeFrame, pause
        // and stop treat recording as off. recording itself is left assigned.
        if (writer.videoCodec == null) {
            writer = null;
            return false;
        }
        writer.startRecording();
        return true;
    }

    /** Hands one frame of the game to the recording, then the audio that is waiting. */
    public static boolean writeFrame(CapturedFrame frame) {
        // Frames that arrive before startRecording, after stopRecording or after a failed start
        // are dropped, and the method returns false.
        if (writer == null) {
            return false;
        }
        boolean written = writer.writeFrame(frame, System.nanoTime());
        // Frames the writer rejects never become the thumbnail. The first accepted frame's data
        // does.
        if (written && !thumbnailWritten) {
            recording.writeThumbnail(frame.getData());
            thumbnailWritten = true;
        }
        // Waiting audio is fed on every call that has a writer, even when this frame was not
        // written, using the audio input's sample count.
        writer.feedAudio(audioInput.samplesWritten);
        return written;
    }

    /**
     * Both pause and resume do nothing when no recording is active.
     */
    public static void pauseRecording() {
        if (writer != null) writer.pause();
    }

    public static void resumeRecording() {
        if (writer != null) writer.resume();
    }

    /** Ends the recording; its Video becomes the one the share tab offers. */
    public static Video stopRecording() {
        // With nothing recording this returns null and leaves lastVideo unchanged.
        if (writer == null) {
            return null;
        }
        // Capture and then the codecs are stopped before the output is prepared. The writer is
        // cleared afterwards, so later frames are refused.
        writer.stopRecording(false);
        writer.stopCodecs();
        writer.prepareOutput();
        writer = null;
        lastVideo = recording;
        return lastVideo;
    }

    public static Video getLastVideo() {
        return lastVideo;
    }

    static Uploader getUploader() {
        return uploader;
    }

    static String getDeveloperKey() {
        return developerKey;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Resources are looked up by name in the game's own package, so the SDK's layouts, strings,
     * colors and drawables must ship there. getIdentifier returns 0 when no name matches.
     */
    public static int getResourceId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * An unknown name gives id 0, for which getString throws Resources.NotFoundException.
     */
    public static String getLocalizedString(String name) {
        return context.getString(getResourceId("string", name));
    }

    public static int getColor(String name) {
        return context.getResources().getColor(getResourceId("color", name));
    }

    /**
     * Every caller shares one private preferences file named NorratiaPrefs.
     */
    public static SharedPreferences getPreferences() {
        return context.getSharedPreferences("NorratiaPrefs", Context.MODE_PRIVATE);
    }

    public static int getOrientation() {
        return orientation;
    }

    /**
     * These are fixed constants rather than settings: a bit rate of 2,000,000 and 30 frames per
     * second.
     */
    public static int getVideoBitRate() {
        return 2000000;
    }

    public static int getVideoFrameRate() {
        return 30;
    }

    public static int getVideoFrameInterval() {
        return 1;
    }

    public static AuthCenter getAuthCenter() {
        return authCenter;
    }

    /**
     * Forwards straight to the shared analytics instance and uses no state of this class.
     */
    public static void track(String event, JSONObject properties, NorratiaAnalytics.KC_ANALYTICS_TYPE type) {
        NorratiaAnalytics.sharedInstance().track(event, properties, type);
    }

    static void notifyVideoFinishedUploading(String videoId, boolean success) {
        for (NorratiaListener l : listeners) l.NorratiaVideoFinishedUploading(videoId, success);
    }

    /** Reaches the general callback and the network's own one. */
    static void notifyVideoSharedTo(String videoId, String network, boolean success) {
        // Each listener gets the general callback first, then at most one network-specific one.
        // Names match exactly, so only "Facebook", "Twitter" and "Youtube" spelled that way reach
        // a specific callback.
        for (NorratiaListener l : listeners) {
            l.NorratiaVideoSharedTo(videoId, network, success);
            if ("Facebook".equals(network)) l.NorratiaVideoSharedToFacebook(videoId, success);
            else if ("Twitter".equals(network)) l.NorratiaVideoSharedToTwitter(videoId, success);
            else if ("Youtube".equals(network)) l.NorratiaVideoSharedToYoutube(videoId, success);
        }
    }

    static void notifyVideoUploadProgressed(String videoId, float progress) {
        for (NorratiaListener l : listeners) l.NorratiaVideoUploadProgressed(videoId, progress);
    }

    static void notifyVideoWillBeginUploading(String videoId, String videoUrl) {
        for (NorratiaListener l : listeners) l.NorratiaVideoWillBeginUploading(videoId, videoUrl);
    }

    /**
     * Sent to every listener so the game can react when the SDK's screen opens or closes.
     */
    static void notifyViewDidAppear() {
        for (NorratiaListener l : listeners) l.NorratiaViewDidAppear();
    }

    static void notifyViewDidDisappear() {
        for (NorratiaListener l : listeners) l.NorratiaViewDidDisappear();
    }

    /** The SDK's log. */
    public static class NorratiaLog {
        /**
         * Every SDK message is logged under the tag Norratia, so one logcat filter shows them all.
         */
        private static final String TAG = "Norratia";

        public static void debug(String message) { Log.d(TAG, message); }
        public static void info(String message) { Log.i(TAG, message); }
        public static void warn(String message) { Log.w(TAG, message); }
        public static void error(String message) { Log.e(TAG, message); }
    }
}
