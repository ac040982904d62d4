/*
 * Stand-in for the Pangle ad SDK (an ad service that cannot be had here): plain, local and
 * offline. Its ad views are solid placeholders with a word on them.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * An express banner: render() hands its view over and reports the show.
 */
public class TTNativeExpressAd {
    static final int INTERACTION_TYPE = 2;
    private final View bannerView;
    private final AdSlot slot;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.slot = slot;
        bannerView = StandInViews.label(context, "Banner ad", Color.rgb(255, 179, 0), Color.BLACK);
        // The slot's accepted size, in dp.
        float density = context.getResources().getDisplayMetrics().density;
        bannerView.setMinimumWidth((int) (slot.expressWidth * density));
        bannerView.setMinimumHeight((int) (slot.expressHeight * density));
    }

    /** A stand-in banner has a single ad, so there is nothing to rotate. */
    public void setSlideIntervalTime(int intervalMillis) {
    }

    public void setExpressInteractionListener(final ExpressAdInteractionListener listener) {
        this.listener = listener;
        bannerView.setOnClickListener(v -> listener.onAdClicked(v, INTERACTION_TYPE));
    }

    public void render() {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onRenderSuccess(bannerView, slot.expressWidth, slot.expressHeight);
            listener.onAdShow(bannerView, INTERACTION_TYPE);
        });
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
