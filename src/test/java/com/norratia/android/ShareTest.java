/*
 * Exercises the share screen end to end against StandInServer. setUp clears preferences, records
 * eight 1280x720 frames with encoders sized to match, and opens the activity on its first page to
 * find the ShareFragment by the ViewPager's fragment tag. Tests tap buttons by resource id name,
 * wait until the progressText label shows a final result, then inspect the objects and video state
 * the server kept and the messages Host collected for the game. tearDown resets the server's fault
 * switches because StandInServer.get() returns one instance that outlives each test.
 */
package com.norratia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(SdkTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private Video video;
    private NorratiaActivity activity;
    private ShareFragment share;

    @Before
    public void setUp() {
        Host.startSdk();
        // Clearing preferences drops any sign-in token left by an earlier test, so YouTube starts
        // signed out here.
        Norratia.getPreferences().edit().clear().commit();
        // The encoders must match the 1280x720 size given to startRecording, since their buffers
        // hold exactly one frame of that size.
        RecordingTest.registerEncoders(1280, 720);
        // eight 1280x720 frames: 11,059,200 bytes, three parts of at most 5 MiB
        Norratia.startRecording(1280, 720, null);
        for (int i = 0; i < 8; i++) {
            int[] pixels = new int[1280 * 720];
            java.util.Arrays.fill(pixels, Color.rgb(30 * i, 100, 200));
            Norratia.writeFrame(new CapturedFrame(new FrameData(1280, 720, pixels)));
        }
        video = Norratia.stopRecording();
        activity = NorratiaActivityTest.open(0).get();
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the fragment at page 0.
        share = (ShareFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + activity.viewPager.getId() + ":0");
    }

    @After
    public void tearDown() {
        // Faults set by one test are undone here so the next test starts against a server that
        // answers normally.
        StandInServer.get().refuseCredentials = false;
        StandInServer.get().failOnce.clear();
    }

    private <T> T view(String id) {
        @SuppressWarnings("unchecked")
        T view = (T) share.getView().findViewById(Norratia.getResourceId("id", id));
        return view;
    }

    private void tap(String id) {
        ((android.view.View) view(id)).performClick();
        // Idling the main looper runs work the click posted before the caller checks its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForResult(String text) throws Exception {
        // Blocks through Host.waitFor until the progressText label reads exactly this text.
        Host.waitFor(() -> text.equals(((TextView) view("progressText")).getText().toString()));
    }

    @Test
    public void aRecordingUploadsInThreePartsAndIsSharedToYoutube() throws Exception {
        assertTrue(((ImageButton) view("thumbnailButton")).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        tap("thumbnailButton");
        // Tapping the thumbnail starts a replay whose video_url extra is the recorded file's path.
        Intent replay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(video.getVideoFile().getPath(), replay.getStringExtra("video_url"));

        tap("youtube");
        // The first YouTube tap starts sign-in in a WebActivity; the test builds it, authorises as
        // Yuri and waits for the signed-in state before tapping YouTube again.
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<WebActivity> login = Robolectric.buildActivity(WebActivity.class, signIn).setup();
        SocialSignInTest.authorise(SocialSignInTest.login(login), "Yuri");
        Host.waitFor(() -> Norratia.getAuthCenter().isSignedIn("YouTube"));
        tap("youtube");

        ((EditText) view("description")).setText("Best dance");
        tap("share");
        waitForResult("Upload finished");

        StandInServer server = StandInServer.get();
        // The server must hold exactly the file's bytes under norratia-videos/<id> and the
        // thumbnail's under norratia-thumbnails/<id>-thumbnail, so the three parts were joined
        // back in order.
        assertArrayEquals(Files.readAllBytes(video.getVideoFile().toPath()), server.objects.get("norratia-videos/" + video.videoId));
        assertArrayEquals(Files.readAllBytes(video.getThumbnailFile().toPath()),
                server.objects.get("norratia-thumbnails/" + video.videoId + "-thumbnail"));
        assertEquals("shared to YouTube", server.videoState(video.videoId));
        assertEquals("Best dance", video.title);

        assertEquals(1, Host.unity("_NorratiaVideoWillBeginUploading").size());
        List<String> progress = Host.unity("_NorratiaVideoUploadProgressed");
        // Progress messages must never decrease and must end at 1.0 within 1e-6.
        double last = 0;
        for (String message : progress) {
            double value = new JSONObject(message).getDouble("progress");
            assertTrue(value >= last);
            last = value;
        }
        assertEquals(1.0, last, 1e-6);
        assertTrue(new JSONObject(Host.unity("_NorratiaVideoFinishedUploading").get(0)).getBoolean("success"));
        JSONObject shared = new JSONObject(Host.unity("_NorratiaVideoSharedTo").get(0));
        assertEquals("Youtube", shared.getString("networkName"));
        assertTrue(shared.getBoolean("success"));
        assertEquals(1, Host.unity("_NorratiaVideoSharedToYoutube").size());
    }

    @Test
    public void refusedCredentialsAreTriedThreeMoreTimesThenRetryUploads() throws Exception {
        // With credentials refused, the first try and three retries all fail, leaving
        // uploadRetryCount at 4 and the retry button visible; allowing credentials again lets a
        // retry tap finish.
        StandInServer.get().refuseCredentials = true;
        tap("share");
        waitForResult("Upload failed");
        assertEquals(4, video.uploadRetryCount);
        assertEquals(android.view.View.VISIBLE, ((android.view.View) view("retry")).getVisibility());
        assertTrue(!new JSONObject(Host.unity("_NorratiaVideoFinishedUploading").get(0)).getBoolean("success"));

        StandInServer.get().refuseCredentials = false;
        tap("retry");
        waitForResult("Upload finished");
    }

    /** Each fault hits its request once on the way; the upload is tried again and finishes. */
    private void uploadsDespite(String first, int firstStatus, String second, int secondStatus) throws Exception {
        // Keys are fragments of a request address and values the status the server answers once;
        // with two faults queued, the upload must still finish with uploadRetryCount at 2.
        StandInServer.get().failOnce.put(first, firstStatus);
        StandInServer.get().failOnce.put(second, secondStatus);
        tap("share");
        waitForResult("Upload finished");
        assertEquals(2, video.uploadRetryCount);
    }

    @Test
    public void anEmptyVideoIdAnswerAndAFailedCompletionAreTriedAgain() throws Exception {
        // Faults hit the upload-params call with status 200 and the request carrying uploadId=
        // with 500; the stored video must still equal the file byte for byte.
        uploadsDespite("/api/uploadParamsVideo/", 200, "?uploadId=", 500);
        assertArrayEquals(Files.readAllBytes(video.getVideoFile().toPath()),
                StandInServer.get().objects.get("norratia-videos/" + video.videoId));
    }

    @Test
    public void anEmptyInitiateAnswerAndAFailedCompletionPostAreTriedAgain() throws Exception {
        // After faults on the ?uploads request and the completion post, the server must still mark
        // the video as uploaded.
        uploadsDespite("?uploads", 200, "/api/uploadCompletedVideo/", 500);
        assertEquals("uploaded", StandInServer.get().videoState(video.videoId));
    }

    @Test
    public void offlineShareShowsTheNoConnectionDialog() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device report no connection when share is tapped.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap("share");
        assertEquals("No Internet Connection", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
