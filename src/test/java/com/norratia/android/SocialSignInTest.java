/*
 * Signs in to Facebook, Twitter and YouTube from the profile settings screen. setUp opens the
 * profile tab and follows its settings link; signIn taps a network's row button and waits for the
 * SDK to start WebActivity, which the test then builds itself because Robolectric only records
 * started activities. authorise acts as the player at the provider: it fetches the login page with
 * a user name, takes the 302 without following it, and hands the Location to the login web view's
 * client as if the page had navigated there. login and authorise are static so ShareTest reuses
 * them for YouTube.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(SdkTestRunner.class)
public class SocialSignInTest {
    private NorratiaActivity activity;
    private ProfileSettingsFragment settings;

    @Before
    public void setUp() {
        Host.startSdk();
        // Tokens from earlier tests are cleared so every row starts signed out and a tap on its
        // button signs in.
        Norratia.getPreferences().edit().clear().commit();
        activity = NorratiaActivityTest.openProfileTab();
        ProfileFragment profile = (ProfileFragment) activity.getTabFragmentManager().getFragment(1);
        WatchAndPlaybackTest.click(profile.webView, "kc-settings://{}");
        settings = (ProfileSettingsFragment) activity.getTabFragmentManager().getFragment(1);
    }

    private TextView view(String id) {
        return (TextView) settings.getView().findViewById(Norratia.getResourceId("id", id));
    }

    /** Taps the row's button and returns the login screen the SDK opened. */
    private ActivityController<WebActivity> signIn(String network) throws Exception {
        // The row's one button reads Sign In while signed out, and a tap then starts the login
        // screen.
        view(network + "SignOutButton").performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; waiting until one
        // appears covers a start that happens after the click returns.
        Host.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(WebActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(WebActivity.class, started[0]).setup();
    }

    static LoginFragment login(ActivityController<WebActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the activity attach its login fragment before it is looked up by id.
        return (LoginFragment) controller.get().getSupportFragmentManager().findFragmentById(12321);
    }

    /** The player signs in at the provider as user; the provider sends the page to the callback. */
    static void authorise(LoginFragment login, String user) throws Exception {
        String page = shadowOf(login.webView).getLastLoadedUrl();
        // Redirects are not followed so the Location header, the provider's callback address, can
        // be given to the web view instead of being fetched here.
        HttpURLConnection connection = (HttpURLConnection) new URL(page + "&user=" + user).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, connection.getHeaderField("Location"));
    }

    private void signsIn(String network, String loginPage, String user, String tokenKey) throws Exception {
        ActivityController<WebActivity> controller = signIn(network);
        LoginFragment login = login(controller);
        assertTrue(shadowOf(login.webView).getLastLoadedUrl().startsWith(loginPage));
        authorise(login, user);
        // After the callback, the row must show the user's name, switch its button to Sign Out,
        // store the token under tokenKey and finish the login activity.
        Host.waitFor(() -> user.equals(view(network + "UsernameText").getText().toString()));
        assertEquals("Sign Out", view(network + "SignOutButton").getText().toString());
        assertTrue(Norratia.getPreferences().contains(tokenKey));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void facebookTwitterAndYoutubeSignIn() throws Exception {
        signsIn("facebook", "https://www.facebook.com/dialog/oauth?client_id=fb-app&", "Dana", "facebook_token");
        signsIn("twitter", "https://api.twitter.com/oauth/authorize?oauth_token=", "Tess", "twitter_token");
        signsIn("youtube", "https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=yt-client&", "Yuri", "youtube_token");
        // getYoutubeAuth(false) must return the token stored under youtube_token unchanged.
        assertEquals(Norratia.getPreferences().getString("youtube_token", null), Norratia.getAuthCenter().getYoutubeAuth(false));
    }

    @Test
    public void backOnTheLoginPageReportsTheCancellation() throws Exception {
        List<String> heard = new ArrayList<String>();
        // A dynamic proxy records every AuthListener call as its method name and first argument,
        // so any callback shows up in heard whatever the interface declares.
        Norratia.getAuthCenter().addListener((AuthListener) Proxy.newProxyInstance(AuthListener.class.getClassLoader(),
                new Class<?>[] {AuthListener.class}, (proxy, method, args) -> heard.add(method.getName() + " " + args[0])));
        ActivityController<WebActivity> controller = signIn("facebook");
        login(controller);
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the login page must report exactly one facebookAuthChanged false and leave the
        // row signed out with no token stored.
        assertEquals(Arrays.asList("facebookAuthChanged false"), heard);
        assertEquals("No account linked", view("facebookUsernameText").getText().toString());
        assertEquals("Sign In", view("facebookSignOutButton").getText().toString());
        assertFalse(Norratia.getPreferences().contains("facebook_token"));

        // the login page is recreated, as on a rotation, before Back
        controller = signIn("youtube");
        login(controller);
        // recreate rebuilds the activity as a configuration change would; the cancellation must
        // still be reported exactly once, from the new instance.
        controller.recreate();
        login(controller);
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("facebookAuthChanged false", "youtubeAuthChanged false"), heard);
    }

    @Test
    public void signOutAsksThenClearsTheNetwork() throws Exception {
        signsIn("twitter", "https://api.twitter.com/oauth/authorize?oauth_token=", "Tess", "twitter_token");
        view("twitterSignOutButton").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign out of Twitter?", shadowOf(confirm).getMessage().toString());
        // Confirming must clear both the token and the stored TwitterUsername, and reset the row's
        // text.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No account linked", view("twitterUsernameText").getText().toString());
        assertFalse(Norratia.getPreferences().contains("twitter_token"));
        assertFalse(Norratia.getPreferences().contains("TwitterUsername"));
    }

    @Test
    public void offlineSignInShowsTheNoConnectionDialog() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device report no connection when the row's button is
        // tapped.
        shadowOf(cm).setActiveNetworkInfo(null);
        view("youtubeSignOutButton").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Internet Connection", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
