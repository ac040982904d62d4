/*
 * Stand-in for the Pangle ad SDK (an ad service that cannot be had here): plain, local and
 * offline. A load succeeds for a non-empty code id and fails through onError for an empty one.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static TTAdManager adManager;

    public static void init(Context context, TTAdConfig config) {
        adManager = new TTAdManager();
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }
}
