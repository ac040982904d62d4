/*
 * Checks AdsManager under Robolectric. It covers the manifest, server and Laya init paths, each ad
 * format's load, show and close cycle, consent tracking, the debug overlay, the state listener and
 * connectivity. Each test starts with dropped singletons and a fresh activity. The assertions read
 * what reached the engine and analytics through the Log tags that TestHost collects. Pending
 * main-thread work is run with idle, idleFor or await, and some tests reset the process mid-test
 * to check a second init.
 */
package com.priletec.ads;

import static com.priletec.TestHost.await;
import static com.priletec.TestHost.engine;
import static com.priletec.TestHost.find;
import static com.priletec.TestHost.getField;
import static com.priletec.TestHost.idle;
import static com.priletec.TestHost.idleFor;
import static com.priletec.TestHost.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priletec.ByteDance;
import com.priletec.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    private Activity activity;
    private AdsManager ads;

    @Before
    public void setUp() throws Exception {
        // Must run before instance() below; otherwise ads would be the previous test's manager,
        // adapter included.
        TestHost.newProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ads = AdsManager.instance();
    }

    private Bundle metaData() {
        // The live meta-data bundle of the app's package info; values written here are what later
        // manifest reads return.
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
    }

    private BaseAdapter adapter() throws Exception {
        // Reads the private baseAdapter field by reflection. The adapter's protected ids are then
        // readable because the test shares the adapter's package.
        return (BaseAdapter) getField(ads, "baseAdapter");
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private void initLocal() {
        ads.initAdsFromLocal(activity, true);
        idle();
    }

    /** The properties of the latest LOAD_CONFIG analytics event. */
    private static String loadConfig() {
        List<String> events = logs("ThinkingData");
        events.removeIf(event -> !event.startsWith("track LOAD_CONFIG "));
        // Keeps only the LOAD_CONFIG tracks and strips the prefix, leaving the JSON properties of
        // the last one; get throws if none was logged.
        return events.get(events.size() - 1).substring("track LOAD_CONFIG ".length());
    }

    private static int count(String message) {
        // Counts exact engine messages; for example, two INTERSTITIAL_REQUEST after one show and
        // close shows that the close triggered a reload.
        return Collections.frequency(engine(), message);
    }

    @Test
    public void initFromLocalCreatesTheManifestAdapterAndPreloads() throws Exception {
        initLocal();
        BaseAdapter adapter = adapter();
        assertTrue(adapter instanceof ByteDance);
        assertEquals(Arrays.asList("5001121", "945000001", "945000002", "945000003", "887000004"),
                Arrays.asList(adapter.appID, adapter.interstitialID, adapter.rewardVideoID, adapter.bannerID, adapter.splashID));
        // The first three messages come in a fixed order, while the preload events may arrive in
        // any order, hence containsAll.
        assertEquals(Arrays.asList("INIT_ADS", "LOAD_CONFIG", "INIT_SUCCEED"), engine().subList(0, 3));
        assertTrue(engine().containsAll(Arrays.asList("REWARD_REQUEST", "INTERSTITIAL_REQUEST", "REWARD_LOADED", "INTERSTITIAL_LOADED")));
        // isLocalConfig true with state false marks a config taken from the manifest rather than
        // from a server.
        assertTrue(loadConfig().startsWith("{\"isLocalConfig\":true,\"state\":false,\"mediationType\":\"ByteDance\""));

        TestHost.newProcess();
        // An unknown mediation name is expected to leave no adapter, without throwing.
        metaData().putString("MediationType", "Missing");
        AdsManager.instance().initAdsFromLocal(activity, false);
        assertNull(getField(AdsManager.instance(), "baseAdapter"));
    }

    @Test
    public void initFromServerTakesTheServedMediationAndFallsBackOnAnError() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Two responses are queued: the first init gets a valid config and the second gets a
            // 500.
            server.enqueue(new MockResponse().setBody("{\"MediationType\":\"ByteDance\"}"));
            server.enqueue(new MockResponse().setResponseCode(500));
            metaData().putString("AdsUrl", server.url("/ads/config").toString());

            ads.initAdsFromService(activity, false);
            // The served init completes asynchronously, so await polls the looper instead of a
            // single idle.
            await(() -> engine().contains("INIT_SUCCEED"));
            assertEquals("/ads/config", server.takeRequest().getPath());
            assertTrue(adapter() instanceof ByteDance);
            assertTrue(loadConfig().startsWith("{\"isLocalConfig\":false,\"state\":true"));

            TestHost.newProcess();
            AdsManager.instance().initAdsFromService(activity, false);
            await(() -> Collections.frequency(engine(), "INIT_SUCCEED") == 2);
            // After the 500, init still succeeds with the local config, and a request count of two
            // shows the server was asked both times.
            assertEquals(2, server.getRequestCount());
            assertTrue(loadConfig().startsWith("{\"isLocalConfig\":true,\"state\":false"));

            // A body that is not JSON is expected to fall back to the local config as well.
            server.enqueue(new MockResponse().setBody("not json"));
            TestHost.newProcess();
            AdsManager.instance().initAdsFromService(activity, false);
            await(() -> Collections.frequency(engine(), "INIT_SUCCEED") == 3);
            assertTrue(loadConfig().startsWith("{\"isLocalConfig\":true"));

            // With no AdsUrl at all, init is still expected to reach INIT_SUCCEED.
            metaData().remove("AdsUrl");
            TestHost.newProcess();
            AdsManager.instance().initAdsFromService(activity, false);
            await(() -> Collections.frequency(engine(), "INIT_SUCCEED") == 4);
        }
    }

    @Test
    public void initFromLayaUsesTheServerConfig() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"MediationType\":\"ByteDance\"}"));
            metaData().putString("AdsUrl", server.url("/ads/config").toString());
            ads.initAdsFromLaya(activity, false);
            await(() -> engine().contains("INIT_SUCCEED"));
            assertEquals(1, server.getRequestCount());
        }
    }

    @Test
    public void splashLoadsShowsTimesOverAndReportsClicks() throws Exception {
        initLocal();
        ads.loadSplash(activity, 0);
        idle();
        TextView splash = find(content(), "Splash ad");
        assertNotNull(splash);
        splash.performClick();
        // Moves the looper clock past the splash's display time; the view is then expected to be
        // gone, with both the click and the impression reported.
        idleFor(3000);
        assertNull(find(content(), "Splash ad"));
        assertTrue(engine().containsAll(Arrays.asList("SPLASH_REQUEST", "SPLASH_LOADED", "SPLASH_CLICK", "SPLASH_IMPRESSION")));

        FrameLayout container = new FrameLayout(activity);
        // Here the splash goes into the given container with height 400.
        ads.loadSplash(activity, container, 400);
        idle();
        assertNotNull(find(container, "Splash ad"));
    }

    @Test
    public void adsAskedForFromTheGameThreadBeforeTheLoaderExistsFailWithoutBlockingThePreload() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        Throwable[] thrown = {null};
        // Runs init, the splash and hasInterstitial off the main thread, as a game thread would.
        // The expected result is no throw, a failed splash and interstitial query, and an
        // interstitial preload that still finishes once the main looper idles.
        Thread game = new Thread(() -> {
            try {
                ads.initAdsFromLocal(activity, false);
                ads.loadSplash(activity, container, 0);
                ads.hasInterstitial(activity);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        game.start();
        game.join();
        assertNull(thrown[0]);
        idle();
        assertTrue(engine().containsAll(Arrays.asList("SPLASH_FAILED", "INTERSTITIAL_FAILED", "INTERSTITIAL_LOADED")));
    }

    @Test
    public void splashWithAnEmptyIdFails() throws Exception {
        initLocal();
        metaData().putString("tt_splash_id", "id");
        adapter().splashID = null;
        // With a null adapter splashID, the load is expected to fail exactly once and never report
        // SPLASH_LOADED.
        ads.loadSplash(activity, new FrameLayout(activity), 0);
        idle();
        assertEquals(1, count("SPLASH_FAILED"));
        assertFalse(engine().contains("SPLASH_LOADED"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void bannerShowsInItsContainerAndHides() throws Exception {
        initLocal();
        ads.showBanner(activity, true);
        idle();
        TextView banner = find(content(), "Banner ad");
        // xxhdpi makes pixels and dp differ, so matching widthPixels checks that the banner spans
        // the full screen width in pixels.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, banner.getMinimumWidth());
        assertTrue(engine().containsAll(Arrays.asList("BANNER_LOADED", "BANNER_IM")));
        ads.hideBanner();
        idle();
        assertNull(find(content(), "Banner ad"));

        FrameLayout container = new FrameLayout(activity);
        ads.showBanner(activity, container);
        idle();
        assertEquals(1, container.getChildCount());
        container.getChildAt(0).performClick();
        assertEquals(1, count("BANNER_CLICK"));
    }

    @Test
    public void interstitialShowsClosesAndReloads() throws Exception {
        initLocal();
        assertTrue(ads.hasInterstitial(activity));
        ads.showInterstitial(activity);
        idle();
        // The last two engine messages show SHOW reported before OPEN.
        assertEquals(Arrays.asList("INTERSTITIAL_SHOW", "INTERSTITIAL_OPEN"), engine().subList(engine().size() - 2, engine().size()));
        find(content(), "Close").performClick();
        idle();
        assertNull(find(content(), "Interstitial ad"));
        assertEquals(1, count("INTERSTITIAL_CLOSE"));
        // Two requests: the preload and the reload that the close triggers.
        assertEquals(2, count("INTERSTITIAL_REQUEST"));
        assertTrue(ads.hasInterstitial(activity));
    }

    @Test
    public void emptyAdIdsFailTheirLoadsAndAskingForAnAdRequestsOne() throws Exception {
        metaData().putString("tt_interstitial_id", "id");
        metaData().putString("tt_rewardVideo_id", "id");
        // With these manifest values, the splash fails during init, and the interstitial and
        // reward requests only appear after idle, where they fail.
        initLocal();
        assertEquals(1, count("SPLASH_FAILED"));
        assertFalse(engine().contains("INTERSTITIAL_REQUEST"));
        assertFalse(ads.hasInterstitial(activity));
        assertFalse(ads.hasRewardVideo(activity));
        idle();
        assertTrue(engine().containsAll(Arrays.asList("INTERSTITIAL_REQUEST", "INTERSTITIAL_FAILED", "REWARD_REQUEST", "REWARD_FAILED")));
        // Showing with nothing loaded still reports SHOW, but never OPEN.
        ads.showInterstitial(activity);
        assertEquals(1, count("INTERSTITIAL_SHOW"));
        assertFalse(engine().contains("INTERSTITIAL_OPEN"));
        ads.showRewardVideo(activity);
        assertEquals(1, count("REWARD_SHOW"));
        assertFalse(engine().contains("REWARD_OPEN"));
    }

    @Test
    public void rewardedVideoCompletesWhenWatchedAndIsInterruptedWhenClosedEarly() throws Exception {
        initLocal();
        assertTrue(ads.hasRewardVideo(activity));
        ads.showRewardVideo(activity);
        idleFor(3000);
        find(content(), "Close").performClick();
        idle();
        assertTrue(engine().containsAll(Arrays.asList("REWARD_SHOW", "REWARD_OPEN", "REWARD_COMPLETE")));
        // Two requests: the preload and the reload after the watched video closed.
        assertEquals(2, count("REWARD_REQUEST"));

        ads.showRewardVideo(activity);
        // Closing after 1000 ms adds a CLOSE instead of a second COMPLETE.
        idleFor(1000);
        find(content(), "Close").performClick();
        idle();
        assertEquals(1, count("REWARD_COMPLETE"));
        assertEquals(1, count("REWARD_CLOSE"));
    }

    @Test
    public void consentIsLoggedOnlyOnceAnAdapterExists() {
        // Before init there is no adapter, so consent produces no ThinkingData track.
        ads.agreeGDPR(true);
        assertTrue(logs("ThinkingData").isEmpty());
        initLocal();
        ads.agreeGDPR(true);
        ads.agreeGDPR(false);
        ads.agreeCOPPA(true);
        ads.agreeCOPPA(false);
        List<String> tracked = new ArrayList<>(logs("ThinkingData"));
        // Each consent call adds one track, in call order, under the event names the code uses.
        assertEquals(Arrays.asList("track ACCEPTS_GDPR", "track REFAUSE_GDPR", "track ACCEPTS_COPPA", "track REFAUSE_COPPA"),
                tracked.subList(tracked.size() - 4, tracked.size()));
    }

    @Test
    public void debugOverlayShowsTheMediationAndCounters() throws Exception {
        initLocal();
        // The overlay is attached to the content view at init and starts INVISIBLE.
        View overlay = (View) getField(ads, "debugInfoView");
        assertEquals(content(), overlay.getParent());
        assertEquals("聚合/广告方式：ByteDance", ((TextView) overlay.findViewById(R.id.tv_mediation_type)).getText().toString());
        String interstitial = ((TextView) overlay.findViewById(R.id.tv_interstitial_result)).getText().toString();
        // The load duration in the middle of the text varies, so only the prefix and suffix are
        // compared.
        assertTrue(interstitial, interstitial.startsWith("插屏 请求:1次，成功:1次，加载时长:"));
        assertTrue(interstitial, interstitial.endsWith("展示:0次，失败:0次，失败原因:无"));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        ads.showLogView();
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ads.hideLogView();
        idle();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void stateListenerReceivesEachStateAndNetworkFailure() {
        List<String> states = new ArrayList<>();
        ads.setAdsStateChangeListener(states::add);
        initLocal();
        // states::add records every state in order; these five are the full sequence of a local
        // init.
        assertEquals(Arrays.asList("INIT_SUCCEED", "REWARD_REQUEST", "INTERSTITIAL_REQUEST", "REWARD_LOADED", "INTERSTITIAL_LOADED"), states);
        ads.addNetworkCallBack();
        // After addNetworkCallBack, the last state is expected to be NETWORK_CONNECT_FAIL.
        assertEquals("NETWORK_CONNECT_FAIL", states.get(states.size() - 1));
    }

    @Test
    public void connectivityBroadcastsReachTheManager() {
        initLocal();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept for restoring later; setting it to null sends the receiver
        // down its disconnected branch.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // subList starts at 1 to skip an earlier AdsManager log entry; the two entries that follow
        // are the disconnect and then the reconnect.
        assertEquals(Arrays.asList("网络已断开......", "网络已连接......"), logs("AdsManager").subList(1, 3));
    }

    @Test
    public void imeiIsTheDevicesWhenThePlatformGivesOne() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei(0, "356938035643809");
        assertEquals("356938035643809", AdsManager.getIMEI(activity, 0));
        shadowOf(telephony).setReadPhoneStatePermission(false);
        // Without the phone-state permission, the IMEI is expected as "" rather than an exception.
        assertEquals("", AdsManager.getIMEI(activity, 0));
    }

    @Test
    public void withoutAnAdvertisingIdTheUserPropertyIs000AndNothingIsSent() throws Exception {
        ads.initAdsFromLocal(activity, false);
        // The advertising id is read on a background thread, hence await. When it can't be read,
        // the KKID user property is expected as 000 and no OnGoogleId message is sent.
        await(() -> logs("ThinkingData").contains("userSet {\"KKID\":\"000\"}"));
        assertTrue(engine("OnGoogleId").isEmpty());
    }
}
