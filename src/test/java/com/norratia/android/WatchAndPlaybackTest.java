/*
 * Plays videos from the watch tab and from ReplayActivity on Robolectric's shadow media player.
 * Static helpers are shared with the profile, share and sign-in tests: registerMedia gives three
 * addresses a 5-second length, video and playerLink build the JSON and kc-player link a page would
 * send, and click feeds a link to a web view's client and then idles the main looper. The shadow
 * SurfaceView does not create a surface by itself, so tests call surfaceReady to fire the holder's
 * callbacks before checking playback.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(SdkTestRunner.class)
public class WatchAndPlaybackTest {
    private static final String MEDIA = "https://www.uploadservice.example/media/";

    private NorratiaActivity activity;

    /** The media a device would play at those addresses. */
    static void registerMedia() {
        for (String id : new String[] {"v1", "v2", "v3"}) {
            // MediaInfo(5000, 0) gives each video a 5000 ms duration and no preparation delay,
            // which is why tests idle six seconds to reach an end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + id + ".mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
    }

    @Before
    public void setUp() {
        Host.startSdk();
        registerMedia();
        activity = NorratiaActivityTest.open(1).get();
    }

    static String video(String title, String id) {
        // Builds the JSON by concatenation with no escaping, so title and id must hold no quotes
        // or backslashes.
        return "{\"title\":\"" + title + "\",\"video_url\":\"" + MEDIA + id + ".mp4\",\"video_id\":\"" + id + "\"}";
    }

    static void click(WebView page, String link) {
        // Calls shouldOverrideUrlLoading directly, the path a tapped link takes in the page, then
        // idles so fragment changes the SDK posts are done before returning.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String playerLink(String json) throws Exception {
        return "kc-player://" + URLEncoder.encode(json, "UTF-8");
    }

    /** The device creates the surface that the player asked for. */
    static void surfaceReady(PlayerFragment player) {
        SurfaceView surface = player.getVideoSurface();
        // Calls surfaceCreated on every callback registered on the fake holder, in registration
        // order, then idles so playback started from them runs.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(PlayerFragment player) {
        return ((TextView) player.getControllerView().findViewById(Norratia.getResourceId("id", "title_text"))).getText().toString();
    }

    private PlaylistFragment openPlaylist() throws Exception {
        WatchFragment watch = (WatchFragment) activity.getTabFragmentManager().getFragment(0);
        assertTrue(shadowOf(watch.webView).getLastLoadedUrl()
                .startsWith("https://www.uploadservice.example/api/watch/?developer_key=dev-key"));
        // start_pos 1 counts from zero: playback begins at B, the second of three, and the title
        // shows 2/3.
        click(watch.webView, playerLink("{\"start_pos\":1,\"videos\":[" + video("A", "v1") + "," + video("B", "v2") + ","
                + video("C", "v3") + "]}"));
        PlaylistFragment player = (PlaylistFragment) activity.getTabFragmentManager().getFragment(0);
        surfaceReady(player);
        return player;
    }

    @Test
    public void aPlayerLinkPlaysThePlaylistFromItsStartAndBackAfterTheLast() throws Exception {
        PlaylistFragment player = openPlaylist();
        assertEquals("B - 2/3", title(player));
        assertTrue(player.player.isPlaying());
        assertTrue(shadowOf(player.intermediateBottom).getLastLoadedUrl().contains("video_id=v2"));

        // nextVideo moves to C, shown as 3/3, and the bottom page reloads for video_id=v3.
        player.nextVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C - 3/3", title(player));
        assertTrue(player.player.isPlaying());
        assertTrue(shadowOf(player.intermediateBottom).getLastLoadedUrl().contains("video_id=v3"));

        player.prevVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B - 2/3", title(player));
        // From B, next goes to C, the last; idling six seconds lets its 5-second length run out,
        // after which tab 0 shows the watch page again.
        player.nextVideo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(activity.getTabFragmentManager().getFragment(0) instanceof WatchFragment);
    }

    @Test
    public void fullscreenHidesTheBottomPageAndShowsTheTitle() throws Exception {
        PlaylistFragment player = openPlaylist();
        // The controller is shown first so its fullscreen button can be clicked.
        player.getControllerView().show(0);
        player.getControllerView().findViewById(Norratia.getResourceId("id", "fullscreen")).performClick();
        assertEquals(View.GONE, player.intermediateBottom.getVisibility());
        assertEquals(View.VISIBLE, player.getControllerView().findViewById(Norratia.getResourceId("id", "title_bar")).getVisibility());
        // A second click on fullscreen brings the bottom page back.
        player.getControllerView().findViewById(Norratia.getResourceId("id", "fullscreen")).performClick();
        assertEquals(View.VISIBLE, player.intermediateBottom.getVisibility());
    }

    @Test
    public void bottomPageLinksOpenProfilesAndAskForSignIn() throws Exception {
        PlaylistFragment player = openPlaylist();
        // The kc-require-signin link carries its message URL-encoded, and %20 becomes a space in
        // the dialog text.
        click(player.intermediateBottom, "kc-require-signin://Sign%20in%20to%20comment");
        assertEquals("Sign in to comment", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        click(player.intermediateBottom, "kc-web://https://www.uploadservice.example/api/follow/followinglist/?target_user=alice");
        // A profile link from the bottom page replaces the player on tab 0 and leaves it not
        // playing.
        ProfileOtherFragment other = (ProfileOtherFragment) activity.getTabFragmentManager().getFragment(0);
        String url = shadowOf(other.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.uploadservice.example/api/follow/followinglist/?target_user=alice&"));
        assertFalse(player.player.isPlaying());
    }

    @Test
    public void playerJsonWithoutAVideoUrlShowsNoVideoAvailable() throws Exception {
        WatchFragment watch = (WatchFragment) activity.getTabFragmentManager().getFragment(0);
        // A player JSON without video_url shows a No Video Available dialog.
        click(watch.webView, playerLink("{\"title\":\"A\",\"video_id\":\"v1\"}"));
        assertEquals("No Video Available", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void replayPlaysTheVideoItsExtrasNameAndClosesAtItsEnd() {
        // ReplayActivity takes title, video_url and video_id as extras, and the title appears in
        // the controller's title_text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplayActivity.class)
                .putExtra("title", "My run").putExtra("video_url", MEDIA + "v1.mp4").putExtra("video_id", "v1");
        ActivityController<ReplayActivity> controller = Robolectric.buildActivity(ReplayActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PlayerFragment player = (PlayerFragment) controller.get().getSupportFragmentManager().findFragmentById(1234321);
        surfaceReady(player);
        assertTrue(player.player.isPlaying());
        assertEquals("My run", title(player));
        // Six idle seconds pass the 5-second media, at whose end the activity finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(controller.get().isFinishing());
    }
}
