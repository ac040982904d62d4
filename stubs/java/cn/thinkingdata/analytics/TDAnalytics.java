/*
 * Stand-in for the ThinkingData analytics SDK, which delivers only to its own servers: plain; it
 * logs what it is handed, under the tag "ThinkingData".
 */
package cn.thinkingdata.analytics;

import android.util.Log;

import org.json.JSONObject;

public class TDAnalytics {
    public static void track(String eventName, JSONObject properties) {
        Log.i("ThinkingData", "track " + eventName + (properties == null ? "" : " " + properties));
    }

    public static void userSet(JSONObject properties) {
        Log.i("ThinkingData", "userSet " + properties);
    }
}
