/*
 * Robolectric tests of NorratiaActivity's tab bar, driven through its ActionBar. open builds the
 * activity with the given mode extra, runs it through setup and idles the main looper.
 * openProfileTab does the same in mode 1 and selects tab 1, and AccountTest reuses it. The tests
 * check the tab labels per mode, paging and swiping, the offline dialog, back navigation inside a
 * tab, and the Unity messages the game gets when the view appears and disappears.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(SdkTestRunner.class)
public class NorratiaActivityTest {

    @Before
    public void setUp() {
        Host.startSdk();
    }

    static ActivityController<NorratiaActivity> open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", mode);
        ActivityController<NorratiaActivity> controller = Robolectric.buildActivity(NorratiaActivity.class, intent).setup();
        // Runs work posted during setup before the test looks at the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the view in mode 1 on its Profile tab. */
    static NorratiaActivity openProfileTab() {
        NorratiaActivity activity = open(1).get();
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String[] tabs(ActionBar bar) {
        String[] texts = new String[bar.getTabCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = bar.getTabAt(i).getText().toString();
        }
        return texts;
    }

    private static boolean swipes(CustomViewPager pager) {
        // An ACTION_DOWN at (10, 10); the return value tells whether the pager took the touch,
        // which shows whether swiping is on.
        return pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void modeZeroShowsItsTabsPagesOnSelectionAndTheWatchTabStopsSwiping() {
        NorratiaActivity activity = open(0).get();
        ActionBar bar = activity.getActionBar();
        assertEquals(Arrays.asList("Share", "Watch", "Profile", "Close"), Arrays.asList(tabs(bar)));
        // The game heard _NorratiaViewDidAppear once, with nothing after the method name.
        assertEquals(Arrays.asList(""), Host.unity("_NorratiaViewDidAppear"));

        bar.selectTab(bar.getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.viewPager.getCurrentItem());
        // Tab 2 is a page the pager lets the player swipe.
        assertTrue(swipes(activity.viewPager));

        bar.selectTab(bar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.viewPager.getCurrentItem());
        // On the Watch tab the pager refuses touches, so the page cannot be swiped away.
        assertFalse(swipes(activity.viewPager));
    }

    @Test
    public void modeOneHasNoShareTab() {
        assertEquals(Arrays.asList("Watch", "Profile", "Close"), Arrays.asList(tabs(open(1).get().getActionBar())));
    }

    @Test
    public void anOfflineTabShowsTheNoConnectionDialog() {
        NorratiaActivity activity = open(1).get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the Profile tab is selected.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Internet Connection", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void backPopsInsideTheTabBeforeItLeaves() {
        ActivityController<NorratiaActivity> controller = open(1);
        NorratiaActivity activity = controller.get();
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        ProfileFragment profile = (ProfileFragment) activity.getTabFragmentManager().getFragment(1);
        WebView page = profile.webView;
        // Calls the web view client directly with a kc-create link, as a tap in the page would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "kc-create://{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getTabFragmentManager().getFragment(1) instanceof CreateProfileFragment);

        // The first back pops the create screen and shows the profile again; only the second back
        // finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(profile, activity.getTabFragmentManager().getFragment(1));
        assertTrue(profile.isVisible());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeFinishesAndTheGameHearsTheViewDisappear() {
        ActivityController<NorratiaActivity> controller = open(1);
        ActionBar bar = controller.get().getActionBar();
        // In mode 1 tab 2 is Close, and selecting it finishes the activity at once, with no
        // idling.
        bar.selectTab(bar.getTabAt(2));
        assertTrue(controller.get().isFinishing());
        // The disappear message is checked only after pause, stop and destroy have run.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(""), Host.unity("_NorratiaViewDidDisappear"));
    }
}
