/*
 * Confirms signing out of one network. On Yes, Norratia signs out through the settings fragment,
 * and any other network through AuthCenter.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks before signing out of a network ("Norratia", "Facebook", "Twitter" or "YouTube").
 */
@SuppressLint("ValidFragment")
public class SignOutConfirmDialog extends DialogFragment {
    private final String network;
    private final ProfileSettingsFragment settingsFragment;

    public SignOutConfirmDialog(String network, ProfileSettingsFragment settingsFragment) {
        this.network = network;
        this.settingsFragment = settingsFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(Norratia.getLocalizedString("norratiaAreYouSure"))
                .setMessage(Norratia.getLocalizedString("norratiaConfirm" + network + "SignOut"))
                .setPositiveButton(Norratia.getLocalizedString("norratiaYes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the exact name Norratia goes to the settings fragment. Every other
                        // name is passed unchanged to AuthCenter.signOut.
                        if ("Norratia".equals(network)) {
                            settingsFragment.norratiaLogout();
                        } else {
                            Norratia.getAuthCenter().signOut(network);
                        }
                    }
                })
                .setNegativeButton(Norratia.getLocalizedString("norratiaNo"), null).create();
    }
}
