/*
 * Adapts the open ad SDK to the BaseAdapter contract by loading splash, banner, full-screen
 * (interstitial) and rewarded video ads and reporting each stage to adsListener. initAds reads the
 * slot IDs from the manifest. On the UI thread it then sets up TTAdManagerHolder, creates
 * ttAdNative and preloads the rewarded and full-screen videos. Each request method checks
 * ttAdNative and reports a load failure while it is null. Full-screen and rewarded ads run a
 * request, cache, show, close cycle guarded by the isRequesting flags, and every close starts the
 * next load. Banners render into bannerContainer, which the isTop overload creates and attaches to
 * the activity.
 */
package com.priletec;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.priletec.ads.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Each ad field holds the last ad object returned by a load. Null means no ad is ready, and the
 * has-checks rely on that.
 */
public class ByteDance extends BaseAdapter {
    private TTAdNative ttAdNative;
    /**
     * Set when a full-screen load returns an ad, and cleared at the start of every new full-screen
     * request.
     */
    private TTFullScreenVideoAd fullScreenVideoAd;
    /**
     * Set when a rewarded load returns an ad, and cleared at the start of every new rewarded
     * request.
     */
    private TTRewardVideoAd rewardVideoAd;
    private TTNativeExpressAd bannerAd;
    /**
     * Shared by both showBanner overloads: the container overload stores its argument here, and
     * the isTop overload reuses or creates it. Rendered banner views are placed in it.
     */
    private ViewGroup bannerContainer;

    @Override
    public void initAds(final Activity activity, boolean mediation) {
        // checkSelfPermission and requestPermissions exist on Activity only from API 23, so older
        // devices skip the runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission(activity);
        }
        adsListener.initAds("ByteDance");
        try {
            // Every stored ID has its first two characters dropped. If any read or substring
            // throws, the IDs after it keep their earlier values and only a log line records it.
            // Init success is still reported below.
            appID = readValueFromManifestToString(activity, "tt_app_id").substring(2);
            interstitialID = readValueFromManifestToString(activity, "tt_interstitial_id").substring(2);
            rewardVideoID = readValueFromManifestToString(activity, "tt_rewardVideo_id").substring(2);
            bannerID = readValueFromManifestToString(activity, "tt_banner_id").substring(2);
            splashID = readValueFromManifestToString(activity, "tt_splash_id").substring(2);
        } catch (Exception e) {
            log(e.getLocalizedMessage());
        }
        adsListener.onInitSucceed();
        // The SDK holder is initialised and ttAdNative is created inside this runnable. Requests
        // made before it is set report a load failure.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TTAdManagerHolder.init(activity.getApplication(), appID);
                ttAdNative = TTAdManagerHolder.get().createAdNative(activity.getApplication());
                // Both IDs must be present for either preload to run. If one is empty, neither
                // video is preloaded here, though each request method can still read its own ID
                // from the manifest later.
                if (!TextUtils.isEmpty(interstitialID) && !TextUtils.isEmpty(rewardVideoID)) {
                    //加载激励视频广告
                    requestRewardVideo(activity);
                    //加载全屏视频广告
                    requestInterstitial(activity);
                } else {
                    adsListener.onSplashLoadedFailed("激励广告或插屏广告ID不能为空！");
                }
            }
        });
    }

    /**
     * Only sets up the holder with whatever appID holds now, and appID is filled only by the
     * Activity overload. ttAdNative is not created here.
     */
    public void initAds(final Context context) {
        TTAdManagerHolder.init(context, appID);
    }

    private void checkAndRequestPermission(final Activity activity) {
        List<String> lackedPermission = new ArrayList<>();
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // When every permission is already granted, no request dialog is raised.
        if (lackedPermission.size() != 0) {
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            // All missing permissions go in one request. The code identifies this request in the
            // activity's permission result callback.
            activity.requestPermissions(requestPermissions, 0x400);
        }
    }

    @Override
    public void requestSplash(final Activity activity, int height) {
        final FrameLayout splashContainer = new FrameLayout(activity);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The container is attached on the main thread first, so the splash view has a parent in
        // the layout by the time the load callback adds it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.addContentView(splashContainer, params);
                ByteDance.this.requestSplash(activity, splashContainer, 0);
            }
        });

    }

    /**
     * 加载开屏广告
     */
    @Override
    public void requestSplash(final Activity activity, final ViewGroup containerView, int height) {
        // Reads the ID lazily when init left it empty, with the same two-character drop.
        if (TextUtils.isEmpty(splashID)) {
            splashID = readValueFromManifestToString(activity, "tt_splash_id").substring(2);
        }
        // The image size is the screen width by the given height, or by the screen height when
        // height is 0. On a 1080 x 2340 screen, height 0 gives 1080 x 2340 and height 900 gives
        // 1080 x 900.
        WindowManager windowManager = activity.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        //创建开屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(splashID)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(displayMetrics.widthPixels, height == 0 ? displayMetrics.heightPixels : height)//广告期望的图片大小
                .build();
        // The request is reported before the null check, so listeners may see a request followed
        // at once by a failure.
        adsListener.onSplashRequest();
        if (ttAdNative == null) {
            log("ttAdNative ==null");
            adsListener.onSplashLoadedFailed("ttAdNative ==null");
            return;
        }
        //加载开屏广告
        ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                adsListener.onSplashLoadedFailed(message);
            }

            @Override
            public void onTimeout() {
                adsListener.onSplashLoadedFailed("Timeout");
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                // The splash view is added to the container at full size before the interaction
                // listener is bound.
                log("开屏加载成功");
                adsListener.onSplashLoadedSuccess();
                final View adSplashView = ttSplashAd.getSplashView();
                containerView.addView(adSplashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        adsListener.onSplashClick();
                    }

                    @Override
                    public void onAdShow(View view, int type) {

                    }

                    @Override
                    public void onAdSkip() {
                        // Skipping and running out the time both count as a finished show. Only
                        // the ad view is removed, and the container stays in the layout.
                        adsListener.onSplashShowSuccess();
                        containerView.removeView(adSplashView);
                    }

                    @Override
                    public void onAdTimeOver() {
                        adsListener.onSplashShowSuccess();
                        containerView.removeView(adSplashView);
                    }
                });
            }
        }, 3000);
    }


    /**
     * Output appears only while debug is set, at error level so it stands out in logcat.
     */
    @Override
    protected void log(Object s) {
        if (debug)
            Log.e("Ads ===bytedance:", s.toString());
    }

    @Override
    public void showBanner(final Activity activity, final ViewGroup container) {
        if (TextUtils.isEmpty(bannerID)) {
            bannerID = readValueFromManifestToString(activity, "tt_banner_id").substring(2);
        }
        // The express width is converted from pixels to dp. For example, 1080 px at density 3.0
        // gives 360 dp, and the slot asks for 360 x 50 dp.
        WindowManager windowManager = activity.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The request asks for one express banner at screen width by 50, both in dp.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(bannerID)
                .setSupportDeepLink(true)
                .setAdCount(1) //请求广告数量为1条
                .setExpressViewAcceptedSize(displayMetrics.widthPixels / displayMetrics.density, 50) //期望模板广告view的size,单位dp
                .setImageAcceptedSize(640, 320)//这个参数设置即可，不影响模板广告的size
                .build();
        // The container is stored before the null check, so hideBanner and later renders target it
        // even when this load fails.
        bannerContainer = container;
        adsListener.onBannerRequest();
        if (ttAdNative == null) {
            adsListener.onBannerLoadedFailed("ttAdNative ==null");
            return;
        }
        ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("Ads", "头条banner广告加载失败:" + message);
                adsListener.onBannerLoadedFailed(message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // Success is reported before the list is checked, so an empty result counts as
                // loaded yet shows nothing.
                adsListener.onBannerLoadedSuccess();
                if (ads == null || ads.size() == 0) {
                    return;
                }
                // Only the first ad is used, matching the count of 1 requested. The carousel
                // interval below is 30 * 1000 = 30000 ms.
                bannerAd = ads.get(0);
                //设置广告轮播时间
                bannerAd.setSlideIntervalTime(30 * 1000);
                // The listener is bound before render() so the render result callbacks reach
                // bannerContainer.
                bindAdListener(bannerAd);
                bannerAd.render();

            }
        });
    }

    @Override
    public void showBanner(final Activity activity, final boolean isTop) {
        if (bannerContainer == null) {
            // Created only once. Later calls reuse the same container, which keeps the banner in
            // one place.
            bannerContainer = new FrameLayout(activity);
        }
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (isTop) {
            params.gravity = Gravity.TOP;
        } else {
            params.gravity = Gravity.BOTTOM;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A view that already has a parent cannot be added again, so the container is
                // detached first. Re-adding it with the new params is what moves the banner
                // between top and bottom.
                if (bannerContainer.getParent() != null) {
                    ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
                }
                activity.addContentView(bannerContainer, params);
                // Loads into the container that was just attached, which the container overload
                // then stores in bannerContainer again.
                ByteDance.this.showBanner(activity, bannerContainer);
            }
        });
    }

    /**
     * Connects the express banner's events to adsListener. The rendered view is shown only through
     * onRenderSuccess.
     */
    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                adsListener.onBannerClick();
            }

            @Override
            public void onAdShow(View view, int type) {
                adsListener.onBannerShowSuccess();
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                adsListener.onBannerLoadedFailed(msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                //返回view的宽高 单位 dp
                if (bannerContainer != null) {
                    // Clearing first makes each render replace the previous banner instead of
                    // stacking under it.
                    bannerContainer.removeAllViews();
                    bannerContainer.addView(view);
                }
            }
        });
    }

    @Override
    public void hideBanner() {
        // Posted to the main looper because view changes must run on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The container stays attached and empty, and bannerAd is kept. A banner shows again
                // only after a new load.
                if (bannerContainer != null)
                    bannerContainer.removeAllViews();
            }
        });
    }

    @Override
    public void requestInterstitial(final Activity activity) {
        // While a load is pending, further calls return silently. This stops hasInterstitial and
        // the close handler from starting parallel loads.
        if (isRequestingInterstitial) return;
        if (TextUtils.isEmpty(interstitialID)) {
            interstitialID = readValueFromManifestToString(activity, "tt_interstitial_id").substring(2);
        }

        // The flag is cleared again on every exit: a null SDK, an error, the cached callback, or
        // close.
        isRequestingInterstitial = true;

        //创建全屏视频广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(interstitialID) //广告位id
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920) //这个参数设置即可，不影响模板广告的size
                .setOrientation(1) //期望视频的播放方向
                .build();

        // Dropping the old ad makes hasInterstitial report false until the new load returns one.
        fullScreenVideoAd = null;
        adsListener.onInterstitialRequest();

        if (ttAdNative == null) {
            isRequestingInterstitial = false;
            adsListener.onInterstitialLoadedFailed("ttAdNative ==null");
            return;
        }
        //请求广告，对请求回调的广告作渲染处理
        ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                isRequestingInterstitial = false;
                adsListener.onInterstitialLoadedFailed(message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // The ad is stored here, before its video is cached. hasInterstitial is already
                // true at this point, though onInterstitialLoaded and the flag reset wait for
                // onFullScreenVideoCached.
                fullScreenVideoAd = ad;
                fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        adsListener.onInterstitialOpen();
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        adsListener.onInterstitialClick();
                    }

                    @Override
                    public void onAdClose() {
                        // The flag is cleared so the reload below is not blocked. That reload
                        // nulls fullScreenVideoAd, so a closed ad cannot be shown again.
                        isRequestingInterstitial = false;
                        adsListener.onInterstitialClose();
                        //重新加载新的广告
                        requestInterstitial(activity);
                    }

                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
                isRequestingInterstitial = false;
                adsListener.onInterstitialLoaded();
            }
        });
    }

    /**
     * A false result has a side effect: it starts a load, guarded against duplicates by
     * isRequestingInterstitial.
     */
    @Override
    protected boolean hasInterstitial(Activity activity) {
        if (fullScreenVideoAd != null)
            return true;
        else {
            requestInterstitial(activity);
            return false;
        }
    }

    @Override
    public void showInterstitial(final Activity activity) {
        adsListener.onInterstitialTrigger();
        // The trigger is reported even when no ad is ready. In that case the call only starts a
        // load and shows nothing.
        if (hasInterstitial(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //在获取到广告后展示
                    fullScreenVideoAd.showFullScreenVideoAd(activity);
                }
            });
        }
    }

    /**
     * 请求RewardVideoAd 广告
     */
    @Override
    public void requestRewardVideo(final Activity activity) {
        //防止重复加载
        if (isRequestingRewardVideo) return;
        if (TextUtils.isEmpty(rewardVideoID)) {
            rewardVideoID = readValueFromManifestToString(activity, "tt_rewardVideo_id").substring(2);
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(rewardVideoID)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setRewardName("金币") //奖励的名称
                .setRewardAmount(3)
                .setUserID("user123")
                .setOrientation(1)
                .build();
        // Set before the null check and cleared on a null SDK, an error, the cached callback, and
        // close.
        isRequestingRewardVideo = true;
        // Makes hasRewardVideo false until the new load returns an ad.
        rewardVideoAd = null;
        adsListener.onRewardVideoRequest();
        if (ttAdNative == null) {
            isRequestingRewardVideo = false;
            adsListener.onRewardVideoLoadedFailed("ttAdNative ==null");
            return;
        }
        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                isRequestingRewardVideo = false;
                adsListener.onRewardVideoLoadedFailed(message);
            }

            //视频资源缓存到本地的回调
            @Override
            public void onRewardVideoCached() {
                isRequestingRewardVideo = false;
                adsListener.onRewardVideoLoaded();
            }

            //视频广告的素材加载完毕
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                rewardVideoAd = ad;
                // The completion flag is reset for each newly loaded ad, so one ad's finished
                // playback cannot mark the next one complete.
                isCompleteRewardVideo = false;
                rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        adsListener.onRewardVideoOpen();
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        adsListener.onRewardVideoClick();
                    }

                    @Override
                    public void onAdClose() {
                        // The outcome depends on whether onVideoComplete fired before close. A
                        // video watched to the end reports complete, and one closed early reports
                        // interrupt.
                        if (isCompleteRewardVideo) {
                            adsListener.onRewardVideoComplete();
                        } else {
                            adsListener.onRewardVideoInterrupt();
                        }
                        isRequestingRewardVideo = false;
                        // The reload nulls rewardVideoAd, so the same ad is never shown twice and
                        // a fresh one is fetched.
                        requestRewardVideo(activity);
                    }

                    @Override
                    public void onVideoComplete() {
                        isCompleteRewardVideo = true;
                    }

                    @Override
                    public void onVideoError() {
                        adsListener.onRewardVideoPlayFailed("头条激励播放失败");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {

                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
            }
        });
    }

    /**
     * Like hasInterstitial, a false result also starts a rewarded load, which
     * isRequestingRewardVideo keeps to one at a time.
     */
    @Override
    public boolean hasRewardVideo(Activity activity) {
        if (rewardVideoAd != null)
            return true;
        else {
            requestRewardVideo(activity);
            return false;
        }
    }

    /**
     * 展示RewardVideoAd 广告
     */
    @Override
    public void showRewardVideo(final Activity activity) {
        adsListener.onRewardVideoTrigger();
        // The show call runs on the UI thread. As with interstitials, when no ad is present only a
        // load is requested and nothing is shown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasRewardVideo(activity))
                    rewardVideoAd.showRewardVideoAd(activity);
            }
        });
    }
}
