/*
 * Handles a tap on the YouTube button while no account is linked: offline it shows the
 * no-connection dialog, online it asks the auth center to start the YouTube login.
 */
package com.norratia.android;

import android.view.View;

final class YoutubeSignInClickListener implements android.view.View.OnClickListener {
    
    private YoutubeButtonUpdater updater;

    YoutubeSignInClickListener(YoutubeButtonUpdater updater) {
        this.updater = updater;
    }
    
    @Override
    public final void onClick(View v) {
        if (!Connectivity.isConnected(updater.fragment.activity)) {
            NoConnectionDialog dialog = new NoConnectionDialog();
            dialog.show(updater.fragment.activity.getFragmentManager(), null); 
        } else {
            AuthCenter ac = Norratia.getAuthCenter();
            // The button is not changed here; it only flips when the fragment's youtubeAuthChanged
            // runs.
            ac.youtubeLogin();
        }
    }
}
