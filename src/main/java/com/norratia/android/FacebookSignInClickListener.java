/*
 * Handles a tap on the Facebook button while no account is linked: offline it shows the
 * no-connection dialog, online it asks the auth center to start the Facebook login.
 */
package com.norratia.android;

import android.view.View;

final class FacebookSignInClickListener implements android.view.View.OnClickListener {
    
    private FacebookButtonUpdater updater;

    FacebookSignInClickListener(FacebookButtonUpdater updater) {
        this.updater = updater;
    }
    
    @Override
    public final void onClick(View v) {                        
        if (!Connectivity.isConnected(updater.fragment.activity)) {
            NoConnectionDialog dialog = new NoConnectionDialog();
            dialog.show(updater.fragment.activity.getFragmentManager(), null); 
        } else {
            AuthCenter ac = Norratia.getAuthCenter();
            // The button is not changed here; it only flips when the fragment's
            // facebookAuthChanged runs.
            ac.facebookLogin();
        }
    }
}
