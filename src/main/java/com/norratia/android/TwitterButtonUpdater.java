/*
 * Restyles the Twitter row's button when twitterAuthChanged posts it to the button's queue.
 * Connected shows the inactive colour and sign-out text with a sign-out listener; otherwise it
 * shows the active colour and sign-in text with a sign-in listener. It passes itself to the
 * listener so the listener can reach the fragment.
 */
package com.norratia.android;

final class TwitterButtonUpdater implements Runnable {

    /**
     * Fixed at construction; each state change posts a new updater.
     */
    private boolean connected;

    final ProfileSettingsFragment fragment;

    TwitterButtonUpdater(ProfileSettingsFragment fragment, boolean connected) {
        this.fragment = fragment;
        this.connected = connected;
    }

    @Override
    public final void run() {
        if (connected) {
            fragment.twitterSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
            fragment.twitterSignOutButton.setText(Norratia.getLocalizedString("norratiaSignOut"));
            fragment.twitterSignOutButton.setOnClickListener(new TwitterSignOutClickListener(this));
        } else {
            fragment.twitterSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonActive"));
            fragment.twitterSignOutButton.setText(Norratia.getLocalizedString("norratiaSignIn"));
            fragment.twitterSignOutButton.setOnClickListener(new TwitterSignInClickListener(this));
        }
    }

}
