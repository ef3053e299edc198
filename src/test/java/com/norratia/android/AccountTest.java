/*
 * Robolectric tests of the profile account screens, some of which also post straight to the
 * server. Each test starts the SDK with cleared preferences and opens the Profile tab, then
 * reaches the create, sign-in, forgot-password and settings screens by sending kc- links to the
 * profile web view. Screens replace one another in tab 1 of the tab fragment manager, which top
 * reads. Server replies arrive after the click returns, so tests poll with Host.waitFor, which
 * idles the main looper until a field error, a dialog or a stored preference appears.
 * createProfile gives each test a fresh username so runs don't collide on the server.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(SdkTestRunner.class)
public class AccountTest {
    private NorratiaActivity activity;
    private ProfileFragment profile;

    @Before
    public void setUp() {
        Host.startSdk();
        // Cleared so no signed-in profile from an earlier test carries over.
        Norratia.getPreferences().edit().clear().commit();
        activity = NorratiaActivityTest.openProfileTab();
        profile = (ProfileFragment) top();
    }

    private Fragment top() {
        // Index 1 is the Profile tab in mode 1, whose bar reads Watch, Profile, Close.
        return activity.getTabFragmentManager().getFragment(1);
    }

    private Fragment open(String link) {
        WatchAndPlaybackTest.click(profile.webView, link);
        return top();
    }

    private static EditText field(Fragment fragment, String id) {
        return (EditText) fragment.getView().findViewById(Norratia.getResourceId("id", id));
    }

    private static void click(Fragment fragment, String id) {
        fragment.getView().findViewById(Norratia.getResourceId("id", id)).performClick();
        // Idles the main looper so work the click posted runs before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets a posted dialog appear; this is null until some dialog has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void waitForError(final EditText field) throws Exception {
        Host.waitFor(() -> field.getError() != null);
    }

    private static void waitForDialog(final String title) throws Exception {
        // Checks the title too, because an earlier dialog may still be the latest one.
        Host.waitFor(() -> dialog() != null && title.equals(shadowOf(dialog()).getTitle().toString()));
    }

    private static String unique() {
        // A p and ten hex digits, eleven characters in all, past the five-character minimum and
        // unlikely to be taken already.
        return "p" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Creates a profile through the create screen, as a player would. */
    private String createProfile() throws Exception {
        String name = unique();
        Fragment create = open("kc-create://{}");
        field(create, "username").setText(name);
        field(create, "password").setText("secret1");
        field(create, "email").setText(name + "@mail.example");
        click(create, "createProfile");
        // Creating first asks the player to confirm the email in a dialog; its positive button
        // goes ahead.
        assertEquals("Is your email correct?", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the account exists, the tab pops back to the profile fragment.
        Host.waitFor(() -> top() == profile);
        return name;
    }

    private static JSONObject post(String endpoint, String... params) throws Exception {
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // params alternate name and value, so their count must be even.
        for (int i = 0; i < params.length; i += 2) pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
        // Goes straight to the server, outside the SDK's screens, and parses the reply body as
        // JSON.
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(ApiClient.createPostRequest(endpoint, pairs)).getEntity()));
    }

    @Test
    public void createProfileChecksLocallyAndOnTheServerThenCreatesTheAccount() throws Exception {
        String taken = createProfile();
        // The new profile is stored as signed in, and the profile page reloads with a user token.
        assertEquals(taken, Norratia.getPreferences().getString("profileUsername", null));
        assertTrue(shadowOf(profile.webView).getLastLoadedUrl().contains("user_token="));

        Fragment create = open("kc-create://{}");
        field(create, "username").setText("abc");
        field(create, "email").setText("not-an-email");
        click(create, "createProfile");
        // Both errors come from local checks, set during the click with no wait.
        assertEquals("Usernames must be at least 5 characters.", field(create, "username").getError().toString());
        assertEquals("Please enter a valid email address.", field(create, "email").getError().toString());

        EditText username = field(create, "username");
        username.setText(taken);
        // Losing focus on the username field starts the server's availability check; its error
        // only appears after the reply, hence the wait.
        username.getOnFocusChangeListener().onFocusChange(username, false);
        waitForError(username);
        assertEquals("That username is already in use.", username.getError().toString());
    }

    @Test
    public void signInRefusesAWrongPasswordAndStoresTheProfileOnSuccess() throws Exception {
        String name = createProfile();
        // Signs out locally, so the upload posted next belongs to no profile.
        Norratia.getPreferences().edit().clear().commit();
        // An upload made while signed out makes the later sign-in show the Unclaimed Videos
        // dialog.
        post("uploadParamsVideo", "title", "made before signing in");

        Fragment signIn = open("kc-signin://{}");
        field(signIn, "username").setText(name);
        field(signIn, "password").setText("wrong-password");
        click(signIn, "signIn");
        waitForDialog("Sign In Error");
        assertEquals("Incorrect password.", shadowOf(dialog()).getMessage().toString());

        field(signIn, "password").setText("secret1");
        click(signIn, "signIn");
        waitForDialog("Unclaimed Videos");
        assertEquals(name, Norratia.getPreferences().getString("profileUsername", null));
        // A successful sign-in pops the screen back to the profile.
        assertEquals(profile, top());
        assertTrue(shadowOf(profile.webView).getLastLoadedUrl().contains("user_token="));
    }

    @Test
    public void forgotPasswordMarksAnEmptyFieldAndSendsTheReset() throws Exception {
        String name = createProfile();
        Fragment signIn = open("kc-signin://{}");
        // The forgot-password link sits in a web view inside the sign-in screen, so the link is
        // clicked in that view.
        WatchAndPlaybackTest.click((android.webkit.WebView) signIn.getView().findViewById(Norratia.getResourceId("id", "forgotPassword")),
                "kc-forgotpassword://{}");
        Fragment forgot = top();
        click(forgot, "resetPassword");
        // An empty field is caught locally, before any request.
        assertEquals("Please enter your username or email.", field(forgot, "usernameOrEmail").getError().toString());
        field(forgot, "usernameOrEmail").setText(name);
        click(forgot, "resetPassword");
        waitForDialog("Email Sent");
    }

    @Test
    public void settingsSignOutAndCredentialChanges() throws Exception {
        String name = createProfile();
        ProfileSettingsFragment settings = (ProfileSettingsFragment) open("kc-settings://{}");
        TextView row = (TextView) settings.getView().findViewById(Norratia.getResourceId("id", "norratiaUsernameText"));
        assertEquals(name, row.getText().toString());

        click(settings, "editProfileLayout");
        click(top(), "changePasswordLayout");
        Fragment change = top();
        field(change, "currentPasswordEditText").setText("not-it");
        field(change, "newCredEditText").setText("secret2");
        field(change, "newCredAgainEditText").setText("secret3");
        click(change, "changeCredButton");
        // The mismatch is caught locally, while a wrong current password is only caught by the
        // server, hence the wait that follows.
        assertEquals("The new passwords do not match.", field(change, "newCredAgainEditText").getError().toString());
        field(change, "newCredAgainEditText").setText("secret2");
        click(change, "changeCredButton");
        waitForError(field(change, "currentPasswordEditText"));
        assertEquals("Incorrect password.", field(change, "currentPasswordEditText").getError().toString());
        field(change, "currentPasswordEditText").setText("secret1");
        click(change, "changeCredButton");
        waitForDialog("Success");
        // Confirms through the server that the new password now signs in.
        assertEquals(name, post("loginUser", "email_or_username", name, "password", "secret2").getString("username"));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        click(top(), "changeEmailLayout");
        change = top();
        field(change, "currentPasswordEditText").setText("secret2");
        field(change, "newCredEditText").setText(name + "@other.example");
        field(change, "newCredAgainEditText").setText(name + "@other.example");
        click(change, "changeCredButton");
        // Waits on the stored email, which changes only once the server accepts it.
        Host.waitFor(() -> (name + "@other.example").equals(Norratia.getPreferences().getString("profileEmail", null)));
        assertEquals("Your email was changed.", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Back pops the edit screen, returning to settings.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        click(settings, "norratiaSignOutButton");
        assertEquals("Sign out of Norratia?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-out resets the username row to Sign In and removes the stored user token.
        Host.waitFor(() -> "Sign In".equals(row.getText().toString()));
        assertNull(Norratia.getPreferences().getString("profileUserToken", null));
    }
}
