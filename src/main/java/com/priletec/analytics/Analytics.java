package com.priletec.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import cn.thinkingdata.analytics.TDAnalytics;

import org.json.JSONObject;

/**
 * Hands the SDK's events to ThinkingData and Adjust, and reads the advertising id.
 */
public class Analytics {
    private static Analytics instance;

    public static Analytics instance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * The advertising id is read off the main thread, as Play services require; the callback runs
     * on the main thread with the id, or with "" when it can't be read.
     */
    public void getGAID(final Context context, final GAIDCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String id = "";
            try {
                id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                Log.e("Analytics", "getGAID: " + e);
            }
            final String result = id == null ? "" : id;
            mainHandler.post(() -> callback.onGAID(result));
        }).start();
    }

    public void logThinkingDataEvent(String eventName, JSONObject properties) {
        TDAnalytics.track(eventName, properties);
    }

    public void setThinkingDataUserProperty(JSONObject properties) {
        TDAnalytics.userSet(properties);
    }

    public void logAdjustEvent(String eventToken) {
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    public interface GAIDCallback {
        void onGAID(String gaid);
    }
}
