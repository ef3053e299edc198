/*
 * Builds a plain alert from the title and message given at construction, with a single OK button
 * whose null listener only closes it. The OK label is read from Norratia's localized strings.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A title, a message and OK.
 */
@SuppressLint("ValidFragment")
public class MessageDialog extends DialogFragment {
    private final String title;
    private final String message;

    public MessageDialog(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                .setNeutralButton(Norratia.getLocalizedString("norratiaOk"), null).create();
    }
}
