/*
 * Builds the share screen around Norratia's last video. Without a video it disables the controls
 * and shows a notice. Otherwise it shows the thumbnail, opens a replay when the thumbnail is
 * tapped, toggles networks and uploads on Share. Toggles keep the chosen flags and the colored or
 * gray icons in step. The fragment sets itself as the video's listener, and results are posted to
 * the main thread.
 */
package com.norratia.android;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The share tab: the last recorded video, its title, the networks to share it on, and its upload.
 */
public class ShareFragment extends android.support.v4.app.Fragment implements Video.Listener {
    /**
     * CHOICES and DRAWABLES are parallel arrays. Index i gives one network's view ids (name and
     * name_image) and its icon, and chosen, images and toggle's checks for 0 to 2 use the same
     * indexes.
     */
    private static final String[] CHOICES = {"facebook", "youtube", "twitter", "email"};
    private static final String[] DRAWABLES = {"norratia_facebook", "norratia_youtube", "norratia_twitter", "norratia_mail"};

    private final boolean[] chosen = new boolean[CHOICES.length];
    private final ImageView[] images = new ImageView[CHOICES.length];
    /**
     * Result updates go through this main-looper handler so the listener callbacks can run on any
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Video video;
    private EditText titleField;
    private View shareButton;
    private TextView progressText;
    private ProgressBar progressBar;
    private View retryButton;

    private View find(View root, String id) {
        return root.findViewById(Norratia.getResourceId("id", id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_share"), container, false);
        titleField = (EditText) find(view, "description");
        shareButton = find(view, "share");
        progressText = (TextView) find(view, "progressText");
        progressBar = (ProgressBar) find(view, "progressBar");
        retryButton = find(view, "retry");
        ImageButton thumbnail = (ImageButton) find(view, "thumbnailButton");
        video = Norratia.getLastVideo();
        // With no video the early return leaves every click listener unset, so the screen stays
        // read-only.
        if (video == null) {
            thumbnail.setEnabled(false);
            shareButton.setEnabled(false);
            progressText.setText(Norratia.getLocalizedString("norratiaNoCompleteVideoAvailable"));
            return view;
        }
        thumbnail.setImageBitmap(BitmapFactory.decodeFile(video.getThumbnailFile().getPath()));
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReplayActivity.class);
                intent.putExtra("title", titleField.getText().toString());
                intent.putExtra("video_url", video.getVideoFile().getPath());
                intent.putExtra("video_id", video.localId);
                startActivity(intent);
            }
        });
        for (int i = 0; i < CHOICES.length; i++) {
            images[i] = (ImageView) find(view, CHOICES[i] + "_image");
            // Copied to a final local because the anonymous listener cannot capture the changing
            // loop variable.
            final int choice = i;
            find(view, CHOICES[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(choice);
                }
            });
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offline check comes before any state change, so a refused tap leaves the
                // video's title and listener untouched.
                if (!Connectivity.isConnected(getActivity())) {
                    new NoConnectionDialog().show(getActivity().getFragmentManager(), null);
                    return;
                }
                String title = titleField.getText().toString();
                video.title = title;
                video.listener = ShareFragment.this;
                showProgress();
                // Sharer expects Facebook, Twitter, YouTube, email, while chosen is ordered
                // facebook, youtube, twitter, email, hence indexes 0, 2, 1, 3.
                video.upload(new Sharer(title, chosen[0], chosen[2], chosen[1], chosen[3]));
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // Retry passes null instead of a Sharer and reads neither the title nor the
                // toggles again.
                video.upload(null);
            }
        });
        return view;
    }

    /** A network that is not linked starts its sign-in instead of being chosen. */
    private void toggle(int choice) {
        AuthCenter authCenter = Norratia.getAuthCenter();
        // Only turning a choice on is intercepted. An unlinked Facebook (0), YouTube (1) or
        // Twitter (2) starts that network's login and stays unchosen, while email (3), and turning
        // any choice off, just flip the flag.
        if (!chosen[choice] && choice == 0 && !authCenter.isSignedIn("Facebook")) {
            authCenter.facebookLogin();
        } else if (!chosen[choice] && choice == 1 && !authCenter.isSignedIn("YouTube")) {
            authCenter.youtubeLogin();
        } else if (!chosen[choice] && choice == 2 && !authCenter.isSignedIn("Twitter")) {
            authCenter.twitterLogin();
        } else {
            chosen[choice] = !chosen[choice];
            // Appends _gray when unchosen; for example, index 1 turned off shows
            // norratia_youtube_gray.
            images[choice].setImageResource(Norratia.getResourceId("drawable",
                    DRAWABLES[choice] + (chosen[choice] ? "" : "_gray")));
        }
    }

    private void showProgress() {
        // showResult never re-enables Share, so after one attempt only the retry button can upload
        // again.
        shareButton.setEnabled(false);
        retryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        progressText.setText(Norratia.getLocalizedString("norratiaUploading"));
    }

    private void showResult(final boolean finished) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                progressText.setText(Norratia.getLocalizedString(finished ? "norratiaUploadFinished" : "norratiaUploadFailed"));
                retryButton.setVisibility(finished ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onVideoIdReceived(Video video) {
    }

    @Override
    public void onUploadFinished(Video video) {
        showResult(true);
    }

    @Override
    public void onUploadFailed(Video video) {
        showResult(false);
    }
}
