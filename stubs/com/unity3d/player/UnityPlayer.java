package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player class, which the SDK reaches by reflection. It is not the
 * engine: it keeps each message it is sent, as "object|method|data", so that a run can read them.
 */
public class UnityPlayer {
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String data) {
        synchronized (messages) {
            messages.add(gameObject + "|" + method + "|" + data);
        }
    }
}
