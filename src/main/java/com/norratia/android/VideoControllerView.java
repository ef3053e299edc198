/*
 * Lays playback controls over a PlayerFragment's video surface and drives that fragment's player.
 * setAnchor must run before show or any touch, since show, the buttons and the progress updates
 * all reach the player through the fragment. show adds the view to the fragment's surface
 * container once, and through one Handler it refreshes the seek bar and times every second while
 * showing and schedules hide after a timeout. hide removes the view and cancels both. The seek bar
 * runs from 0 to 1000, mapped onto the player's duration in milliseconds.
 */
package com.norratia.android;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The controls shown over a PlayerFragment's video: play and pause, previous and next when a
 * playlist sets them, the seek bar with the times, the title bar and the fullscreen toggle.
 */
public class VideoControllerView extends FrameLayout {
    /**
     * Milliseconds the controls stay after a show, a button press or the end of a seek.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    private PlayerFragment fragment;
    private final Handler handler = new Handler();
    private boolean showing;
    private boolean includeTitle = true;
    private boolean fullscreen;
    private final View titleBar;
    private final TextView titleText;
    private final TextView currentTime;
    private final TextView endTime;
    private final Button pauseButton;
    private final Button prevButton;
    private final Button nextButton;
    private final Button fullscreenButton;
    private final SeekBar progress;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Reposts itself only while showing, so hide, which clears showing and removes pending
     * callbacks, ends the loop.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (showing) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        // The layout is inflated into this view itself, so the findViewById calls below find its
        // children; ids are looked up by name at run time.
        LayoutInflater.from(context).inflate(Norratia.getResourceId("layout", "z_norratia_media_controller"), this, true);
        titleBar = findViewById(Norratia.getResourceId("id", "title_bar"));
        titleText = (TextView) findViewById(Norratia.getResourceId("id", "title_text"));
        currentTime = (TextView) findViewById(Norratia.getResourceId("id", "time_current"));
        endTime = (TextView) findViewById(Norratia.getResourceId("id", "time"));
        pauseButton = (Button) findViewById(Norratia.getResourceId("id", "pause"));
        prevButton = (Button) findViewById(Norratia.getResourceId("id", "prev"));
        nextButton = (Button) findViewById(Norratia.getResourceId("id", "next"));
        fullscreenButton = (Button) findViewById(Norratia.getResourceId("id", "fullscreen"));
        progress = (SeekBar) findViewById(Norratia.getResourceId("id", "mediacontroller_progress"));
        // A scale of 1000 gives per-mille progress whatever the video's length.
        progress.setMax(1000);
        // Hidden until setPrevNextListeners gives them a non-null listener.
        prevButton.setVisibility(GONE);
        nextButton.setVisibility(GONE);

        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback, then show refreshes the play or pause icon and restarts the
                // hide countdown.
                if (fragment.player.isPlaying()) {
                    fragment.player.pause();
                } else {
                    fragment.player.start();
                }
                show(DEFAULT_TIMEOUT);
            }
        });
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the local flag, tells the fragment, and swaps the icon to the opposite
                // action.
                fullscreen = !fullscreen;
                fragment.setFullScreen(fullscreen);
                fullscreenButton.setCompoundDrawablesWithIntrinsicBounds(Norratia.getResourceId("drawable",
                        fullscreen ? "norratia_player_unfullscreen_icon" : "norratia_player_fullscreen_icon"), 0, 0, 0);
            }
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only user drags seek; setProgress from updateProgress reports fromUser false, so
                // it does not feed back into a seek.
                if (fromUser) {
                    // Multiplied as a long because duration times 1000 passes the int range past
                    // about 36 minutes; a 3000000 ms video at value 250 seeks to 750000 ms.
                    fragment.player.seekTo((int) ((long) fragment.player.getDuration() * value / 1000));
                    updateProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels the pending hide so the controls stay while the thumb is held; letting
                // go restarts the countdown.
                handler.removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                show(DEFAULT_TIMEOUT);
            }
        });
    }

    /** The fragment whose player this controls and over whose video it shows. */
    void setAnchor(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /** Shows the controls; a timeout of 0 keeps them until hide. */
    public void show(int timeout) {
        // Adds the view only on the first show; a repeat show just refreshes the title bar, icon
        // and timers.
        if (!showing) {
            fragment.getVideoSurfaceContainer().addView(this,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            showing = true;
        }
        titleBar.setVisibility(includeTitle ? VISIBLE : GONE);
        boolean playing = fragment.player.isPlaying();
        pauseButton.setCompoundDrawablesWithIntrinsicBounds(Norratia.getResourceId("drawable",
                playing ? "norratia_player_pause_icon" : "norratia_player_play_icon"), 0, 0, 0);
        pauseButton.setText(playing ? "Pause" : "Play");
        // Removing before posting keeps a single progress loop however often show is called.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
        // Each show restarts the hide countdown from the full timeout.
        handler.removeCallbacks(hideRunnable);
        if (timeout != 0) {
            handler.postDelayed(hideRunnable, timeout);
        }
    }

    public void hide() {
        if (showing) {
            ((ViewGroup) getParent()).removeView(this);
            showing = false;
        }
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(progressRunnable);
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Drops both runnables and any other pending message on this handler, but unlike hide it
     * leaves the view attached.
     */
    public void removeHandlerMessages() {
        handler.removeCallbacksAndMessages(null);
    }

    public void setVideoTitle(String title) {
        titleText.setText(title);
    }

    public void setIncludeTitle(boolean include) {
        includeTitle = include;
        titleBar.setVisibility(include ? VISIBLE : GONE);
    }

    public void setPrevNextListeners(OnClickListener prev, OnClickListener next) {
        prevButton.setOnClickListener(prev);
        nextButton.setOnClickListener(next);
        prevButton.setVisibility(prev != null ? VISIBLE : GONE);
        nextButton.setVisibility(next != null ? VISIBLE : GONE);
    }

    public void disableToggleFullscreen() {
        fullscreenButton.setVisibility(GONE);
    }

    private void updateProgress() {
        int duration = fragment.player.getDuration();
        int position = fragment.player.getCurrentPosition();
        // A duration of 0 or less, as before the player knows it, leaves the bar where it is and
        // avoids dividing by zero; position 45000 of 180000 gives 250.
        if (duration > 0) {
            progress.setProgress((int) (1000L * position / duration));
        }
        currentTime.setText(time(position));
        endTime.setText(time(duration));
    }

    private static String time(int millis) {
        // Negative times show as 0:00; 125400 ms gives 125 seconds, shown as 2:05, and minutes are
        // not padded or wrapped into hours, so 3725 seconds shows as 62:05.
        int seconds = Math.max(millis, 0) / 1000;
        return seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }
}
