/*
 * Handles a tap on the linked Facebook button by opening a sign-out confirmation dialog labelled
 * "Facebook" for the settings fragment.
 */
package com.norratia.android;

import android.view.View;

final class FacebookSignOutClickListener implements android.view.View.OnClickListener {
    
    private FacebookButtonUpdater updater;

    FacebookSignOutClickListener(FacebookButtonUpdater updater) {
        this.updater = updater;
    }
    
    @Override
    public final void onClick(View v) {
        SignOutConfirmDialog dialog = new SignOutConfirmDialog("Facebook", updater.fragment);
        dialog.show(updater.fragment.activity.getFragmentManager(), null);
    }
}
