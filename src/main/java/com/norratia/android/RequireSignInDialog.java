/*
 * Shows the given reason in a message-only alert. The positive button pushes a new SignInFragment
 * onto the current tab's stack, and the negative one only closes the alert.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows why an action needs a Norratia profile and offers the sign-in screen.
 */
@SuppressLint("ValidFragment")
public class RequireSignInDialog extends DialogFragment {
    private final String reason;

    public RequireSignInDialog(String reason) {
        this.reason = reason;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(reason)
                .setPositiveButton(Norratia.getLocalizedString("norratiaSignIn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((NorratiaActivity) getActivity()).getTabFragmentManager().pushFragment(new SignInFragment());
                    }
                })
                .setNegativeButton(Norratia.getLocalizedString("norratiaNo"), null).create();
    }
}
