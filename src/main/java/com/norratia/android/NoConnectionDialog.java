/*
 * Shows an offline alert whose title, message and dismiss-only OK button all come from localized
 * strings. It extends the platform DialogFragment, so ShareFragment shows it through the
 * activity's framework fragment manager.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Tells the user that the screen needs an Internet connection.
 */
public class NoConnectionDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(Norratia.getLocalizedString("norratiaNoInternet"))
                .setMessage(Norratia.getLocalizedString("norratiaRequiresInternet"))
                .setNeutralButton(Norratia.getLocalizedString("norratiaOk"), null)
                .create();
    }
}
