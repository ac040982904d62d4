package com.priletec.ads;

import com.unity3d.player.UnityPlayer;

/**
 * Passes the SDK's messages to the Unity engine, on one game object.
 */
public class AdsCallbackCenter {
    private static final String GAME_OBJECT = "SDKCallbackCenter";

    public static void sendMessageToEngine(String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnMessage", message);
    }

    public static void sendGoogleId(String googleId) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnGoogleId", googleId);
    }
}
