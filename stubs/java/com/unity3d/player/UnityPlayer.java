/*
 * Stand-in for the Unity engine, which hosts this SDK in a game and cannot be had here: plain; it
 * logs each message that the engine would receive, under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
