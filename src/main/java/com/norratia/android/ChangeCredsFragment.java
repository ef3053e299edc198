/*
 * A form for changing the signed-in profile's email or password, chosen by the CredType in the
 * "credType" argument. onCreateView fits the input types, hints and button text to that type.
 * attemptChange checks the fields locally and, when the device is online, starts ChangeTask, which
 * posts the current password and the new value to changeEmailUser or changePasswordUser.
 * onPostExecute puts a server error on the field that ApiClient's table points to, or shows a
 * success dialog whose OK pops this fragment from the activity's tab stack.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Changes the profile's email or password (argument "credType"). The current password and the new
 * value typed twice are checked here, then sent to the server.
 */
public class ChangeCredsFragment extends android.support.v4.app.Fragment {

    /**
     * Stored in the arguments as a Serializable, which every enum is.
     */
    public enum CredType { EMAIL, PASSWORD }

    private NorratiaActivity activity;
    private CredType credType;
    private EditText currentPasswordField;
    private EditText newCredField;
    private EditText newCredAgainField;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a NorratiaActivity, or the cast throws; it supplies the dialogs'
        // context, the fragment manager and the tab stack.
        this.activity = (NorratiaActivity) activity;
    }

    /**
     * Selects both the POST name and the error table; EMAIL gives "changeEmailUser", anything else
     * gives "changePasswordUser".
     */
    private String endpoint() {
        return credType == CredType.EMAIL ? "changeEmailUser" : "changePasswordUser";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_change_creds"), container, false);
        // credType is set here, so attemptChange and ChangeTask rely on onCreateView having run. A
        // missing argument leaves null, which every check here treats as PASSWORD.
        credType = (CredType) getArguments().getSerializable("credType");
        boolean email = credType == CredType.EMAIL;
        currentPasswordField = (EditText) view.findViewById(Norratia.getResourceId("id", "currentPasswordEditText"));
        newCredField = (EditText) view.findViewById(Norratia.getResourceId("id", "newCredEditText"));
        newCredAgainField = (EditText) view.findViewById(Norratia.getResourceId("id", "newCredAgainEditText"));
        // Both new-value fields get the email type or the masked password type; the
        // current-password field keeps the type set in the layout.
        int inputType = email ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        newCredField.setInputType(inputType);
        newCredAgainField.setInputType(inputType);
        newCredField.setHint(Norratia.getLocalizedString(email ? "norratiaNewEmail" : "norratiaNewPassword"));
        newCredAgainField.setHint(Norratia.getLocalizedString(email ? "norratiaNewEmailAgain" : "norratiaNewPasswordAgain"));
        Button button = (Button) view.findViewById(Norratia.getResourceId("id", "changeCredButton"));
        button.setText(Norratia.getLocalizedString(email ? "norratiaChangeEmail" : "norratiaChangePassword"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChange();
            }
        });
        return view;
    }

    final void attemptChange() {
        String current = currentPasswordField.getText().toString();
        String newCred = newCredField.getText().toString();
        // The checks run in order, and only the first failure is flagged; for example, an empty
        // current password with mismatched new values flags just the current-password field.
        if (current.length() == 0) {
            currentPasswordField.setError(Norratia.getLocalizedString("norratiaPasswordEnter"));
        } else if (newCred.length() == 0) {
            newCredField.setError(Norratia.getLocalizedString(credType == CredType.EMAIL ? "norratiaEmailEnter" : "norratiaPasswordEnter"));
        } else if (!newCred.equals(newCredAgainField.getText().toString())) {
            newCredAgainField.setError(Norratia.getLocalizedString(
                    credType == CredType.EMAIL ? "norratiaNewEmailsDoNotMatch" : "norratiaNewPasswordsDoNotMatch"));
        } else if (!Connectivity.isConnected(activity)) {
            new NoConnectionDialog().show(activity.getFragmentManager(), null);
        } else {
            new ChangeTask().execute(current, newCred);
        }
    }

    final class ChangeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... creds) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("password", creds[0]));
            // The new value goes under "new_email" or "new_password" beside "password";
            // createPostRequest adds the developer key and any user token.
            params.add(new BasicNameValuePair(credType == CredType.EMAIL ? "new_email" : "new_password", creds[1]));
            try {
                HttpResponse response = new DefaultHttpClient().execute(ApiClient.createPostRequest(endpoint(), params));
                String body = EntityUtils.toString(response.getEntity(), "utf-8");
                // A non-200 reply returns null, as does any exception; parsing null then throws in
                // onPostExecute, which ends in the generic error dialog.
                return response.getStatusLine().getStatusCode() == 200 ? body : null;
            } catch (Exception e) {
                Norratia.NorratiaLog.error("Error in change credentials task: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String responseString) {
            try {
                JSONObject result = new JSONObject(responseString);
                // A 200 reply can still carry error_code.
                if (result.has("error_code")) {
                    String code = result.getString("error_code");
                    // The "password" group (for example, code 112 on either endpoint) flags the
                    // current-password field. Any other group, or an unknown code (group null),
                    // flags the new-value field; an unknown code also gets the generic message.
                    EditText field = "password".equals(ApiClient.getErrorGroup(endpoint(), code)) ? currentPasswordField : newCredField;
                    field.setError(ApiClient.getErrorMessage(endpoint(), code));
                    return;
                }
                if (credType == CredType.EMAIL) {
                    // Stores the email the server returns, not the typed one; if "email" is
                    // missing, the code throws into the catch below. apply writes in the
                    // background.
                    Norratia.getPreferences().edit().putString("profileEmail", result.getString("email")).apply();
                }
                new AlertDialog.Builder(activity).setTitle(Norratia.getLocalizedString("norratiaSuccess"))
                        .setMessage(Norratia.getLocalizedString(credType == CredType.EMAIL
                                ? "norratiaSuccessfullyChangedEmail" : "norratiaSuccessfullyChangedPassword"))
                        .setNeutralButton(Norratia.getLocalizedString("norratiaOk"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.getTabFragmentManager().popFragment();
                            }
                        }).show();
            } catch (Exception e) {
                Norratia.NorratiaLog.error("Error parsing response from change credentials task.");
                new AlertDialog.Builder(activity).setTitle(Norratia.getLocalizedString("norratiaProfileErrorTitle"))
                        .setMessage(Norratia.getLocalizedString("norratiaProfileErrorMessage"))
                        .setNeutralButton(Norratia.getLocalizedString("norratiaOk"), null).show();
            }
        }
    }
}
