/*
 * Defines what an ad network adapter holds and does. It holds the config ids and in-flight flags
 * that subclasses fill in, and abstract request, has and show methods for splash, banner,
 * interstitial and rewarded video. AdsListener is the callback interface through which the adapter
 * reports each ad event. The consent hooks default to no-ops, and manifest reads are delegated to
 * the AdsManager singleton.
 */
package com.priletec.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * An ad network adapter. AdsManager loads the subclass that the MediationType config names and
 * hands it itself as the AdsListener that receives every ad event.
 */
public abstract class BaseAdapter {
    /**
     * Network ids. After a local init the tests expect appID 5001121 and splashID 887000004, and a
     * null splashID makes the splash load fail.
     */
    protected String appID;
    protected String interstitialID;
    protected String rewardVideoID;
    protected String bannerID;
    protected String splashID;
    protected AdsListener adsListener;
    protected boolean debug;
    protected boolean isRequestingInterstitial;
    protected boolean isRequestingRewardVideo;
    protected boolean isCompleteRewardVideo;

    /**
     * Every event the adapter raises goes through this listener.
     */
    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public abstract void initAds(Activity activity, boolean mediation);

    public abstract void requestSplash(Activity activity, int height);

    /**
     * The container form places the splash in a caller-given view instead of the activity's
     * content view.
     */
    public abstract void requestSplash(Activity activity, ViewGroup containerView, int height);

    public abstract void showBanner(Activity activity, ViewGroup container);

    public abstract void showBanner(Activity activity, boolean isTop);

    public abstract void hideBanner();

    public abstract void requestInterstitial(Activity activity);

    /**
     * Protected, unlike hasRewardVideo, so outside callers reach it only through AdsManager.
     */
    protected abstract boolean hasInterstitial(Activity activity);

    public abstract void showInterstitial(Activity activity);

    public abstract void requestRewardVideo(Activity activity);

    public abstract boolean hasRewardVideo(Activity activity);

    public abstract void showRewardVideo(Activity activity);

    protected abstract void log(Object s);

    /**
     * Consent answers; an adapter whose network takes them overrides these.
     */
    public void agreeGDPR(boolean consent) {
    }

    public void agreeCOPPA(boolean consent) {
    }

    /**
     * Delegates to the AdsManager singleton rather than reading the manifest itself.
     */
    protected String readValueFromManifestToString(Activity activity, String key) {
        return AdsManager.instance().readValueFromManifestToString(activity, key);
    }

    /**
     * The events come in groups per ad format that follow an ad's life: request, then loaded or
     * failed, then trigger and open, then click, and finally close, complete or interrupt.
     */
    public interface AdsListener {
        void initAds(String type);

        void getDeviceID(String id);

        void onInitSucceed();

        void onSplashRequest();

        void onSplashLoadedSuccess();

        void onSplashShowSuccess();

        void onSplashLoadedFailed(String error);

        void onSplashClick();

        void onBannerRequest();

        void onBannerLoadedSuccess();

        void onBannerLoadedFailed(String error);

        void onBannerClick();

        void onBannerShowSuccess();

        void onInterstitialRequest();

        void onInterstitialLoadedFailed(String error);

        void onInterstitialLoaded();

        void onInterstitialTrigger();

        void onInterstitialOpen();

        void onInterstitialClick();

        void onInterstitialClose();

        void onInterstitialPlayFailed(String error);

        void onRewardVideoRequest();

        void onRewardVideoLoadedFailed(String error);

        void onRewardVideoLoaded();

        void onRewardVideoTrigger();

        void onRewardVideoOpen();

        void onRewardVideoPlayBackError(String error);

        void onRewardVideoClick();

        void onRewardVideoInterrupt();

        void onRewardVideoComplete();

        void onRewardVideoPlayFailed(String error);

        /**
         * The GDPR callback also carries the activity, unlike the other events.
         */
        void onGDPRAuthorization(boolean consent, Activity activity);
    }
}
