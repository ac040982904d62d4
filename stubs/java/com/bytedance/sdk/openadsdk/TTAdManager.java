/*
 * Stand-in for the Pangle ad SDK (an ad service that cannot be had here): plain, local and
 * offline. A load succeeds for a non-empty code id and fails through onError for an empty one.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
