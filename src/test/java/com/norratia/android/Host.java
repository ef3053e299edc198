package com.norratia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the game and the device do around the SDK in a run. */
final class Host {
    static final String[] NETWORK_KEYS = {"fb-app", "fb-secret", "tw-key", "tw-secret", "yt-client", "yt-secret"};

    static void startSdk() {
        // a device has an ANDROID_ID, which the analytics hash
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "host-device");
        Norratia.start(RuntimeEnvironment.getApplication(), "dev-key", "dev-secret", NETWORK_KEYS);
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    /** The Unity messages so far whose method is that name. */
    static List<String> unity(String method) {
        List<String> found = new ArrayList<String>();
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                if (message.startsWith("NorratiaPrefab|" + method + "|")) {
                    found.add(message.substring(message.indexOf('|', 15) + 1));
                }
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, as the device would while work goes on. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
