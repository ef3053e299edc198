/*
 * Restyles the Facebook row's button when facebookAuthChanged posts it to the button's queue.
 * Connected shows the inactive colour and sign-out text with a sign-out listener; otherwise it
 * shows the active colour and sign-in text with a sign-in listener. It passes itself to the
 * listener so the listener can reach the fragment.
 */
package com.norratia.android;

final class FacebookButtonUpdater implements Runnable {

    /**
     * Fixed at construction; each state change posts a new updater.
     */
    private boolean connected;

    final ProfileSettingsFragment fragment;

    FacebookButtonUpdater(ProfileSettingsFragment fragment, boolean connected) {
        this.fragment = fragment;
        this.connected = connected;
    }

    @Override
    public final void run() {
        if (connected) {
            fragment.facebookSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
            fragment.facebookSignOutButton.setText(Norratia.getLocalizedString("norratiaSignOut"));
            fragment.facebookSignOutButton.setOnClickListener(new FacebookSignOutClickListener(this));
        } else {
            fragment.facebookSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonActive"));
            fragment.facebookSignOutButton.setText(Norratia.getLocalizedString("norratiaSignIn"));
            fragment.facebookSignOutButton.setOnClickListener(new FacebookSignInClickListener(this));
        }
    }
}
