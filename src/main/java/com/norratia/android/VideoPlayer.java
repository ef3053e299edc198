package com.norratia.android;

import android.media.MediaPlayer;

/**
 * The MediaPlayer a PlayerFragment drives. It tells the fragment when it is prepared, the video's
 * size and when the video ends.
 */
public class VideoPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {
    private final PlayerFragment fragment;
    private boolean prepared;

    public VideoPlayer(PlayerFragment fragment) {
        this.fragment = fragment;
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnVideoSizeChangedListener(this);
    }

    /** Only a prepared player that is playing can pause. */
    public boolean canPause() {
        return prepared && isPlaying();
    }

    @Override
    public void reset() {
        prepared = false;
        fragment.resetStartHandler();
        super.reset();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        fragment.createSurfaceView(getVideoWidth(), getVideoHeight());
        fragment.sendPreparedMsg();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (fragment.getVideoSurface() != null) {
            fragment.setVideoDims(width, height);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        fragment.handleVideoCompletion();
    }
}
