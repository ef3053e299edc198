/*
 * Adapts PlayerFragment to a single video outside any playlist and leaves the hosting
 * ReplayActivity when playback completes.
 */
package com.norratia.android;

import android.view.View;

import org.json.JSONException;

public class ReplayFragment extends PlayerFragment {
    
    @Override
    protected boolean initPlayerAndIntermediateBottom() {
        // An index of -1 and a count of 0 record that there is no playlist position.
        currVideoIndex = -1;
        numVideosInPlaylist = 0;
        
        try {
            currVideoTitle = jsonData.getString("title");
            currVideoUrl = jsonData.getString("video_url");
            currVideoId = jsonData.getString("video_id");
        } catch (JSONException e) {
            e.printStackTrace();

            // A missing key shows this dialog and returns false instead of setting up the
            // controller.
            MessageDialog dialog = new MessageDialog("No Video Available", "That video can't be loaded right now.");
            dialog.show(getActivity().getSupportFragmentManager(), "");
            return false;
        }
        
        controllerView.setVideoTitle(currVideoTitle);
        controllerView.setIncludeTitle(false);
        controllerView.disableToggleFullscreen();
        
        // The replay activity does not show the intermediate bottom view
        intermediateBottom.setVisibility(View.GONE);
        
        return true;
    }
    
    @Override
    protected void handleVideoCompletion() {
        // The cast requires the host to be a ReplayActivity.
        ReplayActivity replayActivity = (ReplayActivity) getActivity();
        
        boolean backPressed = replayActivity.getBackPressed();
        
        // If the user has already pressed back, the activity is already leaving, so the call is
        // skipped. Calling onBackPressed here also sets the flag.
        if (!backPressed) {
            // finish up the activity
            replayActivity.onBackPressed();
        }
    }

}
