package com.priletec.promotion;

import static com.priletec.TestHost.await;
import static com.priletec.TestHost.engine;
import static com.priletec.TestHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.priletec.TestHost;
import com.priletec.promotion.app.SpUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PromotionManagerTest {
    /**
     * Default body for any path other than login/binding once that path's script is used up.
     */
    private static final String OK = "{\"code\":6000,\"msg\":\"ok\"}";
    private final MockWebServer server = new MockWebServer();
    /** Scripted replies by path; a path with none left gets 6000 (a new token for login/binding). */
    private final Map<String, Queue<MockResponse>> replies = new ConcurrentHashMap<>();
    /**
     * Every request in arrival order; tests index into it, so the order in which the manager sends
     * is part of what they check.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Listener calls, prefixed "register " or "promotion "; the failure test expects it to stay
     * empty.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final KKPromotionListener listener = new KKPromotionListener() {
        @Override
        public void onRegisterSuccess(String data) {
            heard.add("register " + data);
        }

        @Override
        public void onRequestAdsInfoSuccess(String data) {
            heard.add("promotion " + data);
        }
    };
    private Application app;
    private PromotionManager promotion;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // Drops the leading slash, so keys in replies look like login/binding, while
                // paths() keeps the slash.
                String path = request.getRequestUrl().encodedPath().substring(1);
                // getOrDefault with a throwaway queue lets an unscripted path poll null without
                // adding an entry to replies.
                MockResponse scripted = replies.getOrDefault(path, new ConcurrentLinkedQueue<>()).poll();
                if (scripted != null) return scripted;
                // The token number is requests.size() after this request was added. A binding that
                // is the first request gets token-1; one that is the second request gets token-2.
                return new MockResponse().setBody(path.equals("login/binding")
                        ? "{\"code\":6000,\"data\":{\"token\":\"token-" + requests.size() + "\"}}" : OK);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), TestHost.serverPort());
        app = RuntimeEnvironment.getApplication();
        // device-1 is the value the assertions expect as bind-id and device_id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        promotion = PromotionManager.instance();
    }

    @After
    public void tearDown() throws Exception {
        promotion.onDestroy();
        server.shutdown();
    }

    /**
     * Queues bodies for one path, served one per request in the order given; the path is written
     * without its leading slash to match the dispatcher's keys.
     */
    private void reply(String path, String... bodies) {
        Queue<MockResponse> queue = replies.computeIfAbsent(path, p -> new ConcurrentLinkedQueue<>());
        for (String body : bodies) queue.add(new MockResponse().setBody(body));
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (RecordedRequest request : requests) paths.add(request.getRequestUrl().encodedPath());
        return paths;
    }

    private static JSONObject body(RecordedRequest request) throws Exception {
        return new JSONObject(request.getBody().readUtf8());
    }

    /**
     * Seeding kk_token before init makes the manager skip binding and registering and send only
     * the device upload, as laterRunsOnlyUploadTheStoredState checks.
     */
    private void initWithStoredToken(String token) {
        SpUtil.init(app);
        SpUtil.putString("kk_token", token);
        promotion.init(app, "app-key", true, listener);
    }

    /**
     * Builds an expected engine message; status and data go in unescaped, so they must not contain
     * quotes or backslashes.
     */
    private static String registerCallback(String status, String data) {
        return "{\"key\":\"registerCallback\",\"status\":\"" + status + "\",\"data\":\"" + data + "\"}";
    }

    @Test
    public void firstRunBindsRegistersAndUploads() throws Exception {
        promotion.init(app, "app-key", true, listener);
        // The assertions below expect all three requests to be recorded once the two
        // registerCallback messages have arrived.
        await(() -> engine().size() == 2);
        assertEquals(Arrays.asList("/login/binding", "/limit/api/sdk/register", "/limit/api/sdk/device/info"), paths());
        assertEquals("bind-id=device-1&app-id=com.priletec.ads", requests.get(0).getBody().readUtf8());
        JSONObject register = body(requests.get(1));
        assertEquals("device-1 app-key 0", register.getString("device_id") + " " + register.getString("app_key") + " " + register.getString("debug"));
        // token-1 because the binding was the first request the dispatcher saw.
        assertEquals("token-1", requests.get(2).getHeader("Authorization"));
        assertEquals("token-1", SpUtil.getString("kk_token"));
        assertEquals(Arrays.asList("register code = 6000"), heard);
        assertEquals(Arrays.asList(registerCallback("1", "1"), registerCallback("1", "1")), engine());
    }

    @Test
    public void laterRunsOnlyUploadTheStoredState() throws Exception {
        initWithStoredToken("token-stored");
        // With a stored token there is one upload and one message, whose data is 0 rather than the
        // 1 of a first run.
        await(() -> engine().size() == 1);
        assertEquals(Arrays.asList("/limit/api/sdk/device/info"), paths());
        assertEquals("token-stored", requests.get(0).getHeader("Authorization"));
        JSONObject upload = body(requests.get(0));
        assertEquals("1.0 0 0 device-1", upload.getString("version_code") + " " + upload.getString("user_level") + " "
                + upload.getString("user_pay_state") + " " + upload.getString("device_id"));
        assertEquals(registerCallback("1", "0"), engine().get(0));
    }

    @Test
    public void userLevelPayStateAndPushTokenArePostedAndCarriedByTheNextUpload() throws Exception {
        initWithStoredToken("token-stored");
        promotion.setUserLevel(7);
        promotion.setUserPayState(true);
        promotion.updatePushToken("push-1");
        // Three single-field posts plus the full upload; the loop doesn't rely on their order and
        // tells the upload apart by its os_version field.
        await(() -> requests.size() == 4);
        List<String> fields = new ArrayList<>();
        JSONObject upload = null;
        for (RecordedRequest request : requests) {
            assertEquals("/limit/api/sdk/device/info", request.getRequestUrl().encodedPath());
            JSONObject body = body(request);
            if (body.has("os_version")) upload = body;
            else fields.add(body.toString());
        }
        // The expected strings follow the key order that JSONObject.toString gives for each post.
        assertTrue(fields.containsAll(Arrays.asList("{\"device_id\":\"device-1\",\"user_level\":\"7\"}",
                "{\"user_pay_state\":\"1\",\"device_id\":\"device-1\"}", "{\"device_id\":\"device-1\",\"push_token\":\"push-1\"}")));
        // The full upload carries the values set above.
        assertEquals("7 1 push-1", upload.getString("user_level") + " " + upload.getString("user_pay_state") + " " + upload.getString("push_token"));
    }

    @Test
    public void promotionsAreRequestedByKey() throws Exception {
        String served = "{\"code\":6000,\"data\":[{\"id\":1,\"title\":\"Puzzle Garden\"}]}";
        reply("limit/api/sdk/promotion/self", served);
        initWithStoredToken("token-stored");
        promotion.requestPromotionWithKey("home");
        // The engine gets the data array as an escaped string inside the message, while the
        // listener gets the whole served body.
        await(() -> engine().contains("{\"key\":\"requestPromotionCallback\",\"status\":\"1\",\"data\":\"[{\\\"id\\\":1,\\\"title\\\":\\\"Puzzle Garden\\\"}]\"}"));
        HttpUrl url = requests.get(0).getRequestUrl();
        assertEquals("/limit/api/sdk/promotion/self", url.encodedPath());
        // country and language come from the test JVM's default Locale.
        assertEquals(Arrays.asList("home", Locale.getDefault().getCountry(), Locale.getDefault().getLanguage()),
                Arrays.asList(url.queryParameter("key"), url.queryParameter("country"), url.queryParameter("language")));
        assertEquals(Arrays.asList("promotion " + served), heard);
    }

    @Test
    public void anExpiredTokenIsFetchedAgainAndTheChainGoesOn() throws Exception {
        reply("limit/api/sdk/device/info", "{\"code\":8005,\"msg\":\"token expired\"}");
        initWithStoredToken("token-old");
        // Trace: the upload with token-old gets 8005, and the manager binds again as the second
        // request. The dispatcher therefore issues token-2, and the retried upload sends it.
        await(() -> requests.size() == 3 && engine().size() == 2);
        assertEquals(Arrays.asList("/limit/api/sdk/device/info", "/login/binding", "/limit/api/sdk/device/info"), paths());
        assertEquals("token-2", requests.get(2).getHeader("Authorization"));
        // The expiry is reported with its msg before the retry's success.
        assertEquals(Arrays.asList(registerCallback("token expired", "0"), registerCallback("1", "0")), engine());
    }

    @Test
    public void otherFailuresReportTheirMessageAndStop() throws Exception {
        reply("limit/api/sdk/device/info", "{\"code\":7001,\"msg\":\"app key unknown\"}");
        reply("limit/api/sdk/promotion/self", "not json");
        initWithStoredToken("token-stored");
        await(() -> engine().size() == 1);
        promotion.requestPromotionWithKey("home");
        await(() -> engine().size() == 2);
        // Gives any retry or rebinding time to show up in the request count.
        idleFor(500);
        assertEquals(2, requests.size());
        assertEquals(registerCallback("app key unknown", "0"), engine().get(0));
        // The JSONException text from parsing "not json" is passed through as the status, with
        // empty data.
        assertEquals("{\"key\":\"requestPromotionCallback\",\"status\":\"Value not of type java.lang.String cannot be converted to JSONObject\",\"data\":\"\"}",
                engine().get(1));
        // Neither failure reaches the listener.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void onDestroyDropsPendingStepsAndCancelsCalls() throws Exception {
        // Built by hand because reply() can't set a delay; the five-second header delay keeps the
        // call pending.
        replies.computeIfAbsent("limit/api/sdk/promotion/self", p -> new ConcurrentLinkedQueue<>())
                .add(new MockResponse().setBody(OK).setHeadersDelay(5, TimeUnit.SECONDS));
        initWithStoredToken("token-stored");
        promotion.requestPromotionWithKey("home");
        // Waits until the request reaches the server, so onDestroy runs while the call is in
        // flight.
        server.takeRequest(5, TimeUnit.SECONDS);
        promotion.onDestroy();
        await(() -> !engine().isEmpty());
        // Reads the manager's mPromotionAdsInfoCall field through TestHost.getField.
        assertTrue(((okhttp3.Call) TestHost.getField(promotion, "mPromotionAdsInfoCall")).isCanceled());
        JSONObject failure = new JSONObject(engine().get(0));
        assertEquals("requestPromotionCallback", failure.getString("key"));
        // The cancelled call is reported as a failure, with a status other than 1.
        assertTrue(failure.toString(), !failure.getString("status").equals("1"));
        idleFor(500);
        // Nothing was sent after onDestroy.
        assertEquals(Arrays.asList("/limit/api/sdk/promotion/self"), paths());
    }
}
