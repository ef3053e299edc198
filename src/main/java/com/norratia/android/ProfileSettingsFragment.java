/*
 * Builds the account settings screen and keeps its four rows in step with stored sign-in state.
 * onCreateView caches the labels and buttons, runs the four refreshes, wires the row clicks and
 * registers with the auth center, which onDestroyView undoes. The linked-account callbacks post
 * their work to the views' queues, while norratiaAuthChanged writes directly. Norratia sign-out
 * runs LogoutTask, which posts to the server, clears the profile keys on success, returns the tab
 * to ProfileFragment and then refreshes the Norratia row.
 */
package com.norratia.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Settings screen for the Norratia account and the linked Facebook, Twitter and YouTube accounts.
 * It listens to the auth center while its view exists, so auth changes made elsewhere update the
 * rows.
 */
public class ProfileSettingsFragment extends android.support.v4.app.Fragment implements AuthListener {

    /**
     * Set in onAttach by casting, so the host must be a NorratiaActivity. The handlers use it for
     * connectivity checks, for its framework fragment manager (dialogs) and for its tab fragment
     * manager (navigation).
     */
    NorratiaActivity activity;

    /**
     * norratiaLogout creates a new instance for each sign-out, since an AsyncTask can be executed
     * only once.
     */
    final class LogoutTask extends AsyncTask<Void, Void, Void> {

        private ProfileSettingsFragment fragment = ProfileSettingsFragment.this;

        /**
         * Sends ApiClient's logoutUser request with an empty parameter list. A non-200 status or
         * any exception logs and returns early, leaving the profile keys in place so the screen
         * still shows the user signed in. Only a 200 clears the keys and navigates back, and the
         * result is null on every path.
         */
        private Void performLogout() {
            ArrayList creds = new ArrayList();
            HttpPost post = ApiClient.createPostRequest("logoutUser", creds);

            try {
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(post);

                // The body is read before the status check so that a failing response can be
                // logged.
                String responseString = EntityUtils.toString(response.getEntity(), "utf-8");

                // Any other status counts as failure, including other 2xx codes such as 204.
                if (response.getStatusLine().getStatusCode() != 200) {
                    Norratia.NorratiaLog.debug("Bad status code " + response.getStatusLine().getStatusCode() + " in create profile task.");
                    Norratia.NorratiaLog.debug("  responseString: " + responseString);
                    return null;
                }
            } 
            catch (Exception e) {
                Norratia.NorratiaLog.debug("Error in Norratia logout task.");
                e.printStackTrace();
                return null;
            }

            // Removing any one of these three keys is enough for refreshNorratiaAuthState to show
            // the signed-out row.
            Norratia.getPreferences().edit().remove("profileUsername").remove("profileUserToken").remove("profileEmail").apply();

            // The tab manager belongs to the main thread.
            fragment.activity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.activity.getTabFragmentManager().returnToFragment(ProfileFragment.class);
                }
            });

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return performLogout();
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after every background run, success or not. After a
            // successful logout the keys are gone and the row switches to sign-in; after a failure
            // it redraws the same signed-in row.
            fragment.refreshNorratiaAuthState();
        }
        
    }

    /**
     * Set in onCreateView. The refreshes and auth callbacks dereference these fields, so none of
     * them may run before the view exists.
     */
    private View rootView;

    private TextView norratiaUsernameText;
    private TextView facebookUsernameText;
    private TextView twitterUsernameText;
    private TextView youtubeUsernameText;
    private TextView norratiaSignOutButton;
    
    /**
     * Package-private so the button updater classes can restyle these buttons and swap their click
     * listeners.
     */
    TextView facebookSignOutButton;
    TextView twitterSignOutButton;
    TextView youtubeSignOutButton;

    @Override
    public void onAttach(Activity attachedActivity) {
        super.onAttach(attachedActivity);
        activity = (NorratiaActivity) attachedActivity;
    }

    /**
     * Only the presence of facebook_token is checked, not its value. The username label is filled
     * only when signed in; the signed-out text comes from facebookAuthChanged.
     */
    private void refreshFacebookAuthState() {
        boolean facebookSignedIn = Norratia.getPreferences().contains("facebook_token");
        if(facebookSignedIn) {
            facebookAuthChanged(true);
            facebookUsernameUpdated();
        } else {
            facebookAuthChanged(false);
        }
    }

    private void refreshNorratiaAuthState() {
        // All three profile keys must be present. For example, a stored username and email with no
        // profileUserToken counts as signed out.
        boolean signedIn = (Norratia.getPreferences().contains("profileUsername")
                         && Norratia.getPreferences().contains("profileEmail")
                         && Norratia.getPreferences().contains("profileUserToken"));

        if (signedIn) {
            norratiaAuthChanged(true);
        } else {
            norratiaAuthChanged(false);
        }
    }

    private void refreshTwitterAuthState() {
        boolean twitterSignedIn = Norratia.getPreferences().contains("twitter_token");
        if(twitterSignedIn) {
            twitterAuthChanged(true);
            twitterUsernameUpdated();
        } else {
            twitterAuthChanged(false);
        }
    }

    private void refreshYoutubeAuthState() {
        boolean youtubeSignedIn = Norratia.getPreferences().contains("youtube_token");
        if(youtubeSignedIn) {
            youtubeAuthChanged(true);
            youtubeUsernameUpdated();
        } else {
            youtubeAuthChanged(false);
        }
    }

    @Override
    public void facebookAuthChanged(final boolean connected) {

        facebookUsernameText.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    facebookUsernameText.setText(Norratia.getLocalizedString("norratiaNoAccountLinked"));                    
                }
            }
        });

        facebookSignOutButton.post(new FacebookButtonUpdater(this, connected));

    }

    @Override
    public void facebookUsernameUpdated() {

        facebookUsernameText.post(new Runnable() {
            @Override
            public void run() {
                // The preference is read when the runnable runs, not when it is posted; an absent
                // FacebookUsername gives an empty label.
                facebookUsernameText.setText(Norratia.getPreferences().getString("FacebookUsername", ""));                
            }
        });
    }

    /**
     * Unlike the other three auth callbacks, this one writes to the views directly, so it must run
     * on the main thread. The edit-profile row and its divider are visible only while signed in.
     * When signed out, both the label and the button show the sign-in string.
     */
    public void norratiaAuthChanged(boolean signedIn) {
        if (signedIn) {
            rootView.findViewById(Norratia.getResourceId("id", "editProfileLayout")).setVisibility(View.VISIBLE);
            rootView.findViewById(Norratia.getResourceId("id", "firstDivider")).setVisibility(View.VISIBLE);
            norratiaUsernameText.setText(Norratia.getPreferences().getString("profileUsername", ""));                
            norratiaSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
            norratiaSignOutButton.setText(Norratia.getLocalizedString("norratiaSignOut"));
            // Captured because inside the anonymous listener below, this refers to the listener
            // rather than the fragment.
            final ProfileSettingsFragment settingsFragment = this;
            norratiaSignOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignOutConfirmDialog dialog = new SignOutConfirmDialog("Norratia", settingsFragment);
                    dialog.show(activity.getFragmentManager(), null);
                }
            });
        } else {
            rootView.findViewById(Norratia.getResourceId("id", "editProfileLayout")).setVisibility(View.GONE);
            rootView.findViewById(Norratia.getResourceId("id", "firstDivider")).setVisibility(View.GONE);
            norratiaUsernameText.setText(Norratia.getLocalizedString("norratiaSignIn"));                
            norratiaSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonActive"));
            norratiaSignOutButton.setText(Norratia.getLocalizedString("norratiaSignIn"));
            norratiaSignOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked here because norratiaLogin does no check of its own.
                    if (!Connectivity.isConnected(activity)) {
                        NoConnectionDialog dialog = new NoConnectionDialog();
                        dialog.show(activity.getFragmentManager(), null);
                    } else {
                        norratiaLogin();
                    }
                }
            });
        }
    }

    public void norratiaLogin() {
        // Show sign in view
        SignInFragment signInFragment = new SignInFragment();
        activity.getTabFragmentManager().showFragment(signInFragment);
    }

    /**
     * The LogoutTask is started only when a connection is present; otherwise the no-connection
     * dialog is shown.
     */
    public void norratiaLogout() {
        // Log out
        if (!Connectivity.isConnected(activity)) {
            NoConnectionDialog dialog = new NoConnectionDialog();
            dialog.show(activity.getFragmentManager(), null); 
        } else {
            LogoutTask task = new LogoutTask();
            task.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_profile_settings"), container, false);

        norratiaUsernameText = (TextView) rootView.findViewById(Norratia.getResourceId("id", "norratiaUsernameText"));
        facebookUsernameText = (TextView) rootView.findViewById(Norratia.getResourceId("id", "facebookUsernameText"));
        youtubeUsernameText = (TextView) rootView.findViewById(Norratia.getResourceId("id", "youtubeUsernameText"));
        twitterUsernameText = (TextView) rootView.findViewById(Norratia.getResourceId("id", "twitterUsernameText"));

        norratiaSignOutButton = (TextView) rootView.findViewById(Norratia.getResourceId("id", "norratiaSignOutButton"));
        facebookSignOutButton = (TextView) rootView.findViewById(Norratia.getResourceId("id", "facebookSignOutButton"));
        youtubeSignOutButton = (TextView) rootView.findViewById(Norratia.getResourceId("id", "youtubeSignOutButton"));
        twitterSignOutButton = (TextView) rootView.findViewById(Norratia.getResourceId("id", "twitterSignOutButton"));

        // These run only after every label and button has been looked up, since each refresh
        // writes to those fields.
        refreshNorratiaAuthState();
        refreshFacebookAuthState();
        refreshTwitterAuthState();
        refreshYoutubeAuthState();
        
        // The user can reach this only while signed in, because norratiaAuthChanged hides the row
        // when signed out.
        LinearLayout editProfileLayout = (LinearLayout) rootView.findViewById(Norratia.getResourceId("id", "editProfileLayout"));
        editProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileFragment editProfileFragment = new EditProfileFragment();
                activity.getTabFragmentManager().showFragment(editProfileFragment);
            }
        });
        
        LinearLayout tosLayout = (LinearLayout) rootView.findViewById(Norratia.getResourceId("id", "termsOfServiceLayout"));
        tosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // The terms and privacy rows both check connectivity, then open a WebFragment with
                // the page address in its "url" argument.
                if (!Connectivity.isConnected(activity)) {
                    NoConnectionDialog dialog = new NoConnectionDialog();
                    dialog.show(activity.getFragmentManager(), null);
                } else {
                    WebFragment tosFragment = new WebFragment();
                    Bundle args = new Bundle();
                    args.putString("url", "https://www.videoapp.example/tos/");
                    tosFragment.setArguments(args);
                    
                    activity.getTabFragmentManager().showFragment(tosFragment);
                }
                
            }
        });
        
        LinearLayout privPolicyLayout = (LinearLayout) rootView.findViewById(Norratia.getResourceId("id", "privacyPolicyLayout"));
        privPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                if (!Connectivity.isConnected(activity)) {
                    NoConnectionDialog dialog = new NoConnectionDialog();
                    dialog.show(activity.getFragmentManager(), null);
                } else {
                    WebFragment tosFragment = new WebFragment();
                    Bundle args = new Bundle();
                    args.putString("url", "https://www.videoapp.example/privacy/");
                    tosFragment.setArguments(args);
                    
                    activity.getTabFragmentManager().showFragment(tosFragment);
                }
                
            }
        });
        
        // Registered last, after every view field is set, so no callback finds those fields null.
        Norratia.getAuthCenter().addListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the registration made in onCreateView so that callbacks stop once the cached
        // views belong to a destroyed hierarchy.
        Norratia.getAuthCenter().removeListener(this);
    }

    /**
     * Reruns the four refreshes in the same order as onCreateView. It relies on the view fields,
     * so onCreateView must have run first.
     */
    public void reload() {
        refreshNorratiaAuthState();
        refreshFacebookAuthState();
        refreshTwitterAuthState();
        refreshYoutubeAuthState();
    }

    @Override
    public void twitterAuthChanged(final boolean connected) {

        twitterUsernameText.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    twitterUsernameText.setText(Norratia.getLocalizedString("norratiaNoAccountLinked"));                    
                }
            }
        });

        twitterSignOutButton.post(new TwitterButtonUpdater(this, connected));

    }

    @Override
    public void twitterUsernameUpdated() {
        twitterUsernameText.post(new Runnable() {
            @Override
            public void run() {
                // Reads TwitterUsername when the runnable runs; an absent key gives an empty
                // label.
                twitterUsernameText.setText(Norratia.getPreferences().getString("TwitterUsername", ""));                
            }
        });
    }

    @Override
    public void youtubeAuthChanged(final boolean connected) {
        youtubeUsernameText.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    youtubeUsernameText.setText(Norratia.getLocalizedString("norratiaNoAccountLinked"));                    
                }
            }
        });

        youtubeSignOutButton.post(new YoutubeButtonUpdater(this, connected));
    }

    @Override
    public void youtubeUsernameUpdated() {
        youtubeUsernameText.post(new Runnable() {
            @Override
            public void run() {
                // The key here is YouTubeUsername, capitalised differently from the youtube_token
                // key used for the signed-in check.
                youtubeUsernameText.setText(Norratia.getPreferences().getString("YouTubeUsername", ""));                
            }
        });
    }

}
