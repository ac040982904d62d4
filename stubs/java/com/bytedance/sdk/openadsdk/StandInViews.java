/*
 * Stand-in for the Pangle ad SDK (an ad service that cannot be had here): plain, local and
 * offline. Its ad views are solid placeholders with a word on them.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

final class StandInViews {
    /** How long a full-screen ad's video plays before it completes. */
    static final long VIDEO_MILLIS = 3000;

    static TextView label(Context context, String text, int background, int textColor) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(background);
        view.setTextColor(textColor);
        return view;
    }

    /**
     * Puts a full-screen ad over the activity. Its video completes after VIDEO_MILLIS; the
     * "Close" word removes it, so closing earlier leaves the video incomplete.
     */
    static void showFullScreen(Activity activity, String text, int background, final Runnable onShow,
                               final Runnable onClick, final Runnable onComplete, final Runnable onClose) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final FrameLayout layer = new FrameLayout(activity);
        TextView ad = label(activity, text, background, Color.WHITE);
        ad.setOnClickListener(v -> onClick.run());
        layer.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = label(activity, "Close", Color.WHITE, Color.BLACK);
        close.setPadding(24, 12, 24, 12);
        layer.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        close.setOnClickListener(v -> {
            handler.removeCallbacks(onComplete);
            ((ViewGroup) layer.getParent()).removeView(layer);
            onClose.run();
        });
        activity.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        onShow.run();
        handler.postDelayed(onComplete, VIDEO_MILLIS);
    }
}
