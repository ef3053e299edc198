/*
 * Restyles the YouTube row's button when youtubeAuthChanged posts it to the button's queue.
 * Connected shows the inactive colour and sign-out text with a sign-out listener; otherwise it
 * shows the active colour and sign-in text with a sign-in listener. It passes itself to the
 * listener so the listener can reach the fragment.
 */
package com.norratia.android;

final class YoutubeButtonUpdater implements Runnable {

    /**
     * Fixed at construction; each state change posts a new updater.
     */
    private boolean connected;

    final ProfileSettingsFragment fragment;

    YoutubeButtonUpdater(ProfileSettingsFragment fragment, boolean connected) {
        this.fragment = fragment;
        this.connected = connected;
    }

    @Override
    public final void run() {
        if (connected) {
            fragment.youtubeSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
            fragment.youtubeSignOutButton.setText(Norratia.getLocalizedString("norratiaSignOut"));
            fragment.youtubeSignOutButton.setOnClickListener(new YoutubeSignOutClickListener(this));
        } else {
            fragment.youtubeSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonActive"));
            fragment.youtubeSignOutButton.setText(Norratia.getLocalizedString("norratiaSignIn"));
            fragment.youtubeSignOutButton.setOnClickListener(new YoutubeSignInClickListener(this));
        }
    }

}
