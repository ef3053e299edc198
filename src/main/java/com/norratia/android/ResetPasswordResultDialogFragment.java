/*
 * Turns the server's JSON reply to a reset request into one of two alerts. On success, OK pops the
 * forgot-password fragment off its tab. On failure, the message is taken from the error code when
 * one is present.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Shows the outcome of a password reset from the server's answer. On success OK leaves the
 * forgot-password screen.
 */
@SuppressLint("ValidFragment")
public class ResetPasswordResultDialogFragment extends DialogFragment {
    private final JSONObject result;
    private final ForgotPasswordFragment fragment;

    public ResetPasswordResultDialogFragment(JSONObject result, ForgotPasswordFragment fragment) {
        this.result = result;
        this.fragment = fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Success needs both a missing error_code key and success set to true. A reply such as
        // {"success":true,"error_code":"x"} counts as failure, and a missing success key reads as
        // false.
        if (!result.has("error_code") && result.optBoolean("success")) {
            builder.setTitle(Norratia.getLocalizedString("norratiaEmailSent"))
                    .setMessage(Norratia.getLocalizedString("norratiaWeveEmailedYou"))
                    .setNeutralButton(Norratia.getLocalizedString("norratiaOk"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pops through the forgot-password fragment's activity, so OK returns
                            // to the screen beneath it in the current tab.
                            fragment.activity.getTabFragmentManager().popFragment();
                        }
                    });
        } else {
            // With an error code, the message is looked up for the resetPasswordUser action.
            // Without one, a generic not-sent text is shown.
            builder.setTitle(Norratia.getLocalizedString("norratiaResetPassword"))
                    .setMessage(result.has("error_code")
                            ? ApiClient.getErrorMessage("resetPasswordUser", result.optString("error_code"))
                            : Norratia.getLocalizedString("norratiaEmailNotSent"))
                    .setNeutralButton(Norratia.getLocalizedString("norratiaOk"), null);
        }
        return builder.create();
    }
}
