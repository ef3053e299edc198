/*
 * Handles a tap on the linked YouTube button by opening a sign-out confirmation dialog labelled
 * "YouTube" for the settings fragment.
 */
package com.norratia.android;

import android.view.View;

final class YoutubeSignOutClickListener implements android.view.View.OnClickListener {
    
    private YoutubeButtonUpdater updater;

    YoutubeSignOutClickListener(YoutubeButtonUpdater updater) {
        this.updater = updater;
    }
    
    @Override
    public final void onClick(View v) {
        SignOutConfirmDialog dialog = new SignOutConfirmDialog("YouTube", updater.fragment);
        dialog.show(updater.fragment.activity.getFragmentManager(), null);
    }
}
