package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Tells a newly signed-in player that the videos shared before are now in the profile.
 */
public class UnclaimedVideosDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(Norratia.getLocalizedString("norratiaUnclaimedVideos"))
                .setMessage(Norratia.getLocalizedString("norratiaAnyUnclaimedVideos"))
                .setNeutralButton(Norratia.getLocalizedString("norratiaOk"), null).create();
    }
}
