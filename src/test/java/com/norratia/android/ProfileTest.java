/*
 * Drives the profile tab through its web view: each test starts the SDK, registers playable media
 * and opens the profile tab, then feeds custom-scheme links to the page's WebViewClient and checks
 * which fragment sits on top of tab 1. The helper top() reads that tab on every call, so each
 * assertion sees whatever the last click or Back left there. Links are built with
 * WatchAndPlaybackTest's helpers, so the player link here carries a single video object rather
 * than a playlist.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(SdkTestRunner.class)
public class ProfileTest {
    private NorratiaActivity activity;

    @Before
    public void setUp() {
        Host.startSdk();
        // Media is registered before any player link is clicked, because Robolectric's shadow
        // media player only plays addresses it was told about beforehand.
        WatchAndPlaybackTest.registerMedia();
        activity = NorratiaActivityTest.openProfileTab();
    }

    /**
     * Returns whatever fragment tab 1 shows now, which changes as links push screens and Back pops
     * them.
     */
    private Object top() {
        return activity.getTabFragmentManager().getFragment(1);
    }

    @Test
    public void theProfileTabLoadsTheProfileAndItsLinksOpenTheirScreens() throws Exception {
        ProfileFragment profile = (ProfileFragment) top();
        assertTrue(shadowOf(profile.webView).getLastLoadedUrl().startsWith("https://www.uploadservice.example/api/profile/?"));
        // links[i] must open screens[i]; the two arrays are paired by index, so a new case needs
        // an entry in both at the same position.
        String[] links = {"kc-create://{}", "kc-signin://{}", "kc-settings://{}",
                WatchAndPlaybackTest.playerLink(WatchAndPlaybackTest.video("A", "v1")),
                "kc-web://https://www.uploadservice.example/api/profile/?target_user=bob"};
        Class<?>[] screens = {CreateProfileFragment.class, SignInFragment.class, ProfileSettingsFragment.class,
                PlaylistFragment.class, ProfileOtherFragment.class};
        for (int i = 0; i < links.length; i++) {
            WatchAndPlaybackTest.click(profile.webView, links[i]);
            assertEquals(screens[i], top().getClass());
            // Back, then an idle main looper, pops the pushed screen; the idle lets posted
            // fragment work run before the check, so every link starts from the same profile page.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(profile, top());
        }
    }

    @Test
    public void anotherPlayersProfileOpensItsFollowersAndVideos() throws Exception {
        ProfileFragment profile = (ProfileFragment) top();
        WatchAndPlaybackTest.click(profile.webView, "kc-web://https://www.uploadservice.example/api/profile/?target_user=bob");
        ProfileOtherFragment bob = (ProfileOtherFragment) top();
        // The page address keeps target_user=bob and gains further query parameters after the '&'.
        assertTrue(shadowOf(bob.webView).getLastLoadedUrl().startsWith("https://www.uploadservice.example/api/profile/?target_user=bob&"));

        WatchAndPlaybackTest.click(bob.webView, "kc-web://https://www.uploadservice.example/api/follow/followerlist/?target_user=bob");
        ProfileOtherFragment followers = (ProfileOtherFragment) top();
        assertTrue(shadowOf(followers.webView).getLastLoadedUrl().startsWith("https://www.uploadservice.example/api/follow/followerlist/?target_user=bob&"));

        // reload() must load the follower-list address again with its target_user intact.
        followers.reload();
        assertTrue(shadowOf(followers.webView).getLastLoadedUrl().startsWith("https://www.uploadservice.example/api/follow/followerlist/?target_user=bob&"));

        WatchAndPlaybackTest.click(followers.webView, WatchAndPlaybackTest.playerLink(WatchAndPlaybackTest.video("A", "v1")));
        assertEquals(PlaylistFragment.class, top().getClass());
    }

    @Test
    public void aProfileLinkWithoutATargetUserOpensNothing() throws Exception {
        // target_user= with an empty value; clicking it from the profile, from another player's
        // profile or from the player's bottom page must leave the same fragment on top.
        String noUser = "kc-web://https://www.uploadservice.example/api/profile/?target_user=";
        ProfileFragment profile = (ProfileFragment) top();
        WatchAndPlaybackTest.click(profile.webView, noUser);
        assertEquals(profile, top());

        WatchAndPlaybackTest.click(profile.webView, "kc-web://https://www.uploadservice.example/api/profile/?target_user=bob");
        ProfileOtherFragment bob = (ProfileOtherFragment) top();
        WatchAndPlaybackTest.click(bob.webView, noUser);
        assertEquals(bob, top());

        WatchAndPlaybackTest.click(bob.webView, WatchAndPlaybackTest.playerLink(WatchAndPlaybackTest.video("A", "v1")));
        PlaylistFragment player = (PlaylistFragment) top();
        // The player's bottom web view handles links too, so the empty-user case is checked there
        // as well.
        WatchAndPlaybackTest.click(player.intermediateBottom, noUser);
        assertEquals(player, top());
    }
}
