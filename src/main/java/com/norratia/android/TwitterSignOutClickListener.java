/*
 * Handles a tap on the linked Twitter button by opening a sign-out confirmation dialog labelled
 * "Twitter" for the settings fragment.
 */
package com.norratia.android;

import android.view.View;

final class TwitterSignOutClickListener implements android.view.View.OnClickListener {
    
    private TwitterButtonUpdater updater;

    TwitterSignOutClickListener(TwitterButtonUpdater updater) {
        this.updater = updater;
    }
    
    @Override
    public final void onClick(View v) {
        SignOutConfirmDialog dialog = new SignOutConfirmDialog("Twitter", updater.fragment);
        dialog.show(updater.fragment.activity.getFragmentManager(), null);
    }
}
