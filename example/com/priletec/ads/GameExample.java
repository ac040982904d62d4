/*
 * Drives the SDK end to end as a game would. main starts a local promotion server on a free port,
 * publishes its base URL as a system property and runs play through JUnit. play then calls the ad
 * formats, the promotion calls and a push message in a fixed order, advancing the main looper
 * between steps so that posted work runs. At the end it prints the log lines tagged for the engine
 * and the push service.
 */
package com.priletec.ads;

import static com.priletec.TestHost.await;
import static com.priletec.TestHost.find;
import static com.priletec.TestHost.idle;
import static com.priletec.TestHost.idleFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.priletec.TestHost;
import com.priletec.promotion.KKPromotionListener;
import com.priletec.promotion.MyFireBaseMessagingService;
import com.priletec.promotion.PromotionManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import promotionserver.PromotionServer;

/**
 * The start: this example stands in for the game. Under Robolectric, which stands in for the
 * game's Android host, it calls the SDK as a game would, against the stand-in promotion server,
 * and prints what the engine, the promotion listener and the push service log receive. It is no
 * test and asserts nothing. Run it with: mvn -q test-compile exec:exec@example
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    public static void main(String[] args) throws Exception {
        // Port 0 asks for any free port, and getPort reports the one actually bound. play can only
        // learn that port through the property set below.
        PromotionServer server = new PromotionServer(0);
        // play is not called directly: JUnit runs it inside the Robolectric sandbox, so this
        // property is the only channel to it and must be set before runClasses.
        System.setProperty("promotion.base.url", "http://127.0.0.1:" + server.getPort() + "/");
        // runClasses runs play under RobolectricTestRunner because of the class's @RunWith.
        // Failures are not thrown but collected in the Result, which is why they are printed by
        // hand.
        Result result = JUnitCore.runClasses(GameExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        // The exit code is 0 only when play finished without a failure, so a calling script can
        // check it. The server is stopped first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String baseUrl = System.getProperty("promotion.base.url");
        // The AdsUrl meta-data is written into the live package info before any SDK call, so the
        // ads config request goes to the local server's ads/config path.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("AdsUrl", baseUrl + "ads/config");
        // Fixes ANDROID_ID so that the device id the SDK reads is the known value example-device.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        View content = activity.findViewById(android.R.id.content);

        AdsManager ads = AdsManager.instance();
        ads.initAdsFromLocal(activity, true);
        // idle runs the main-thread work that init posted; the preload callbacks only arrive after
        // it.
        idle();
        ads.loadSplash(activity, 0);
        // Advances the looper clock by 3000 ms, which in the tests is long enough for the splash
        // to be gone.
        idleFor(3000);
        ads.showBanner(activity, false);
        idle();
        ads.showInterstitial(activity);
        idle();
        // find returns null when no Close view exists, so this click throws and the run fails if
        // the interstitial never appeared.
        find(content, "Close").performClick();
        ads.showRewardVideo(activity);
        // 3000 ms of play before closing counts as a completed reward. In the tests, closing after
        // 1000 ms gives a close without completion.
        idleFor(3000);
        find(content, "Close").performClick();
        idle();

        PromotionManager promotion = PromotionManager.instance();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but still has to flip the flag.
        final boolean[] promotionsHeard = {false};
        promotion.init(activity, "example-app-key", true, new KKPromotionListener() {
            @Override
            public void onRegisterSuccess(String data) {
                System.out.println("listener onRegisterSuccess: " + data);
            }

            @Override
            public void onRequestAdsInfoSuccess(String data) {
                System.out.println("listener onRequestAdsInfoSuccess: " + data);
                promotionsHeard[0] = true;
            }
        });
        // Waits for two registerCallback messages on the engine; await throws an AssertionError
        // after 10 s.
        await(() -> TestHost.engine().stream().filter(m -> m.contains("registerCallback")).count() == 2);
        promotion.setUserLevel(5);
        promotion.requestPromotionWithKey("home");
        // Blocks until the listener's ads-info callback has run, so the push step comes after the
        // promotion reply.
        await(() -> promotionsHeard[0]);

        Bundle push = new Bundle();
        // The gcm.n.e flag marks the bundle as a notification, so the title and body keys are read
        // as the notification's title and body.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Daily reward");
        push.putString("gcm.n.body", "Come back for 100 coins");
        Robolectric.setupService(MyFireBaseMessagingService.class).onMessageReceived(new RemoteMessage(push));

        // ShadowLog collects every android.util.Log call in the sandbox; the Unity tag carries the
        // engine messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Unity")) System.out.println("engine <- " + item.msg);
            if (item.tag.equals("MyFireBase--")) System.out.println("push log: " + item.msg);
        }
        promotion.onDestroy();
    }
}
