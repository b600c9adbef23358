package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player (the engine is not rebuilt here): the game's current activity, and
 * UnitySendMessage, which prints what Unity would receive and keeps it in {@link #received}.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent, as {gameObject, method, message}. */
    public static final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[unity] " + gameObject + "." + method + "(" + message + ")");
        received.add(new String[] {gameObject, method, message});
    }
}
