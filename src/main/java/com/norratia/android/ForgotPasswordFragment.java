/*
 * Lets the user ask for a password reset by username or e-mail. The keyboard Done action and the
 * resetPassword text view run the same checks. An empty field gets an inline error, no connection
 * shows NoConnectionDialog, and otherwise a ResetPasswordTask posts the value in the background.
 * On the UI thread the task turns the reply into a JSONObject, using an empty one when the request
 * failed, and passes it with this fragment to ResetPasswordResultDialogFragment; a body that
 * cannot be parsed is only logged.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends android.support.v4.app.Fragment {
    
    /**
     * Takes one argument, the text typed by the user. The server receives it under
     * email_or_username and tells the two kinds apart itself.
     */
    final class ResetPasswordTask extends AsyncTask<String, Void, String> {

        /**
         * Runs on the background thread. Returns the body only for HTTP 200. A non-200 reply is
         * logged with its body and turned into null, and a caught exception normally leaves null
         * as well.
         */
        private String postResetPassword(String... strings) {
            String responseString = null;
            String usernameOrEmail = strings[0];
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("email_or_username", usernameOrEmail));

            HttpPost request = ApiClient.createPostRequest("resetPasswordUser", nameValuePairs);
            try {
                HttpResponse response = new DefaultHttpClient().execute(request);
                responseString = EntityUtils.toString(response.getEntity(), "utf-8");
                if (response.getStatusLine().getStatusCode() != 200) {
                    Norratia.NorratiaLog.error("Bad status code " + response.getStatusLine().getStatusCode() + " in reset password task.");
                    Norratia.NorratiaLog.error("  responseString: " + responseString);
                    responseString = null;
                }
            } catch (Exception e) {
                Norratia.NorratiaLog.error("Error in Acme reset password task.");
                e.printStackTrace();
            }

            return responseString;
        }

        @Override
        protected String doInBackground(String... strings) {
            return postResetPassword(strings);
        }
        
        @Override
        protected void onPostExecute(String responseString) {
            try {
                // A null response becomes an empty object, so the result dialog still appears
                // after a failure. For example, a 500 reply gives {} rather than no dialog at all.
                // A non-null body that is not valid JSON throws, and then no dialog is shown.
                JSONObject resultData = responseString == null ? new JSONObject("{}") : new JSONObject(responseString);
                new ResetPasswordResultDialogFragment(resultData, ForgotPasswordFragment.this).show(activity.getFragmentManager(), null);
            } catch (JSONException e) {
                Norratia.NorratiaLog.error("Error parsing response string in reset password task.");
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Set in onAttach. onPostExecute uses it to get the fragment manager for the result dialog.
     */
    NorratiaActivity activity;
    private View rootView;
    private EditText usernameOrEmailField;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a NorratiaActivity; any other activity throws ClassCastException here.
        this.activity = (NorratiaActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_forgot_password"), container, false);
        
        usernameOrEmailField = (EditText)view.findViewById(Norratia.getResourceId("id", "usernameOrEmail"));
        
        rootView = view;
        // The Done handler and the resetPassword click run identical checks in the same order, so
        // a change to one must be copied to the other.
        usernameOrEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String usernameOrEmail = usernameOrEmailField.getText().toString();
                    
                    // Only emptiness is checked here; whether the text is a username or an e-mail
                    // is left to the server. The connectivity check comes before any task is
                    // created, so offline taps start no request.
                    if (usernameOrEmail.length() == 0) {
                        usernameOrEmailField.setError(Norratia.getLocalizedString("norratiaEnterUsernameOrEmail"));
                    }
                    else if (!Connectivity.isConnected(getActivity())) {
                        DialogFragment fragment = new NoConnectionDialog();
                        fragment.show(getActivity().getFragmentManager(), null);
                    }
                    else {
                        new ResetPasswordTask().execute(usernameOrEmail);
                    }
                }
                // Returns true for every editor action, not only Done, so the keyboard's default
                // handling of any action is consumed.
                return true;
            }
        });
        ((TextView)rootView.findViewById(Norratia.getResourceId("id", "resetPassword"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String usernameOrEmail = usernameOrEmailField.getText().toString();
                
                if (usernameOrEmail.length() == 0) {
                    usernameOrEmailField.setError(Norratia.getLocalizedString("norratiaEnterUsernameOrEmail"));
                }
                else if (!Connectivity.isConnected(getActivity())) {
                    DialogFragment fragment = new NoConnectionDialog();
                    fragment.show(getActivity().getFragmentManager(), null);
                }
                else {
                    new ResetPasswordTask().execute(usernameOrEmail);
                }
            }
        });
        
        return rootView;
    }
    
}
