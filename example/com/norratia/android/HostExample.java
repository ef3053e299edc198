/*
 * Robolectric test that starts the SDK, then opens NorratiaActivity with the "mode" extra set to 0
 * and then to 1, and saves a PNG for each tab it visits. run calls Norratia.start before either
 * openView, so the activity finds the SDK already started. openView switches tabs and hands each
 * one to screenshot, which draws the window's decor view into a bitmap and writes it to disk.
 */
package com.norratia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game's part, on Robolectric as the device: start the SDK (the stand-in server is up already),
 * open the Norratia view in mode 0 and in mode 1, and write a PNG of each screen to target/screens.
 */
@RunWith(SdkTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    private static void screenshot(Activity activity, String name) throws Exception {
        // Runs the tasks queued on the main looper over two seconds of fake time, so work posted
        // by the tab switch has finished before the view is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is 0, so the activity must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The png.dir system property sets the output directory, with target/screens as the
        // default; an existing directory is reused.
        File dir = new File(System.getProperty("png.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    private static void openView(int mode) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", mode);
        ActivityController<NorratiaActivity> controller = Robolectric.buildActivity(NorratiaActivity.class, intent).setup();
        NorratiaActivity activity = controller.get();
        // The loop stops one short of the tab count, so with three tabs it writes mode0-<text of
        // tab 0>.png and mode0-<text of tab 1>.png.
        for (int tab = 0; tab < activity.getActionBar().getTabCount() - 1; tab++) {
            activity.getActionBar().selectTab(activity.getActionBar().getTabAt(tab));
            screenshot(activity, "mode" + mode + "-" + activity.getActionBar().getTabAt(tab).getText());
        }
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(activity.getActionBar().getTabCount() - 1));
        // Tears the activity down before the next mode builds a fresh one.
        controller.pause().stop().destroy();
    }

    @Test
    public void run() throws Exception {
        Norratia.start(RuntimeEnvironment.getApplication(), "dev-key", "dev-secret", Host.NETWORK_KEYS);
        openView(0);
        openView(1);
        // Prints the messages collected in UnityPlayer.messages during both runs.
        System.out.println("the game heard: " + UnityPlayer.messages);
    }
}
