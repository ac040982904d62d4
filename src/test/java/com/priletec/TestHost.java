package com.priletec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priletec.ads.AdsManager;
import com.priletec.promotion.PromotionManager;
import com.priletec.promotion.app.SpUtil;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the game's side of the host. Robolectric keeps one sandbox for all tests,
 * so the SDK's singletons are dropped before each test, as a new app process would start.
 */
public final class TestHost {
    public static void newProcess() throws Exception {
        setStatic(AdsManager.class, "instance", null);
        setStatic(PromotionManager.class, "promotionManager", null);
        setStatic(SpUtil.class, "appPreferences", null);
    }

    /** The base URL setting, on a free port of this machine, chosen once for the whole run. */
    public static int serverPort() throws Exception {
        if (System.getProperty("promotion.base.url") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("promotion.base.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
            }
        }
        return okhttp3.HttpUrl.get(System.getProperty("promotion.base.url")).port();
    }

    /** The messages the engine stand-in received with the given method, in order. */
    public static List<String> engine(String method) {
        List<String> messages = new ArrayList<>();
        String prefix = "." + method + ": ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            int at = item.msg.indexOf(prefix);
            if (at >= 0) messages.add(item.msg.substring(at + prefix.length()));
        }
        return messages;
    }

    public static List<String> engine() {
        return engine("OnMessage");
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper run, 100 ms at a time, until the condition holds or 10 s have passed. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idleFor(100);
        }
    }

    /** The view under root that shows the given text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
