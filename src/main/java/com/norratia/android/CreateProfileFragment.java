/*
 * Builds the sign-up form and runs account creation. When a field loses focus, a local length or
 * format check runs; for username and e-mail a ValidateTask then asks the server and puts any
 * returned error on that field. The Create button or the Done key on the e-mail field goes through
 * attemptSubmit, which validates every field and asks the user to confirm the e-mail before it
 * starts CreateUserTask. On success the returned e-mail, username and token are stored in the
 * shared preferences and navigation moves to the profile screen. A WebView below the form renders
 * the agreement text, and its client opens kc-link URLs in a WebFragment.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateProfileFragment extends android.support.v4.app.Fragment {

    /**
     * Posts the three form values to the createUser endpoint off the UI thread and applies the
     * result on the UI thread. execute must be given username, password and email in that order,
     * because postCreateUser reads them by position.
     */
    final class CreateUserTask extends AsyncTask<String, Void, String> {

        /**
         * Returns the response body only for HTTP 200. A non-200 reply is logged with its body and
         * turned into null. An exception while sending or reading is caught and logged, so a
         * failed request normally reaches onPostExecute as null.
         */
        private String postCreateUser(String... strings) {
            String responseString = null;
            String username = strings[0];
            String password = strings[1];
            String email = strings[2];

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("email", email));

            HttpPost request = ApiClient.createPostRequest("createUser", nameValuePairs);
            try {
                HttpResponse response = new DefaultHttpClient().execute(request);
                responseString = EntityUtils.toString(response.getEntity(), "utf-8");
                if (response.getStatusLine().getStatusCode() != 200) {
                    Norratia.NorratiaLog.error("Bad status code " + response.getStatusLine().getStatusCode() + " in create profile task.");
                    Norratia.NorratiaLog.error("  responseString: " + responseString);
                    responseString = null;
                }
            } catch (Exception e) {
                Norratia.NorratiaLog.error("Error in create profile task.");
                e.printStackTrace();
            }

            return responseString;
        }

        @Override
        protected String doInBackground(String... strings) {
            return postCreateUser(strings);
        }

        @Override
        protected void onPostExecute(String responseString) {
            // Runs on the UI thread, which is why the field errors, preference writes and fragment
            // changes below are done here and not in doInBackground.
            Norratia.NorratiaLog.debug("in CreateProfileTask.onPostExecute(...)");
            
            try {
                JSONObject resultData = new JSONObject(responseString);
                // A body with error_code is a rejection. ApiClient maps the code to a message and
                // to a group naming the field it concerns, and the message is shown on that field.
                // Any group other than username, password or email falls through to a generic
                // localized dialog, which does not show the server's message.
                if (resultData.has("error_code")) {
                    String errorCode = resultData.getString("error_code");
                    String errorMessage = ApiClient.getErrorMessage("createUser", errorCode);
                    String errorGroup = ApiClient.getErrorGroup("createUser", errorCode);
                    
                    if ("username".equals(errorGroup)) {
                        usernameField.setError(errorMessage);
                    }
                    else if ("password".equals(errorGroup)) {
                        passwordField.setError(errorMessage);
                    }
                    else if ("email".equals(errorGroup)) {
                        emailField.setError(errorMessage);
                    }
                    else {
                        Norratia.NorratiaLog.error("Unknown error group " + errorGroup + " for error code " + errorCode + " in response for create user task.");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder
                            .setNeutralButton(Norratia.getLocalizedString("norratiaOk"), null)
                            .setTitle(Norratia.getLocalizedString("norratiaProfileErrorTitle"))
                            .setMessage(Norratia.getLocalizedString("norratiaProfileErrorMessage"));
                        builder.show();
                    }
                }
                else {
                    // All four values are read before any preference is written. A success body
                    // missing one of them throws JSONException, so nothing is stored and no
                    // navigation happens.
                    String email = resultData.getString("email");
                    String username = resultData.getString("username");
                    String userToken = resultData.getString("user_token");
                    boolean hasUnclaimedVideos = resultData.getBoolean("has_unclaimed_videos");
                    
                    // Only e-mail, username and token are kept, under profileEmail,
                    // profileUsername and profileUserToken; has_unclaimed_videos is not stored.
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background.
                    SharedPreferences preferences = Norratia.getPreferences();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("profileEmail", email);
                    editor.putString("profileUsername", username);
                    editor.putString("profileUserToken", userToken);
                    editor.apply();
                    
                    // Hides the keyboard before leaving the form. emailField's window token is
                    // used, and it is the window shared by every field of the form.
                    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
                    inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                    
                    // showFragment and popFragment are made in this order. The unclaimed-videos
                    // dialog is shown only afterwards, and only when the server set
                    // has_unclaimed_videos.
                    activity.getTabFragmentManager().showFragment(ProfileFragment.class);
                    activity.getTabFragmentManager().popFragment();
                    
                    if (hasUnclaimedVideos) {
                        DialogFragment fragment = new UnclaimedVideosDialogFragment();
                        fragment.show(activity.getFragmentManager(), null);
                    }
                }
            } catch (JSONException e) {
                Norratia.NorratiaLog.error("Error parsing response from create user task.");
                e.printStackTrace();
            } catch (NullPointerException e) {
                // Reached when responseString is null, since parsing a null string throws here.
                // Either catch leaves the form as it was and only writes a log line; the user sees
                // no message.
                Norratia.NorratiaLog.error("Null response string from create user task.");
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Asks the server whether one username or e-mail is acceptable. The type given to the
     * constructor, USERNAME_TASK or EMAIL_TASK, selects both the endpoint and the field that
     * receives any error. execute takes the single value to check.
     */
    final class ValidateTask extends AsyncTask<String, Void, String> {

        private int taskType;
        
        ValidateTask(int type) {
            super();
            taskType = type;
        }
        
        /**
         * A known type builds a one-pair POST, and an unknown type logs and returns null. As in
         * CreateUserTask, only an HTTP 200 body is returned; every other outcome is null.
         */
        private String requestValidation(String... strings) {
            String responseString = null;
            String input = strings[0];
            
            // Don't attempt to validate if there's no input.
            if (input.length() == 0) {
                return responseString;
            }
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            HttpPost request = null;
            
            // The default branch returns before the try, so request is never null when it is
            // executed.
            switch (taskType) {
            case USERNAME_TASK:
                nameValuePairs.add(new BasicNameValuePair("username", input));
                request = ApiClient.createPostRequest("validateUsernameUser", nameValuePairs);
                break;
            case EMAIL_TASK:
                nameValuePairs.add(new BasicNameValuePair("email", input));
                request = ApiClient.createPostRequest("validateEmailUser", nameValuePairs);
                break;
            default:
                Norratia.NorratiaLog.error("No validate task type " + taskType + " for getting response.");
                return null;
            }
            
            try {
                HttpResponse response = new DefaultHttpClient().execute(request);
                responseString = EntityUtils.toString(response.getEntity(), "utf-8");
                if (response.getStatusLine().getStatusCode() != 200) {
                    Norratia.NorratiaLog.error("Bad status code " + response.getStatusLine().getStatusCode() + " in validate task.");
                    Norratia.NorratiaLog.error("  responseString: " + responseString);
                    responseString = null;
                }
            } catch (Exception e) {
                Norratia.NorratiaLog.error("Error in validate task.");
                e.printStackTrace();
            }

            return responseString;
        }

        @Override
        protected String doInBackground(String... strings) {
            return requestValidation(strings);
        }

        @Override
        protected void onPostExecute(String responseString) {
            try {
                JSONObject resultData = new JSONObject(responseString);
                // If the response contains an error, display error.
                // Otherwise, do nothing.
                if (resultData.has("error_code")) {
                    // Each case looks up its message with the same endpoint name that
                    // requestValidation posted to (validateUsernameUser or validateEmailUser), so
                    // the two switches must stay in step when a type is added.
                    switch (taskType) {
                        case USERNAME_TASK: {
                            String errorCode = resultData.getString("error_code");
                            String errorMessage = ApiClient.getErrorMessage("validateUsernameUser", errorCode);
                            usernameField.setError(errorMessage);
                            break;
                        }
                        case EMAIL_TASK: {
                            String errorCode = resultData.getString("error_code");
                            String errorMessage = ApiClient.getErrorMessage("validateEmailUser", errorCode);
                            emailField.setError(errorMessage);
                            break;
                        }
                        default:
                            Norratia.NorratiaLog.error("No validate task type " + taskType + " for parsing response.");
                    }
                }
            } catch (JSONException e) {
                Norratia.NorratiaLog.error("Error parsing response from validate task.");
                e.printStackTrace();
            } catch (NullPointerException e) {
                // Logged as a warning rather than an error. An empty field passes the local check,
                // so the focus listeners start a task with "", requestValidation returns null, and
                // execution ends here on every such focus loss.
                Norratia.NorratiaLog.warn("Null response string from validate task.");
            }
        }
        
    }
    
    /**
     * Intercepts navigation in the agreement WebView. Any URL that starts with kc-<type>:// is
     * consumed. For type link, the rest of the URL is parsed as JSON and its url value is opened
     * in a WebFragment pushed onto the tab stack. Other URLs return false, and the WebView loads
     * them as usual.
     */
    final class LinkWebViewClient extends WebViewClient {
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean overrode = false;

            String linkUrlRegex = "^(kc-(.*?)://)(.*)";
            Pattern pattern = Pattern.compile(linkUrlRegex);
            Matcher matcher = pattern.matcher(url);
            if (matcher.find() && matcher.group(1).length() > 0) {
                Norratia.NorratiaLog.debug("Link of type kc-" + matcher.group(2) + " clicked.");
                if (matcher.group(2).equals("link")) {
                    try {
                        Norratia.NorratiaLog.debug("json: " + matcher.group(3));
                        // Android's org.json accepts the unquoted key and the single-quoted value
                        // used in the anchors built in onCreateView, so group 3 parses as written.
                        JSONObject json = new JSONObject(matcher.group(3));
                        String externalUrl = json.getString("url");
                        
                        WebFragment fragment = new WebFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", externalUrl);
                        fragment.setArguments(bundle);
                        activity.getTabFragmentManager().pushFragment(fragment);
                        
                    } catch (JSONException e) {
                        Norratia.NorratiaLog.error("Error parsing json from create profile link.");
                        e.printStackTrace();
                    }
                }
                // Set for every kc- URL, including unknown types and link URLs whose JSON failed
                // to parse, so the WebView never tries to load a kc- scheme itself.
                overrode = true;
            }
            
            return overrode;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            WaitingProgressBarMarshal.removeFrom(view);
        }
        
    }

    
    /**
     * Task-type codes passed to ValidateTask. With any other value, both of its switches log and
     * do nothing.
     */
    private static final int USERNAME_TASK = 0;
    private static final int EMAIL_TASK = 1;
    
    /**
     * Set in onAttach. Used for the input-method service, tab navigation and the fragment manager
     * that shows the dialogs.
     */
    private NorratiaActivity activity;
    /**
     * The fields are bound in onCreateView. The validators and both tasks' onPostExecute set
     * errors on them directly.
     */
    private EditText usernameField;
    private EditText passwordField;
    private EditText emailField;
    private Button createProfileButton;
    
    private View rootView;
    
    /**
     * Submits the create profile form if all fields are valid.
     * @param username The username to submit.
     * @param password The password to submit.
     * @param email The email to submit.
     */
    final void attemptSubmit(String username, String password, String email) {
        // &= does not short-circuit, so all three validators run and each field shows its own
        // error even after an earlier field fails. With && only the first failing field would be
        // marked.
        boolean allValidAndNonEmpty = true;
        allValidAndNonEmpty &= validateUsername(username);
        allValidAndNonEmpty &= validatePassword(password);
        allValidAndNonEmpty &= validateEmail(email);
        
        // If fields appear valid and are non empty,
        // ask if e-mail is correct and attempt submit.
        if (allValidAndNonEmpty) {
            // The validators accept empty strings, so emptiness is checked here, and only after
            // all three passed. Example: username "", password "secret1", email "" all pass
            // validation; then username and email get their enter-value errors and nothing is
            // sent.
            if (username.length() == 0) {
                usernameField.setError(Norratia.getLocalizedString("norratiaUsernameEnter"));
                allValidAndNonEmpty = false;
            }
            if (password.length() == 0) {
                passwordField.setError(Norratia.getLocalizedString("norratiaPasswordEnter"));
                allValidAndNonEmpty = false;
            }
            if (email.length() == 0) {
                emailField.setError(Norratia.getLocalizedString("norratiaEmailEnter"));
                allValidAndNonEmpty = false;
            }
        }
        if (allValidAndNonEmpty) {
            // String.replace swaps every %@ in the localized question for the typed e-mail.
            String dialogMessage = Norratia.getLocalizedString("norratiaEmailEntered").replace("%@", email);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                .setPositiveButton(Norratia.getLocalizedString("norratiaYes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Connectivity is checked again when Yes is tapped, because it can change
                        // while the dialog is open. Without a connection, NoConnectionDialog is
                        // shown and no task starts.
                        if (!Connectivity.isConnected(getActivity())) {
                            DialogFragment dialogFragment = new NoConnectionDialog();
                            dialogFragment.show(activity.getFragmentManager(), null);
                        }
                        else {
                            // Sends the values validated above, captured when the dialog was
                            // built. Edits made to the fields while the dialog is open are not
                            // sent.
                            new CreateUserTask().execute(username, password, email);
                        }
                    }
                })
                .setNegativeButton(Norratia.getLocalizedString("norratiaNo"), null)
                .setTitle(Norratia.getLocalizedString("norratiaEmailCorrect"))
                .setMessage(dialogMessage);
            builder.show();
        }
    }
    
    /**
     * Validates username format and sets error message appropriately.
     * @param username Username to validate.
     * @return True if valid, false if invalid.
     */
    final boolean validateUsername(String username) {
        boolean valid = false;
        // Valid lengths are 0 and 5 through 15. Length 4 gets the minimum error and 16 the maximum
        // error. Length 0 passes with no error, and attemptSubmit reports it separately.
        if (username.length() < 5 && username.length() > 0) {
            usernameField.setError(Norratia.getLocalizedString("norratiaUsernameMinCharacters"));
        }
        else if (username.length() >= 16) {
            usernameField.setError(Norratia.getLocalizedString("norratiaUsernameMaxCharacters"));
        }
        else {
            // A passing result also clears an error that ValidateTask set earlier from the
            // server's answer.
            usernameField.setError(null);
            valid = true;
        }
        return valid;
    }
    
    /**
     * Validates password format and sets error message appropriately.
     * @param password Password to validate.
     * @return True if valid, false if invalid.
     */
    final boolean validatePassword(String password) {
        boolean valid = false;
        // Valid lengths are 0 and 6 through 30. Length 5 gets the minimum error and 31 the maximum
        // error.
        if (password.length() < 6 && password.length() > 0) {
            passwordField.setError(Norratia.getLocalizedString("norratiaPasswordMinCharacters"));
        }
        else if (password.length() >= 31) {
            passwordField.setError(Norratia.getLocalizedString("norratiaPasswordMaxCharacters"));
        }
        else {
            passwordField.setError(null);
            valid = true;
        }
        return valid;
    }
    
    /**
     * Validates email format and sets error message appropriately.
     * @param email Email to validate.
     * @return True if valid or empty, false if invalid.
     */
    final boolean validateEmail(String email) {
        boolean valid = false;
        
        if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(Norratia.getLocalizedString("norratiaEmailInvalid"));
        }
        else {
            emailField.setError(null);
            valid = true;
        }
        
        return valid;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a NorratiaActivity; any other activity throws ClassCastException here.
        this.activity = (NorratiaActivity)activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_create_profile"), container, false);
        
        ClickCorrectWebView privacyAndTermsWebView = (ClickCorrectWebView)view.findViewById(Norratia.getResourceId("id", "privacyAndTerms"));
        privacyAndTermsWebView.setWebViewClient(new LinkWebViewClient());
        privacyAndTermsWebView.setBackgroundColor(Norratia.getColor("norratiaCreateProfileBackground"));
        // Returning true for ACTION_MOVE consumes drags, so the agreement text cannot scroll. Down
        // and up events still reach the WebView, so its links can be tapped.
        privacyAndTermsWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        
        String agreementBlurb = Norratia.getLocalizedString("norratiaAgreementBlurb");
        
        String privacyPolicy = Norratia.getLocalizedString("norratiaPrivacyPolicy");
        String termsOfService = Norratia.getLocalizedString("norratiaTermsOfService");
        String privacyLink = "<a style=\"color : white;\" href=\"kc-link://{url:'https://www.sdk-vendor.example/privacy/'}\">" + privacyPolicy + "</a>";
        String termsLink = "<a style=\"color : white;\" href=\"kc-link://{url:'https://www.sdk-vendor.example/tos/'}\">" + termsOfService + "</a>";
        
        // The localized phrases become anchors only where the blurb contains them exactly. replace
        // changes every occurrence, and a phrase that is absent leaves the blurb as plain text.
        String finalAgreementBlurb = agreementBlurb.replace(privacyPolicy, privacyLink).replace(termsOfService, termsLink);
        
        // The transparent body lets the colour set on the WebView show through. The -webkit rules
        // turn off long-press callouts and text selection.
        String html = "<html><body style=\"background-color : transparent;" +
                              "color: white;" +
                              "font-family: 'Helvetica Neue', sans-serif;" +
                              "text-align: center;" +
                              "font-weight : light;" +
                              "font-size : " + 12 + "px;" +
                              "-webkit-touch-callout: none;" +
                              "-webkit-user-select: none;" +
                              "\">" +
                        finalAgreementBlurb +
                      "</body></html>";
        // The charset in the MIME type lets the localized text be decoded as UTF-8.
        privacyAndTermsWebView.loadData(html, "text/html; charset=utf-8", "utf-8");
        
        rootView = view;
        
        usernameField = (EditText)rootView.findViewById(Norratia.getResourceId("id", "username"));
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String username = usernameField.getText().toString();
                    // A username that passes the local check is sent to the server only when the
                    // device is online. Offline, only the local check runs.
                    if (validateUsername(username) && Connectivity.isConnected(getActivity())) {
                        usernameField.setError(null);
                        new ValidateTask(USERNAME_TASK).execute(username);
                    }
                }
            }
        });
        
        passwordField = (EditText)rootView.findViewById(Norratia.getResourceId("id", "password"));
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String password = passwordField.getText().toString();
                    // Passwords get only the local length check; no server request is made for
                    // them.
                    validatePassword(password);
                }
            }
        });
        
        emailField = (EditText)rootView.findViewById(Norratia.getResourceId("id", "email"));
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String email = emailField.getText().toString();
                    // When validateEmail returns true it has already cleared the error, so no
                    // separate setError(null) is needed before the server check.
                    if (validateEmail(email) && Connectivity.isConnected(getActivity())) {
                        new ValidateTask(EMAIL_TASK).execute(email);
                    }
                }
            }
        });
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the e-mail field submits the whole form, but only when the e-mail passes
                // the local check first. attemptSubmit then validates it again along with the
                // other fields.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    String email = emailField.getText().toString();
                    
                    if (validateEmail(email)) {
                        attemptSubmit(username, password, email);
                    }
                }
                // Returns true for every editor action, not only Done, so the keyboard's default
                // handling of any action is consumed.
                return true;
            }
        });
        
        createProfileButton = (Button)rootView.findViewById(Norratia.getResourceId("id", "createProfile"));
        createProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads all three fields at click time. Unlike the Done path there is no e-mail
                // pre-check, since attemptSubmit does the full validation.
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                String email = emailField.getText().toString();
                
                attemptSubmit(username, password, email);
            }
        });
        
        return rootView;
    }

}
