/*
 * Runs the sign-in screen: it inflates the layout, wires the password keyboard's Done action and
 * the sign-in button to tryLogin, and shows a forgot-password link in a WebView. tryLogin checks
 * both fields and the network, then starts LoginTask. LoginTask posts the credentials on a
 * background thread, then parses the JSON reply on the UI thread. A reply with an error code may
 * show an alert; otherwise the profile is stored in preferences and the tabs are reset.
 * CustomSchemeWebViewClient catches the link's "kc-" URL and pushes the forgot-password screen.
 * The host activity stored in onAttach is shared by all of these paths.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.Fragment;

public class SignInFragment extends Fragment {

    /**
     * Set in onAttach, so it is null until the fragment is attached. LoginTask and
     * CustomSchemeWebViewClient reach it through the enclosing instance for connectivity checks,
     * fragment managers, the input method service and tab navigation.
     */
    private NorratiaActivity activity;
    private View rootView;
    private EditText usernameField;
    private EditText passwordField;
    private Button signInButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a NorratiaActivity; any other host throws
        // ClassCastException at attach time.
        this.activity = (NorratiaActivity) activity;
    }

    /**
     * Inflates the layout without attaching it to container, because the fragment framework adds
     * the returned view itself. It then sets up the link view, the two text fields and the button,
     * and caches the fields for tryLogin and LoginTask.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflate rootView from xml
        View rootView = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_sign_in"),
                container, false);

        // The link lives in a WebView so that tapping it produces a URL load, which
        // CustomSchemeWebViewClient intercepts instead of navigating.
        ClickCorrectWebView cwv = (ClickCorrectWebView)rootView.findViewById(Norratia.getResourceId("id", "forgotPassword"));
        cwv.setWebViewClient(new CustomSchemeWebViewClient());
        cwv.setBackgroundColor(Norratia.getColor("norratiaCreateProfileBackground"));
        // The inline page holds one white, centered link on a transparent body, with text
        // selection and the long-press callout turned off. Its href uses the kc-forgotpassword
        // scheme that the client's pattern matches.
        cwv.loadData("<html><body style=\"background-color : transparent;"
                + "color: white;font-family: 'Helvetica Neue', sans-serif;"
                + "text-align: center;font-weight : light;font-size : 12px;"
                + "-webkit-touch-callout: none;-webkit-user-select: none;\">"
                + "<a style=\"color : white;\" href=\"kc-forgotpassword://{}\">"
                + Norratia.getLocalizedString("norratiaForgotYourPassword")
                + "</a></body></html>", "text/html; charset=utf-8", "UTF-8");

        this.rootView = rootView;

        usernameField = (EditText) rootView.findViewById(Norratia.getResourceId("id", "username"));
        passwordField = (EditText) rootView.findViewById(Norratia.getResourceId("id", "password"));
        // Lets the keyboard's Done key on the password field submit the form just like the button
        // does.
        passwordField.setOnEditorActionListener(new OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    final String username = usernameField.getText().toString();
                    final String password = passwordField.getText().toString();
                    tryLogin(username, password);

                }
                // Returns true for every action, so the editor treats each one as handled. Only
                // IME_ACTION_DONE actually starts a sign-in.
                return true;
            }
        });
        signInButton = (Button) rootView.findViewById(Norratia.getResourceId("id", "signIn"));
        // Reads both fields at click time, so the current text is sent even if it changed after
        // the view was created.
        signInButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                final String username = usernameField.getText().toString();
                final String password = passwordField.getText().toString();
                tryLogin(username, password);

            }
        });


        return rootView;
    }

    /**
     * Both emptiness checks always run, so with both fields empty each field shows its own error
     * and no request is made. A request starts only when both are non-empty and the device is
     * connected.
     */
    public void tryLogin(String username, String password) {
        // Ensure the inputs are filled in
        boolean inputsFilledIn = true;
        if (username.length() == 0) {
            usernameField.setError(Norratia.getLocalizedString("norratiaUsernameEnter"));
            inputsFilledIn = false;
        }
        if (password.length() == 0) {
            passwordField.setError(Norratia.getLocalizedString("norratiaPasswordEnter"));
            inputsFilledIn = false;
        }

        // Attempt to log in
        if (inputsFilledIn) {
            // Checks the connection before any background work, so going offline shows a dialog
            // instead of a request that would fail.
            if(!Connectivity.isConnected(activity)) {
                NoConnectionDialog d = new NoConnectionDialog();
                d.show(activity.getFragmentManager(), null);
            } else {
                // Each call starts a new task; nothing here stops a second sign-in while one is
                // still running.
                new LoginTask().execute(new String[]{username, password});
            }
        }
    }

    /**
     * Uses the raw AsyncTask type. Parameters, result and progress are all plain Objects, so the
     * two overrides cast to the real types.
     */
    final class LoginTask extends AsyncTask {

        protected Object doInBackground(Object[] params)
        {
            // execute received a String[] as its varargs array, so params is that same array and
            // the cast succeeds. Index 0 holds the username and index 1 the password.
            String[] stringParams = (String[]) params;
            return requestLogin(stringParams);
        }

        /**
         * Runs on the UI thread, so the dialogs, preference writes and fragment changes here are
         * made on the main thread.
         */
        protected void onPostExecute(Object response)
        {
            String responseString = (String) response;
            Norratia.NorratiaLog.info("in CreateProfileTask.onPostExecute(...)");
            // The response carries the user token, so only its size is logged
            Norratia.NorratiaLog.info("    responseString: "
                    + (responseString == null ? "null" : "<" + responseString.length() + " chars>"));
            try {
                final JSONObject json = new JSONObject(responseString);
                // A reply with "error_code" is treated as a failure even if it also carries
                // profile fields.
                if (json.has("error_code")) {
                    final String errorCode = json.getString("error_code");
                    // If the error is displayable, display it
                    if ("login".equals(ApiClient.getErrorGroup("loginUser", errorCode))) {
                        // An alert appears only when ApiClient puts the code in the "login" group.
                        // Any other error code is dropped without feedback.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                getActivity());
                        alertDialogBuilder.setNeutralButton(Norratia.getLocalizedString("norratiaOk"), null)
                                .setTitle(Norratia.getLocalizedString("norratiaSignInError"))
                                .setMessage(ApiClient.getErrorMessage("loginUser", errorCode));
                        alertDialogBuilder.show();
                    }
                } else {
                    // Sign them in
                    final String email = json.getString("email");
                    final String userName = json.getString("username");
                    final String userToken = json.getString("user_token");
                    final boolean hasUnclaimedVideos = json.getBoolean("has_unclaimed_videos");
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so later reads in this process already see the new profile.
                    Norratia.getPreferences().edit().putString("profileEmail", email)
                                      .putString("profileUsername", userName)
                                      .putString("profileUserToken", userToken).apply();
                    
                    // Close the keyboard
                    final InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the password field's window token, which the whole fragment window
                    // shares, to close whichever keyboard is open.
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    
                    // Both profile-related fragments are reset before refresh() runs, so the
                    // refresh rebuilds them after the new credentials are saved.
                    activity.getTabFragmentManager().resetFragment(ProfileFragment.class);
                    activity.getTabFragmentManager().resetFragment(ProfileSettingsFragment.class);
                    activity.getTabFragmentManager().refresh();

                    // If the user has unclaimed videos, show the dialog for them
                    if (hasUnclaimedVideos) {
                        // The unclaimed-videos dialog opens only after the sign-in state is saved
                        // and the tabs are refreshed.
                        UnclaimedVideosDialogFragment unclaimedVideosDialog = new UnclaimedVideosDialogFragment();
                        unclaimedVideosDialog.show(activity.getFragmentManager(), null);
                    } 
                }
            } catch (JSONException e) {
                // A reply that is missing email, username, user_token or has_unclaimed_videos also
                // lands here, so the user is not signed in and sees nothing.
                Norratia.NorratiaLog.error("Error parsing response from sign in task.");
                e.printStackTrace();
            } catch (NullPointerException e) {
                // The log text ties this branch to the null that requestLogin returns on failure.
                // As with the JSON catch, the user gets no message.
                Norratia.NorratiaLog.error("Null response string from sign in task.");
                e.printStackTrace();
            }
        }

        /**
         * Runs on the worker thread and makes a blocking HTTP call. It returns the response body
         * only for status 200 and null otherwise; a thrown exception leaves whatever value
         * responseString held at that point.
         */
        private String
                requestLogin(String... usernameAndPassword)
        {
            final String username = usernameAndPassword[0];
            final String password = usernameAndPassword[1];
            
            // The form field "email_or_username" means the single username box accepts either
            // identifier.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email_or_username", username));
            params.add(new BasicNameValuePair("password", password));

            final HttpPost
                    loginRequest = ApiClient.createPostRequest("loginUser", params);
            
            String responseString = null;
            try {
                final HttpClient client = new DefaultHttpClient();
                final HttpResponse loginResponse = client.execute(loginRequest);
                // The body is read before the status is checked so that a failing body can still
                // be logged.
                responseString = EntityUtils.toString(loginResponse.getEntity(), "utf-8");
                final StatusLine loginResponseStatusLine = loginResponse.getStatusLine();
                final int loginResponseStatusCode = loginResponseStatusLine.getStatusCode();
                // Any status other than 200, including other 2xx codes, is treated as failure and
                // turned into null.
                if (loginResponseStatusCode != 200) {
                    Norratia.NorratiaLog.error("Bad status code " + loginResponseStatusCode + " in sign in task.");
                    Norratia.NorratiaLog.error("  responseString: " + responseString);
                    responseString = null;
                }
            } catch (Exception e) {
                // Catches every exception from the request, including network errors, so failures
                // reach onPostExecute as a return value rather than crashing the worker thread.
                Norratia.NorratiaLog.error("Error in sign in task.");
                e.printStackTrace();
            }

            return responseString;
        }
    }
    
    /**
     * Lets ordinary URLs load as usual and claims every URL whose scheme begins with "kc-".
     */
    final class CustomSchemeWebViewClient extends WebFragment.ProgressWebViewClient {

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // REGEX expression
           Pattern pattern1 = Pattern.compile("^(kc-(.*?)://)(.*)");
            final Matcher matcher1 = pattern1.matcher(url);
            if (!matcher1.find() || !(matcher1.group(1).length() > 0)) {
                // Returning false hands non-matching URLs back to the WebView to load itself.
                return false;
            }
            Norratia.NorratiaLog.info("Link of type kc-" + matcher1.group(2) + " clicked.");
            // Only the forgotpassword action navigates; it pushes a new ForgotPasswordFragment
            // onto the current tab's stack.
            if (matcher1.group(2).equals("forgotpassword")) {
                final ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
                activity.getTabFragmentManager().pushFragment(forgotPasswordFragment);
            }
            // Returns true for every kc- URL, including unknown actions, so the WebView never
            // tries to load these schemes.
            return true;
        }

    }
}
