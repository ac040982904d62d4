/*
 * Stand-in for the Pangle ad SDK (an ad service that cannot be had here): plain, local and
 * offline. A load succeeds for a non-empty code id and fails through onError for an empty one.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * Each load answers on the main looper, as the real SDK does after its network round trip.
 */
public class TTAdNative {
    static final int ERROR_NO_CODE_ID = 40006;
    static final String MESSAGE_NO_CODE_ID = "code id is empty";
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    /**
     * In this stub the timeout argument is ignored and onTimeout is never called, unlike Pangle,
     * which calls onTimeout when the splash ad doesn't load within that many milliseconds.
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeout) {
        post(slot, listener, () -> listener.onSplashAdLoad(new TTSplashAd(context)));
    }

    public void loadBannerExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
        post(slot, listener, () -> {
            List<TTNativeExpressAd> ads = Collections.singletonList(new TTNativeExpressAd(context, slot));
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        post(slot, listener, () -> {
            listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
            listener.onFullScreenVideoCached();
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        post(slot, listener, () -> {
            listener.onRewardVideoAdLoad(new TTRewardVideoAd());
            listener.onRewardVideoCached();
        });
    }

    private static void post(final AdSlot slot, final ErrorListener listener, final Runnable loaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(slot.codeId)) {
                listener.onError(ERROR_NO_CODE_ID, MESSAGE_NO_CODE_ID);
            } else {
                loaded.run();
            }
        });
    }

    interface ErrorListener {
        void onError(int code, String message);
    }

    public interface SplashAdListener extends ErrorListener {
        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface NativeExpressAdListener extends ErrorListener {
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener extends ErrorListener {
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface RewardVideoAdListener extends ErrorListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }
}
