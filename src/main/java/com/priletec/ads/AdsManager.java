/*
 * Picks an ad mediation adapter by name, taken from a remote JSON config or from the manifest
 * meta-data, loads it by reflection and forwards the app's splash, banner, interstitial, reward
 * and consent calls to it. The adapter reports each ad lifecycle event back through the
 * BaseAdapter.AdsListener methods here. Those callbacks update per-format counters and load
 * timings, refresh an on-screen debug panel, send event names to the engine through
 * AdsCallbackCenter, log ThinkingData and Adjust events through Analytics, and notify an optional
 * AdsStateChangeListener. Initialisation must come first: initAdsFromService or initAdsFromLocal
 * runs initAdsId, which inflates the debug panel that the display methods need. baseAdapter exists
 * only after initMediation succeeds, and until then the ad calls do nothing. All of this state
 * lives in the one shared object that instance() returns.
 */
package com.priletec.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priletec.analytics.Analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the adapter's listener and the connectivity receiver's callback, so one object
 * receives the ad events and the network changes.
 */
public class AdsManager implements BaseAdapter.AdsListener, ConnectionReceiver.OnNetConnect {

    /**
     * Optional. Every notification in this class is guarded by a null check, so events before
     * setAdsStateChangeListener are simply not reported to it.
     */
    private AdsStateChangeListener mAdsStateChangeListener;

    /**
     * 当前使用的聚合方式
     */
    private String selectedMediationName="";

    /**
     * 单例
     */
    private static AdsManager instance;

    private  String TAG="AdsManager";

    /**
     * Prefix that initMediation joins with the configured mediation name to form the adapter class
     * name.
     */
    private final static String PACKAGE_NAME = "com.priletec.";

    /**
     * Set by initAdsId from the debug argument. It gates log() and, through the init paths,
     * whether the debug panel is attached.
     */
    private boolean mDebug;

    /**
     * 信息显示View
     */
    private LinearLayout debugInfoView;

    /**
     * Banner请求次数
     */
    private int requestBannerCount;

    /**
     * Banner加载成功次数
     */
    private int bannerLoadSuccessCount;

    /**
     * Banner展示次数
     */
    private int showBannerCount;

    /**
     * Banner加载失败次数
     */
    private int failBannerCount;

    /**
     * 插屏广告请求次数
     */
    private int requestInterstitialCount;

    /**
     * 插屏加载成功次数
     */
    private int interstitialLoadSuccessCount;

    /**
     * 插屏广告展示次数
     */
    private int showInterstitialCount;

    /**
     * 插屏加载失败次数
     */
    private int failInterstitialCount;

    /**
     * 榜单激励请求次数
     */
    private int requestRewardCount;



    /**
     * 榜单激励加载成功次数
     */
    private int rewardLoadSuccessCount;

    /**
     * 榜单激励加载展示次数
     */
    private int showRewardCount;

    /**
     * 榜单激励失败次数
     */
    private int failRewardCount;

    /**
     * 当前循环请求插屏广告的次数
     */
    public int currentlyRecycleRequestInterstitialTimes;

    /**
     * 当前循环请求激励广告的次数
     */
    public int currentlyRecycleRequestRewardVideoTimes;

    /**
     * 是不是插屏循环请求
     */
    private boolean isInterstitialRecycleRequest=false;

    /**
     * 是不是激励循环请求
     */
    private boolean isRewardRecycleRequest=false;

    /**
     * 请求激励视频广告的次数
     */
    protected int requestRewardVideoTimes;

    /**
     * 最大循环请求插屏次数
     */
    public  int maxRecycleRequestInterstitialTimes=3;

    /**
     * 最大循环请求激励广告次数
     */
    public  int maxRecycleRequestRewardVideoTimes=3;


    /**
     * Wall-clock milliseconds of the latest reward request. onRewardVideoLoaded subtracts it to
     * get the load time.
     */
    private double startRequestRewardTime;

    /**
     * 本地配置
     */
    private boolean mIsLocalConfig=false;

    /**
     * 服务器配置加载成功
     */
    private boolean mIsServerLoadedSuccess =false;

    /**
     * 插屏Ajust统计Token
     */
    private String interstitialImpressionAdjustToken;

    /**
     * 激励广告Ajust统计Token
     */
    private String rewardVideoImpressionAdjustToken;

    /**
     * Banner广告Ajust统计Token
     */
    private String bannerImpressionAdjustToken;

    /**
     * 开屏广告Ajust统计Token
     */
    private String splashImpressionAdjustToken;

    /**
     * 广告聚合适配器
     */
    private BaseAdapter baseAdapter;

    /**
     * Creates the single shared instance lazily on the first call. Later calls return that same
     * object, so the counters and the loaded adapter persist across activities.
     */
    public static AdsManager instance() {
        if (instance==null){
            instance=new AdsManager();
        }
        return instance;
    }

    public void setAdsStateChangeListener(AdsStateChangeListener mAdsStateChangeListener){
        this.mAdsStateChangeListener = mAdsStateChangeListener;
    }

    /**
     * Routes this entry point to the remote-config path, which falls back to the manifest when the
     * server cannot supply a config.
     */
    protected void initAdsFromLaya(Activity activity, boolean debug){
        initAdsWithRemoteConfig(activity, debug);
    }


    protected void setLayaActivity(Activity activity) {

    }




    /**
     * Writes only when mDebug is true. initAdsId sets that flag, so nothing is logged through here
     * before initialisation.
     */
    private void log(Object object) {
        if (mDebug) {
            Log.e("Ads", object.toString());
        }
    }

    /**
     * Looks up TelephonyManager.getImei(int) by reflection and calls it for the given SIM slot.
     * Any failure, such as an absent method, a refused call or a null service, is caught and
     * yields an empty string instead of an exception.
     */
    public static String getIMEI(Context context, int slotId) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method method = manager.getClass().getMethod("getImei", int.class);
            @SuppressLint("MissingPermission") String imei = (String) method.invoke(manager, slotId);
            return imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 本地配置文件初始化
     * @param activity
     * @param debug
     */
    public void initAdsFromLocal(Activity activity,boolean debug){
        // Marks the source so that LOAD_CONFIG later reports isLocalConfig true. Nothing in this
        // class resets it, so once this path runs, including as the server fallback, it stays
        // true.
        mIsLocalConfig = true;
        initAdsId(activity,debug);
        // A missing key gives null, which becomes the class name com.priletec.null. An empty value
        // gives com.priletec. In either case Class.forName fails and baseAdapter stays null.
        selectedMediationName = readValueFromManifestToString(activity,"MediationType");
        Log.e(TAG, "AndroidManifest取值："+selectedMediationName);
        initMediation(activity, debug);
        // initMediation has already called setMediationType when debug is true. This second call
        // re-attaches the panel, which setMediationType allows because it detaches the view first.
        if (debug){
            setMediationType(selectedMediationName, activity);
        }

    }

    /**
     * 服务器配置文件初始化
     * @param activity
     * @param debug
     */
    public void initAdsFromService(Activity activity,boolean debug){
        // Runs on the caller's thread, so the panel, the receiver and the Adjust tokens are ready
        // before the network request starts.
        initAdsId(activity,debug);
        // AdsUrl comes from the manifest meta-data. A null or malformed value makes getConfig fall
        // back to the local config.
        String url  = readValueFromManifestToString(activity,"AdsUrl");
        // The HTTP request blocks, so it runs on a new thread. On this path the adapter is created
        // and initialised off the main thread, while the panel changes in setMediationType are
        // posted to the main looper.
        new Thread(()->{
            getConfig(activity, url,debug);
        }).start();
    }

    /**
     * Prepares the state both config paths share. It runs a second time when the server path falls
     * back to initAdsFromLocal, which resets startReadAdConfigTime and requests the GAID again.
     */
    private void initAdsId(Activity activity,boolean debug){
        mDebug = debug;
        // Because the singleton keeps debugInfoView, this null check limits panel inflation and
        // receiver registration to the first call in the process.
        if (debugInfoView == null) {
            debugInfoView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.debug_info_view, null);
            // The panel starts invisible. showLogView reveals it after setMediationType has
            // attached it to an activity.
            debugInfoView.setVisibility(View.INVISIBLE);
            // Registered on the application context, so the receiver is not bound to this
            // activity's lifetime. This manager is passed in as its OnNetConnect callback.
            activity.getApplicationContext().registerReceiver(new ConnectionReceiver(this), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Start point of the LOAD_CONFIG duration that initAds measures.
        startReadAdConfigTime = System.currentTimeMillis();
        // Read before any ad can appear, because the impression callbacks check these tokens for
        // emptiness.
        loadAdjustToken(activity);
        //分析获取GAID


        Analytics.instance().getGAID(activity, gaid -> {
            // The KKID user property is set on every callback, holding either the non-empty id
            // or "000".
            if (!TextUtils.isEmpty(gaid)) {
                log("广告id：" + gaid);
                // Only a non-empty id is forwarded to the engine. The "000" placeholder is used
                // only for the user property.
                AdsCallbackCenter.sendGoogleId(gaid);
            }else
                gaid = "000";
            JSONObject object = new JSONObject();
            try {
                object.put("KKID", gaid);
            }catch (JSONException e){
                e.printStackTrace();
            }
            Analytics.instance().setThinkingDataUserProperty(object);

        });
    }

    /**
     * 聚合初始化
     * @param activity
     * @param debug
     */
    private void initMediation(Activity activity, boolean debug) {
        // If the class cannot be found or constructed, the method logs and returns, and
        // baseAdapter keeps its previous value: null unless an earlier call succeeded.
        Class<?> adsCls = null;
        // Puts the selected name on the debug panel before the class is loaded, so a wrong name is
        // visible even when loading fails.
        if(debug)setMediationType(selectedMediationName, activity);
        try {
            // The adapter class name is this package prefix plus the configured MediationType; for
            // example "Foo" becomes "com.priletec.Foo". The class must be a BaseAdapter with a
            // public no-argument constructor.
            adsCls = Class.forName(PACKAGE_NAME + selectedMediationName);
            log("=====" + adsCls);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e("Ads", "ClassNotFoundException: " + e.getLocalizedMessage());
            return;
        }
        try {
            // Constructs the class through its no-argument constructor, and the result is used as
            // the BaseAdapter for every forwarding method below.
            baseAdapter = (BaseAdapter) adsCls.newInstance();
            // The listener is attached before initAds, so any callback the adapter fires from
            // inside initAds already reaches this manager.
            baseAdapter.setAdsListener(this);
            baseAdapter.initAds(activity, debug);
            // Assigned only after initAds returns, so initAds itself runs with the field's prior
            // value.
            baseAdapter.debug=debug;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.e("Ads", "IllegalAccessException: " + e.getLocalizedMessage());
        } catch (InstantiationException e) {
            e.printStackTrace();
            Log.e("Ads", "InstantiationException: " + e.getLocalizedMessage());
        }
    }


    /**
     * 有网环境获取服务配置
     *
     * @param activity
     * @param url
     * @param debug
     */
    private void getConfig(Activity activity, String url,boolean debug) {
        // Called only from the thread started in initAdsFromService. Each outcome ends in either
        // initMediation or initAdsFromLocal.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET"); //设置请求类型
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
            connection.connect();
            // Only HTTP 200 counts as success. Any other status goes straight to the local config.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Set as soon as the status is 200, before the body is read or parsed. If the body
                // then fails to parse, LOAD_CONFIG reports state true together with isLocalConfig
                // true.
                mIsServerLoadedSuccess = true;
                InputStream inputStream = connection.getInputStream();
                // Without an explicit charset, InputStreamReader uses the platform default, which
                // on Android is UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine strips the line breaks, so the body is joined into one string. This
                // does not change how the JSON parses.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                inputStream.close();

                Log.e("Ads", "getConfig: " + result.toString());
                JSONObject jsonObject = new JSONObject(result.toString());
                // getString throws if MediationType is absent, which ends this path in the
                // JSONException handler and the local config.
                selectedMediationName = jsonObject.getString("MediationType");
                Log.e(TAG, "Http取值："+selectedMediationName);
                initMediation(activity,debug);
            }else {
                //请求失败，使用本地配置
                initAdsFromLocal(activity,debug);
            }
        } catch (IOException | JSONException e) {
            // A missing or unreachable URL, like a non-200 answer, uses the local config; so does
            // a body that is not a config.
            e.printStackTrace();
            initAdsFromLocal(activity,debug);
        } finally {
            // Runs on every path, including the fallback, and only after initAdsFromLocal has
            // returned.
            if (connection != null) {
                connection.disconnect();
            }
        }


    }

    /**
     * Wall-clock milliseconds at which the adapter called initAds. onInitSucceed measures from
     * here.
     */
    private double startInitAdsTime;
    /**
     * Set in initAdsId and used by initAds for the LOAD_CONFIG duration.
     */
    private double startReadAdConfigTime;
    /**
     * Set on each interstitial request. onInterstitialLoaded subtracts it.
     */
    private double startRequestInterstitialTime;

    /**
     * 设置聚合广告类型
     *
     * @param mediationName
     * @param activity
     */
    private void setMediationType(String mediationName, Activity activity) {
        ((TextView) debugInfoView.findViewById(R.id.tv_version_no)).setText("V 0.4.0b");
        ((TextView) debugInfoView.findViewById(R.id.tv_mediation_type)).setText("聚合/广告方式：" + mediationName);
        // The panel spans the content width and wraps its height.
        LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the inset's physical size varies with screen density.
        marginParams.setMargins(70, 50, 70, 0);
        // Attaching a view must happen on the main thread. Because the work is queued, the panel
        // appears after the current call returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            // A view may have only one parent, and adding it again throws. A panel attached by an
            // earlier call is therefore detached before it is added to this activity's content.
            if ( debugInfoView.getParent() != null) {
                ((ViewGroup) debugInfoView.getParent()).removeView(debugInfoView);
            }
            activity.addContentView(debugInfoView, marginParams);
        });
    }

    /**
     * 设置Banner广告内容
     * @param errorCode
     */
    private void setBannerAdContent(String errorCode){
        // This needs debugInfoView, which only initAdsId creates, so no banner callback may arrive
        // before initialisation.
        TextView textView = debugInfoView.findViewById(R.id.tv_banner_result);
        // Callers pass null for request, load and show updates, and pass the error only on a load
        // failure. A null or empty value shows 无.
        String reason = TextUtils.isEmpty(errorCode) ? "无" : errorCode;
        // The lambda reads the counters when it runs on the main thread, so several quick updates
        // can all display the latest counts.
        new Handler(Looper.getMainLooper()).post(()->{
            textView.setText("Banner 请求:" + requestBannerCount + "次，成功:" + bannerLoadSuccessCount + "次，展示:" + showBannerCount + "次，失败:"
                    + failBannerCount + "次，失败原因:" + reason);
        });
    }

    /**
     * Duration in milliseconds of the most recent successful interstitial load. It keeps its value
     * across later requests.
     */
    private double requestInterstitialTime;
    /**
     * 设置请求插屏广告内容
     * @param errorCode
     */
    private void setInterstitialAdContent(String errorCode){
        // Needs debugInfoView, just like the banner version.
        TextView textView = debugInfoView.findViewById(R.id.tv_interstitial_result);
        String reason = TextUtils.isEmpty(errorCode) ? "无" : errorCode;

        // Formats seconds with two decimals. For example, requestInterstitialTime 1234 ms gives
        // "1.23", and before any load it gives "0.00".
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        float p = (float) (requestInterstitialTime / 1000.0);
        String requestTime;
        // Updates without an error show the last measured load time. After a new request that time
        // still belongs to the previous load, until onInterstitialLoaded replaces it. An error
        // replaces the time with 0.
        if (TextUtils.isEmpty(errorCode)){
            requestTime =  "加载时长:"+decimalFormat.format(p) + "S：";
        }else {
            requestTime = "加载时长:"+"0";
        }

        new Handler(Looper.getMainLooper()).post(()->{
            textView.setText("插屏 请求:" + requestInterstitialCount + "次，成功:" + interstitialLoadSuccessCount + "次，"+requestTime+"展示:" + showInterstitialCount + "次，失败:"
                    + failInterstitialCount + "次，失败原因:" + reason);
        });
    }

    /**
     * Duration in milliseconds of the most recent successful reward load. It feeds the panel and
     * the REWARD_LOADED event.
     */
    private double requestRewardTime;

    /**
     * 设置激励广告内容
     * @param errorCode
     */
    private void setRewardAdContent(String errorCode){
        // Builds the same line layout as the interstitial version, from the reward counters and
        // requestRewardTime.
        TextView textView = debugInfoView.findViewById(R.id.tv_reward_result);
        String reason = TextUtils.isEmpty(errorCode) ? "无" : errorCode;

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        float p = (float) (requestRewardTime / 1000.0);
        String requestTime;
        if (TextUtils.isEmpty(errorCode)){
            requestTime =  "加载时长:"+decimalFormat.format(p) + "S：";
        }else{
            requestTime = "加载时长:"+"0：";
        }

        new Handler(Looper.getMainLooper()).post(()->{
            textView.setText("激励 请求:" + requestRewardCount + "次，成功:" + rewardLoadSuccessCount + "次，"+requestTime+"展示:" + showRewardCount + "次，失败:"
                    + failRewardCount + "次，失败原因:" + reason);
        });

    }

    /**
     * Posted to the main thread. The null check makes it a no-op before initAdsId has inflated the
     * panel.
     */
    protected void hideLogView(){
        new Handler(Looper.getMainLooper()).post(()->{
            if (debugInfoView != null && debugInfoView.getVisibility() != View.INVISIBLE){
                debugInfoView.setVisibility(View.INVISIBLE);
            }});
    }

    /**
     * Changes visibility only. The panel is seen only if setMediationType has attached it, which
     * the init paths do when debug is true.
     */
    protected void showLogView(){
        new Handler(Looper.getMainLooper()).post(() -> {
            if (debugInfoView != null && debugInfoView.getVisibility() != View.VISIBLE){
                debugInfoView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 读取Adjust impression token
     * @param activity
     */
    private void loadAdjustToken(Activity activity){
        // Each token is a manifest meta-data string. A missing key leaves that token null, and the
        // matching impression callback then only logs a reminder instead of sending an Adjust
        // event.
        try {
            interstitialImpressionAdjustToken = readValueFromManifestToString(activity,"in_im");
            rewardVideoImpressionAdjustToken = readValueFromManifestToString(activity,"re_im");
            bannerImpressionAdjustToken = readValueFromManifestToString(activity,"ba_im");
            splashImpressionAdjustToken = readValueFromManifestToString(activity,"sp_im");

        }catch (Exception e){
            log(e.getLocalizedMessage());
        }
    }


    /**
     * Each forwarding method here is a silent no-op while baseAdapter is null, which covers calls
     * made before mediation has loaded or after the class failed to load.
     */
    protected void loadSplash(Activity activity,int time) {
        if (baseAdapter != null) {
            baseAdapter.requestSplash(activity,time);
        }
    }

    protected void loadSplash(Activity activity,ViewGroup viewGroup, int time) {
        if (baseAdapter != null) {
            baseAdapter.requestSplash(activity, viewGroup, time);
        }
    }

    protected void showBanner(Activity activity, boolean bottom) {
        if (baseAdapter != null) baseAdapter.showBanner(activity, bottom);
    }

    protected void showBanner(Activity activity, ViewGroup viewGroup) {
        if (baseAdapter != null) baseAdapter.showBanner(activity,viewGroup);
    }

    protected void hideBanner() {
        if (baseAdapter != null) baseAdapter.hideBanner();
    }

    protected void requestInterstitial(Activity activity) {
        if (baseAdapter != null) {
            baseAdapter.requestInterstitial(activity);
        }
    }
    /**
     * Returns false instead of failing when no adapter is loaded, so callers can poll before
     * initialisation finishes.
     */
    protected boolean hasInterstitial(Activity activity) {
        if (baseAdapter != null) {
            return baseAdapter.hasInterstitial(activity);
        }
        return false;
    }

    protected void showInterstitial(Activity activity) {
        if (baseAdapter != null){ baseAdapter.showInterstitial(activity);}


    }


    /**
     * Reached through the OnNetConnect callback. It always logs through Log.e directly, not
     * through the debug-gated log().
     */
    @Override
    public void onNetConnect() {
        Log.e(TAG, "网络已连接......");

    }

    @Override
    public void onNetDisConnect() {
        Log.e(TAG, "网络已断开......");
    }

    /**
     * Reports NETWORK_CONNECT_FAIL to the state listener and records nothing else.
     */
    protected void addNetworkCallBack(){
        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("NETWORK_CONNECT_FAIL");
        }
    }

    protected void requestRewardVideo(Activity activity) {
        if (baseAdapter != null) {
            baseAdapter.requestRewardVideo(activity);
        }
    }

    protected void showRewardVideo(Activity activity) {
        if (baseAdapter != null) {
            baseAdapter.showRewardVideo(activity);
        }
    }

    protected boolean hasRewardVideo(Activity activity) {
        if (baseAdapter != null) {
            return baseAdapter.hasRewardVideo(activity);
        }
        return false;
    }

    /**
     * Adapter callback that records the start of platform initialisation, which is the base for
     * onInitSucceed's duration, and reports how the config was obtained.
     */
    @Override
    public void initAds(String type) {
        startInitAdsTime = System.currentTimeMillis();
        Analytics.instance().logThinkingDataEvent("INIT_ADS",null);

        AdsCallbackCenter.sendMessageToEngine("INIT_ADS");

        // Measured from startReadAdConfigTime in initAdsId. For example, a config read that
        // started 2500 ms earlier is logged as duration 2.5 seconds.
        double duration = System.currentTimeMillis() - startReadAdConfigTime;
        JSONObject object = new JSONObject();
        JSONObject userProperty = new JSONObject();
        try {
            // A server success shows state true with isLocalConfig false. A pure local start shows
            // the reverse.
            object.put("isLocalConfig",mIsLocalConfig);
            object.put("state", mIsServerLoadedSuccess);
            object.put("mediationType", type);
            object.put("duration", duration / 1000.0);
            //user property
            userProperty.put("MediationType", type);

        }catch (JSONException e){
            e.printStackTrace();
        }
        Analytics.instance().logThinkingDataEvent("LOAD_CONFIG",object);

        Analytics.instance().setThinkingDataUserProperty(userProperty);

        AdsCallbackCenter.sendMessageToEngine("LOAD_CONFIG");


    }

    /**
     * Forwards the id whatever its value, unlike the GAID callback in initAdsId, which skips empty
     * ids.
     */
    @Override
    public void getDeviceID(String id) {
        log("获取到的设备id" + id);
        AdsCallbackCenter.sendGoogleId(id);
    }

    @Override
    public void onInitSucceed() {
        log("广告聚合/平台初始化成功");

        // Measured from startInitAdsTime. If initAds was never called, that field is still 0 and
        // the result is the whole wall-clock time.
        double duration = System.currentTimeMillis() - startInitAdsTime;
        JSONObject object = new JSONObject();
        try {
            object.put("duration", duration / 1000.0);
        }catch (JSONException e){
            e.printStackTrace();
        }
        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("INIT_SUCCEED");
        }
        Analytics.instance().logThinkingDataEvent("INIT_SUCCEED",object);
        AdsCallbackCenter.sendMessageToEngine("INIT_SUCCEED");
    }

    /**
     * Splash events go only to analytics and the engine. Unlike the other formats, they update no
     * counter or panel line and do not notify the state listener.
     */
    @Override
    public void onSplashRequest() {
        log("请求开屏广告");
        Analytics.instance().logThinkingDataEvent("SPLASH_REQUEST",null);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_REQUEST");
    }

    @Override
    public void onSplashLoadedSuccess() {
        log("开屏广告加载成功");
        Analytics.instance().logThinkingDataEvent("SPLASH_LOADED",null);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_LOADED");
    }

    @Override
    public void onSplashShowSuccess() {
        log("开屏广告展示成功");
        // The splash Adjust impression is sent on show. A missing sp_im only logs.
        if (TextUtils.isEmpty(splashImpressionAdjustToken)){
            log("请在清单文件中配置Splash广告的展示Adjsut token,key=sp_im");
        }else {
            Analytics.instance().logAdjustEvent(splashImpressionAdjustToken);
        }
        Analytics.instance().logThinkingDataEvent("SPLASH_IMPRESSION",null);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_IMPRESSION");
    }

    @Override
    public void onSplashLoadedFailed(String error) {
        log("开屏加载失败" + error);
        JSONObject object = new JSONObject();
        try {
            object.put("errorCode", error);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Analytics.instance().logThinkingDataEvent("SPLASH_FAILED",object);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_FAILED");
    }

    @Override
    public void onSplashClick() {
        log("点击开屏广告");
        Analytics.instance().logThinkingDataEvent("SPLASH_CLICK",null);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_CLICK");
    }


    /**
     * Banner requests only update the counter and the panel. No engine message or analytics event
     * is sent for them.
     */
    @Override
    public void onBannerRequest() {
        requestBannerCount++;
        setBannerAdContent(null);
        log("请求banner广告");
    }

    /**
     * A successful banner load reaches the listener as BANNER_SHOW. There is no separate loaded
     * state.
     */
    @Override
    public void onBannerLoadedSuccess() {
        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("BANNER_SHOW");
        }

        bannerLoadSuccessCount++;
        setBannerAdContent(null);
        log("请求加载成功");
        AdsCallbackCenter.sendMessageToEngine("BANNER_LOADED");
        Analytics.instance().logThinkingDataEvent("BANNER_LOADED",null);
    }

    @Override
    public void onBannerLoadedFailed(String error) {

        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("BANNER_FAILED");
        }

        failBannerCount++;
        setBannerAdContent(error);
        log("banner加载失败");
        AdsCallbackCenter.sendMessageToEngine("BANNER_FAILED");
        Analytics.instance().logThinkingDataEvent("BANNER_FAILED",null);
    }

    @Override
    public void onBannerClick() {
        log("banner点击");
        AdsCallbackCenter.sendMessageToEngine("BANNER_CLICK");
        Analytics.instance().logThinkingDataEvent("BANNER_CLICK",null);
    }

    /**
     * Banner impressions are counted and sent to Adjust here, on show.
     */
    @Override
    public void onBannerShowSuccess() {
        showBannerCount++;
        setBannerAdContent(null);
        log("banner展示成功");
        if (TextUtils.isEmpty(bannerImpressionAdjustToken)){
            log("请在清单文件中配置banner广告的展示Adjsut token,key=ba_im");
        }else {
            Analytics.instance().logAdjustEvent(bannerImpressionAdjustToken);
        }

        AdsCallbackCenter.sendMessageToEngine("BANNER_IM");
        Analytics.instance().logThinkingDataEvent("BANNER_IM",null);
    }

    @Override
    public void onInterstitialRequest() {
        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_REQUEST");
        }

        requestInterstitialCount++;
        // Timestamp for the duration computed in onInterstitialLoaded. A new request before the
        // previous load completes overwrites it.
        startRequestInterstitialTime = System.currentTimeMillis();
        setInterstitialAdContent(null);
        log("第" + requestInterstitialCount + "请求插屏广告");
        JSONObject object = new JSONObject();
        try {
            object.put("times", requestInterstitialCount);
            // isRecycle is true when the previous load attempt failed, which marks this request as
            // a retry.
            object.put("isRecycle", isInterstitialRecycleRequest);
        }catch (JSONException e){
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_REQUEST");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_REQUEST",object);

    }

    @Override
    public void onInterstitialLoadedFailed(String error) {
        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_FAILED");
        }

        // Marks the next request as a retry. onInterstitialLoaded clears the flag.
        isInterstitialRecycleRequest = true;
        failInterstitialCount++;
        // The counter is read before the increment at the end. The first failure after a success
        // therefore logs as the first request, and later failures log as retries 1, 2 and so on.
        // For example, fail, fail, load takes the counter to 1, then 2, then 0.
        if (currentlyRecycleRequestInterstitialTimes == 0)
            log("首次请求插屏广告失败" + error);
        else
            log("第" + (currentlyRecycleRequestInterstitialTimes) + "循环请求插屏广告失败" + error);

        JSONObject object = new JSONObject();
        try {
            // Here "times" is the running total of load failures, not the request number.
            object.put("times", failInterstitialCount);
            object.put("errorCode", error);
        }catch (JSONException e){
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_FAILED");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_FAILED",object);

        setInterstitialAdContent(error);
        currentlyRecycleRequestInterstitialTimes = currentlyRecycleRequestInterstitialTimes + 1;

    }


    @Override
    public void onInterstitialLoaded() {
        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_LOADED");
        }

        isInterstitialRecycleRequest = false;
        interstitialLoadSuccessCount++;
        // Resetting the retry counter on success makes the next failure log as a first-request
        // failure again.
        currentlyRecycleRequestInterstitialTimes = 0;
        log("第" + requestInterstitialCount + "插屏广告加载成功");
        // Elapsed milliseconds since the last request. For example, a request at 10000 and a load
        // at 11500 give 1500, logged as loadTime 1.5 and shown on the panel as 1.50S.
        requestInterstitialTime = System.currentTimeMillis() - startRequestInterstitialTime;
        setInterstitialAdContent(null);
        JSONObject object = new JSONObject();
        try {
            object.put("times", requestInterstitialCount);
            object.put("loadTime", requestInterstitialTime / 1000.0);
        }catch (JSONException e){
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_LOADED");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_LOADED",object);
    }

    /**
     * Sends INTERSTITIAL_SHOW to the engine and analytics only. It updates no counter and does not
     * notify the listener.
     */
    @Override
    public void onInterstitialTrigger() {
        log("第" + requestInterstitialCount + "插屏广告触发");

        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_SHOW");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_SHOW",null);
    }

    /**
     * Only the open callback increments showInterstitialCount, so the panel's shown count reflects
     * opens, not triggers.
     */
    @Override
    public void onInterstitialOpen() {

        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_OPEN");
        }

        showInterstitialCount++;
        setInterstitialAdContent(null);
        log("第" + requestInterstitialCount + "插屏广告打开");

        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_OPEN");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_OPEN",null);
    }

    @Override
    public void onInterstitialClick() {
        log("第" + requestInterstitialCount + "插屏广告点击");

        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_CLICK");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_CLICK",null);
    }

    /**
     * The interstitial Adjust impression is sent on close, not on open. A missing in_im only logs.
     */
    @Override
    public void onInterstitialClose() {

        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_CLOSE");
        }


        if (TextUtils.isEmpty(interstitialImpressionAdjustToken)){
            log("请在清单文件中配置插屏广告的展示Adjsut token,key=in_im");
        }else {
            Analytics.instance().logAdjustEvent(interstitialImpressionAdjustToken);
        }
        log("第" + requestInterstitialCount + "插屏广告关闭");
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_CLOSE");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_CLOSE",null);
    }

    /**
     * Play failures are counted apart from load failures and are not shown on the debug panel.
     */
    private int failInterstitialPlayCount;
    private int failRewardPlayCount;

    @Override
    public void onInterstitialPlayFailed(String error) {
        failInterstitialPlayCount++;

        log("第" + requestInterstitialCount + "插屏广告播放错误" + error);
        JSONObject object = new JSONObject();
        try {
            object.put("times", failInterstitialPlayCount);
            object.put("errorCode", error);
        }catch (JSONException e){
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_PLAY_ERROR");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_PLAY_ERROR",object);
    }

    @Override
    public void onRewardVideoRequest() {

        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_REQUEST");
        }

        // requestRewardVideoTimes numbers the log lines, while requestRewardCount feeds the panel
        // and the analytics "times". Both are incremented on each reward request.
        requestRewardVideoTimes++;
        log("第" + requestRewardVideoTimes + "请求激励广告");
        requestRewardCount++;
        startRequestRewardTime = System.currentTimeMillis();
        setRewardAdContent(null);
        JSONObject object = new JSONObject();
        try {
            object.put("times", requestRewardCount);
            object.put("isRecycle",  isRewardRecycleRequest);
        }catch (JSONException e){
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("REWARD_REQUEST");
        Analytics.instance().logThinkingDataEvent("REWARD_REQUEST",object);
    }

    @Override
    public void onRewardVideoLoadedFailed(String error) {
        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_FAILED");
        }

        // Marks the next reward request as a retry. onRewardVideoLoaded clears it.
        isRewardRecycleRequest = true;
        failRewardCount++;
        setRewardAdContent(error);
        // Follows the same retry numbering as the interstitial failure path, using the reward
        // counter.
        if (currentlyRecycleRequestRewardVideoTimes == 0)
            log("首次请求激励广告失败" + error);
        else
            log("第" + (currentlyRecycleRequestRewardVideoTimes) + "次循环请求激励广告失败" + error);
        JSONObject object = new JSONObject();
        try {
            object.put("times", failRewardCount);
            object.put("errorCode", error);
        }catch (JSONException e){
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("REWARD_FAILED");
        Analytics.instance().logThinkingDataEvent("REWARD_FAILED",object);
        currentlyRecycleRequestRewardVideoTimes = currentlyRecycleRequestRewardVideoTimes + 1;
    }

    @Override
    public void onRewardVideoLoaded() {

        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_LOADED");
        }

        isRewardRecycleRequest = false;
        rewardLoadSuccessCount++;
        currentlyRecycleRequestRewardVideoTimes = 0;
        log("第" + requestRewardVideoTimes + "激励广告加载成功");
        requestRewardTime = System.currentTimeMillis() - startRequestRewardTime;
        setRewardAdContent(null);
        JSONObject object = new JSONObject();
        try {
            // "times" for REWARD_LOADED is the load-success count, whereas the interstitial loaded
            // event sends the request count.
            object.put("times", rewardLoadSuccessCount);
            object.put("loadTime", requestRewardTime / 1000.0);
        }catch (JSONException e){
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("REWARD_LOADED");
        Analytics.instance().logThinkingDataEvent("REWARD_LOADED",object);
    }

    @Override
    public void onRewardVideoTrigger() {
        log("第" + requestRewardVideoTimes + "激励广告触发");

        AdsCallbackCenter.sendMessageToEngine("REWARD_SHOW");
        Analytics.instance().logThinkingDataEvent("REWARD_SHOW",null);
    }

    @Override
    public void onRewardVideoOpen() {

        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_OPEN");
        }

        showRewardCount++;
        setRewardAdContent(null);
        log("第" + requestRewardVideoTimes + "激励广告打开");
        AdsCallbackCenter.sendMessageToEngine("REWARD_OPEN");
        Analytics.instance().logThinkingDataEvent("REWARD_OPEN",null);
    }

    /**
     * Playback errors are only logged. No counter, engine message or analytics event follows.
     */
    @Override
    public void onRewardVideoPlayBackError(String error) {
        log("第" + requestRewardVideoTimes + "激励广告回放错误" + error);
    }

    @Override
    public void onRewardVideoClick() {
        log("第" + requestRewardVideoTimes + "激励广告点击");
        AdsCallbackCenter.sendMessageToEngine("REWARD_CLICK");
        Analytics.instance().logThinkingDataEvent("REWARD_CLICK",null);
    }

    /**
     * Reported to the listener as REWARD_CLOSE. An interrupted video sends no reward Adjust event,
     * because only onRewardVideoComplete sends it.
     */
    @Override
    public void onRewardVideoInterrupt() {

        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_CLOSE");
        }

        log("第" + requestRewardVideoTimes + "激励广告中途关闭");
        AdsCallbackCenter.sendMessageToEngine("REWARD_CLOSE");
        Analytics.instance().logThinkingDataEvent("REWARD_CLOSE",null);
    }

    /**
     * The reward Adjust impression is tied to completion. A missing re_im only logs.
     */
    @Override
    public void onRewardVideoComplete() {

        if (mAdsStateChangeListener != null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_COMPLETE");
        }

        log("第" + requestRewardVideoTimes + "激励完成");
        if (TextUtils.isEmpty(rewardVideoImpressionAdjustToken)){
            log("请在清单文件中配置激励广告的展示Adjsut token, key=re_im");
        }else {
            Analytics.instance().logAdjustEvent(rewardVideoImpressionAdjustToken);
        }

        AdsCallbackCenter.sendMessageToEngine("REWARD_COMPLETE");
        Analytics.instance().logThinkingDataEvent("REWARD_COMPLETE",null);
    }

    /**
     * Counts play failures apart from load failures. errorCode and the running count go with
     * REWARD_PLAY_ERROR.
     */
    @Override
    public void onRewardVideoPlayFailed(String error) {

        failRewardPlayCount++;

        log("第" + requestRewardVideoTimes + "播放错误");

        JSONObject object = new JSONObject();
        try {
            object.put("errorCode", error);
            object.put("times", failRewardPlayCount);
        }catch (JSONException e){
            e.printStackTrace();
        }


        AdsCallbackCenter.sendMessageToEngine("REWARD_PLAY_ERROR");
        Analytics.instance().logThinkingDataEvent("REWARD_PLAY_ERROR",object);
    }


    /**
     * Public entry point that runs the server-config path and its local fallback.
     */
    public void initAdsWithRemoteConfig(Activity activity,boolean debug){
        initAdsFromService(activity, debug);
    }

    /**
     * Consent is forwarded and logged only when an adapter exists. A call made before mediation
     * loads is dropped, not stored for later.
     */
    protected void agreeGDPR(boolean consent) {
        if (baseAdapter != null) {
            baseAdapter.agreeGDPR(consent);
            if (consent) {
                log("授权GDPR： " + consent);
                Analytics.instance().logThinkingDataEvent("ACCEPTS_GDPR",null);
            } else {
                log("拒绝授权GDPR： " + consent);
                Analytics.instance().logThinkingDataEvent("REFAUSE_GDPR",null);
            }
        }
    }

    /**
     * Follows the same rule as agreeGDPR: nothing is forwarded or logged while baseAdapter is
     * null.
     */
    protected void agreeCOPPA(boolean consent) {
        if (baseAdapter != null) {
            baseAdapter.agreeCOPPA(consent);
            if (consent) {
                log("授权COPPA： " + consent);
                Analytics.instance().logThinkingDataEvent("ACCEPTS_COPPA",null);
            } else {
                log("拒绝授权COPPA： " + consent);
                Analytics.instance().logThinkingDataEvent("REFAUSE_COPPA",null);
            }
        }
    }

    @Override
    public void onGDPRAuthorization(boolean consent,Activity activity){
    }

    //读取manifest.xml信息字符串
    String readValueFromManifestToString(Activity activity,String key){
        // Returns the meta-data string for key, or null when the key is absent. It returns an
        // empty string only when the lookup throws, for example when the application has no
        // meta-data at all.
        PackageManager pm = activity.getPackageManager();
        String value = "";
        try{
            ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(key);
        }catch (Exception e) {
            Log.e("===", "readValueFromManifest: "+e);
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Receives the state names from the ad callbacks and from addNetworkCallBack synchronously, on
     * the thread that made that call, and only while a listener is set.
     */
    protected interface AdsStateChangeListener
    {
        /**
         * 当前广告状态变化
         * @param name - INIT_SUCCEED:             初始化成功
         *               BANNER_SHOW:              Banner广告加载完成
         *               BANNER_FAILED:            Banner广告加载失败
         *               INTERSTITIAL_REQUEST:     插屏广告请求
         *               INTERSTITIAL_LOADED:      插屏广告加载完成
         *               INTERSTITIAL_FAILED:      插屏广告加载失败
         *               INTERSTITIAL_OPEN:        插屏广告打开
         *               INTERSTITIAL_CLOSE:       插屏广告关闭
         *               REWARD_REQUEST:           激励视频广告请求
         *               REWARD_LOADED:            激励视频广告加载完成
         *               REWARD_FAILED:            激励视频广告加载失败
         *               REWARD_OPEN:              激励视频广告打开
         *               REWARD_CLOSE:             激励视频广告中途关闭
         *               REWARD_COMPLETE:          激励视频广告观看完成
         *               NETWORK_CONNECT_FAIL:     网络连接失败
         */
        public void onAdsStateChange(String name);
    }
}
