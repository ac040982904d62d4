/*
 * Drives a device's registration with a promotion backend and reports each result as a JSON string
 * through AdsCallbackCenter, plus an optional KKPromotionListener. After init stores the context,
 * listener and a new ConfigUtil, a first registration starts with onGetToken. Otherwise the device
 * upload starts directly. A successful token response picks either registration or the upload, and
 * a successful registration then schedules the upload. Each step is posted through a main-looper
 * Handler with a 100 ms delay. Any request whose response code is an expired, malformed or invalid
 * token code schedules a new token fetch, which restarts the chain. The public setters save their
 * value in ConfigUtil and post it to the same update endpoint, and onDestroy removes queued steps
 * and cancels the latest call of each kind.
 */
package com.priletec.promotion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.priletec.ads.AdsCallbackCenter;
import com.priletec.promotion.app.ConfigUtil;
import com.priletec.promotion.app.DeviceUtil;
import com.priletec.promotion.app.LoggerUtil;
import com.priletec.promotion.app.SpUtil;
import com.priletec.promotion.http.HttpApi;
import com.priletec.promotion.http.HttpManager;

import java.io.IOException;
import java.util.LinkedHashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One shared instance holds configUtil, the handler and the Call fields, so init must run before
 * any request method; until then configUtil is null and those methods throw NullPointerException.
 */
public class PromotionManager {
    private Context mContext;
    private static PromotionManager promotionManager;
    /**
     * Each field keeps only the most recent Call of its kind; starting the same request again
     * overwrites it, so onDestroy can cancel only the latest one.
     */
    private Call mUploadDeviceInfoCall, mPromotionAdsInfoCall, mRegisterCall,
            mUserLevelCall, mUserPayStateCall, mUserPushTokenCall,
            mGetTokenCall;

    private ConfigUtil configUtil = null;
    private KKPromotionListener mListener;
    private boolean mDebug;

    /**
     * Lazily creates the instance on the first call and returns that same object on later calls.
     */
    public static PromotionManager instance() {
        if (promotionManager == null) {
            promotionManager = new PromotionManager();
        }
        return promotionManager;
    }

    /**
     * Returns null until init has run, and a fresh ConfigUtil after each later init.
     */
    public ConfigUtil getConfig() {
        return configUtil;
    }

    /**
     * Calling init again adds another Logger adapter on top of the earlier ones and replaces the
     * context, listener and ConfigUtil; mDebug later decides the debug flag sent at registration.
     */
    public void init(Context context, String appKey, boolean debugLog, KKPromotionListener listener) {
        // The adapter returns debugLog, so Logger output follows this flag.
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return debugLog;
            }
        });
        this.mContext = context;
        this.mListener = listener;
        configUtil = new ConfigUtil(mContext);
        configUtil.setDebug(debugLog);
        configUtil.setAppKey(appKey);
        mDebug = debugLog;
        // 首次注册先获取 Token，否则直接上传设备信息
        if (configUtil.isIsFirstRegister()) {
            onGetToken();
        } else {
            // Posting with a delay makes the upload run on the main thread after init has
            // returned, never inside it.
            handler.sendEmptyMessageDelayed(HttpApi.FLAG_UPLOAD_DEVICE_INFO, 100);
        }
    }

    /**
     * With a null listener, results reach only the engine message path.
     */
    public void init(Context context, String appKey, boolean debugLog) {
        this.init(context, appKey, debugLog, null);
    }

    /**
     * 用户信息注册
     */
    private void onUserRegister() {
        // debugLog true sends "0" here, so a debug build registers as non-production.
        String debugStr = mDebug ? "0" : "1";// 是否正式环境 0：否 1：是
        // LinkedHashMap keeps the parameters in the order they are put, as handed to getApi.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("device_id", configUtil.getDeviceId()); // 设备id
        params.put("device_info", DeviceUtil.getManufacturer()); // 用户手机型号
        params.put("bundle_id", configUtil.getApplicationId());// 应用包名
        params.put("app_key", configUtil.getAppKey());// 业务的分配的appkey
        params.put("debug", debugStr);
        mRegisterCall = HttpManager.getSingleInstance().getApi(HttpApi.REQUEST_METHOD_POST, HttpApi.API_REGISTER, params);
        mRegisterCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoggerUtil.e("onUserRegister fail================" + e.getMessage());
                // isFirstRegister is read from ConfigUtil when the callback runs, not when the
                // request was sent, and it travels in the data field of the message.
                String isFirstRegister = configUtil.isIsFirstRegister() ? "1" : "0";
                sendUnityMessage(onSetJsonData("registerCallback", "0", e.getMessage(), isFirstRegister));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String isFirstRegister = configUtil.isIsFirstRegister() ? "1" : "0";
                try {
                    // A non-2xx HTTP status sends nothing to the engine or the listener; the
                    // finally block only closes the response.
                    if (response.isSuccessful()) {
                        // string() consumes the body, which can be read only once.
                        String data = response.body().string();
                        LoggerUtil.e("onUserRegister success==================" + data);
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        // Because the upload is chained after a successful registration, the
                        // engine can receive registerCallback twice: once from here and once from
                        // onUploadDeviceInfo.
                        if (code == HttpApi.RESPONSE_CODE_SUCCESS) {
                            // 注册成功后上传设备信息
                            handler.sendEmptyMessageDelayed(HttpApi.FLAG_UPLOAD_DEVICE_INFO, 100);
                            sendUnityMessage(onSetJsonData("registerCallback", "1", "", isFirstRegister));
                        } else {
                            String msg = jsonObject.getString("msg");
                            sendUnityMessage(onSetJsonData("registerCallback", "0", msg, isFirstRegister));
                            // Token-related codes trigger a token fetch that restarts registration
                            // or upload; other failure codes end the flow here.
                            onResponseByCode(code);
                        }
                        // The listener hears about every code that parsed, success or not,
                        // formatted like "code = 200"; it is skipped when the status is not 2xx or
                        // parsing throws.
                        if (mListener != null) {
                            mListener.onRegisterSuccess("code = " + code);
                        }
                    }
                } catch (Exception e) {
                    // A body that is not JSON, or that lacks code or (on failure) msg, lands here
                    // and is reported with the exception message as status.
                    LoggerUtil.e("onUserRegister \u89e3\u6790\u5f02\u5e38================" + e.getMessage());
                    sendUnityMessage(onSetJsonData("registerCallback", "0", e.getMessage(), isFirstRegister));
                } finally {
                    // Closing in finally releases the connection on every path, including non-2xx
                    // responses and parse errors.
                    response.close();
                }
            }
        });
    }

    /**
     * 设置用户等级
     *
     * @param level int 用户等级
     */
    public void setUserLevel(int level) {
        // The level is saved in ConfigUtil before the request, so even if this request fails, the
        // next full device upload still sends it, e.g. level 5 as "5".
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("device_id", configUtil.getDeviceId());
        params.put("user_level", level + "");
        configUtil.setUserLevel(level + "");
        mUserLevelCall = HttpManager.getSingleInstance().getApi(HttpApi.REQUEST_METHOD_POST, HttpApi.API_UPDATE_DEVICE_INFO, params);
        // Failures of this update are only logged; unlike registration, no engine message or
        // listener call follows.
        mUserLevelCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoggerUtil.e("setUserLevel fail===== " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        String data = response.body().string();
                        LoggerUtil.e("setUserLevel success===== " + data);
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        // Only the token-related codes act through onResponseByCode; other
                        // non-success codes are silently dropped.
                        if (code != HttpApi.RESPONSE_CODE_SUCCESS) {
                            onResponseByCode(code);
                        }
                    }
                } catch (Exception e) {
                    LoggerUtil.e("setUserLevel success===== " + e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * 设置用户的付费状态
     *
     * @param userPayState boolean 是否付费
     */
    public void setUserPayState(boolean userPayState) {
        // Saved locally first, then sent as "1" for true and "0" for false, the same encoding
        // onUploadDeviceInfo uses.
        configUtil.setUserPayState(userPayState);
        String state = userPayState ? "1" : "0";
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("user_pay_state", state);
        params.put("device_id", configUtil.getDeviceId());
        mUserPayStateCall = HttpManager.getSingleInstance().getApi(HttpApi.REQUEST_METHOD_POST, HttpApi.API_UPDATE_DEVICE_INFO, params);
        mUserPayStateCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoggerUtil.e("setUserPayState fail===== " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        String data = response.body().string();
                        LoggerUtil.e("setUserPayState success===== " + data);
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        if (code != HttpApi.RESPONSE_CODE_SUCCESS) {
                            onResponseByCode(code);
                        }
                    }
                } catch (Exception e) {
                    LoggerUtil.e("setUserPayState success===== " + e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * 更新 FireBase Token
     */
    public void updatePushToken(String token) {
        // Uses the same update endpoint as the other setters but sends only device_id and
        // push_token; the saved token is also included in later full uploads.
        configUtil.setPushToken(token);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("device_id", configUtil.getDeviceId());
        params.put("push_token", token);
        mUserPushTokenCall = HttpManager.getSingleInstance().getApi(HttpApi.REQUEST_METHOD_POST, HttpApi.API_UPDATE_DEVICE_INFO, params);
        mUserPushTokenCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoggerUtil.e("updatePushToken fail===== " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        String data = response.body().string();
                        LoggerUtil.e("updatePushToken success===== " + data);
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        if (code != HttpApi.RESPONSE_CODE_SUCCESS) {
                            onResponseByCode(code);
                        }
                    }
                } catch (Exception e) {
                    LoggerUtil.e("updatePushToken success===== " + e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * 设备信息上传
     */
    private void onUploadDeviceInfo() {
        // Builds the full device snapshot. Level, pay state and push token come from ConfigUtil,
        // so values saved earlier by the setters are included even if their own requests failed.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("version_code", DeviceUtil.getVerName(mContext)); // 用户应用版本号
        params.put("country", DeviceUtil.getSystemCountry(mContext)); // 用户手机的国家
        params.put("language", DeviceUtil.getSystemLanguage());// 用户手机的系统语言
        params.put("os_version", DeviceUtil.getOSVersion());// 操作系统版本号
        params.put("push_token", configUtil.getPushToken());// 用 firebase token
        params.put("user_pay_state", configUtil.isUserPayState() ? "1" : "0");  // 用户的支付状态
        params.put("user_level", configUtil.getUserLevel());// 用户等级
        params.put("device_id", configUtil.getDeviceId()); // 设备id
        params.put("other_info", configUtil.getOtherInfo());// 业务方传的用户信息
        mUploadDeviceInfoCall = HttpManager.getSingleInstance().getApi(HttpApi.REQUEST_METHOD_POST, HttpApi.API_UPDATE_DEVICE_INFO, params);
        mUploadDeviceInfoCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoggerUtil.e("onUploadDeviceInfo fail===== " + e.getMessage());
                // Upload results reuse the registerCallback key, so the engine receives them as
                // the outcome of registration.
                String isFirstRegister = configUtil.isIsFirstRegister() ? "1" : "0";
                sendUnityMessage(onSetJsonData("registerCallback", "0", e.getMessage(), isFirstRegister));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String isFirstRegister = configUtil.isIsFirstRegister() ? "1" : "0";
                try {
                    if (response.isSuccessful()) {
                        String data = response.body().string();
                        LoggerUtil.e("onUploadDeviceInfo success===== " + data);
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        if (code == HttpApi.RESPONSE_CODE_SUCCESS) {
                            sendUnityMessage(onSetJsonData("registerCallback", "1", "", isFirstRegister));
                        } else {
                            String msg = jsonObject.getString("msg");
                            sendUnityMessage(onSetJsonData("registerCallback", "0", msg, isFirstRegister));
                            onResponseByCode(code);
                        }
                    }
                } catch (Exception e) {
                    LoggerUtil.e("onUploadDeviceInfo success===== " + e.getMessage());
                    sendUnityMessage(onSetJsonData("registerCallback", "0", e.getMessage(), isFirstRegister));
                } finally {
                    response.close();
                }
            }
        });
    }


    /**
     * 请求服务端获取广告信息
     */
    public void requestPromotionWithKey(String key) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The key is saved and then read back, so the request sends whatever ConfigUtil returns
        // for it; country and language also come from ConfigUtil here, not from DeviceUtil as in
        // the upload.
        configUtil.setPromotionAdsKey(key);
        params.put("key", configUtil.getPromotionAdsKey());// 广告关键字
        params.put("country", configUtil.getCountry()); // 国家
        params.put("language", configUtil.getLanguage()); // 语言
        mPromotionAdsInfoCall = HttpManager.getSingleInstance().getApi(HttpApi.REQUEST_METHOD_GET, HttpApi.API_PROMOTION_INFO, params);
        mPromotionAdsInfoCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoggerUtil.e("onPromotionInfo fail===== " + e.getMessage());
                // Failures carry an empty data field; only success fills data.
                sendUnityMessage(onSetJsonData("requestPromotionCallback", "0", e.getMessage(), ""));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        String data = response.body().string();
                        LoggerUtil.e("onPromotionInfo success===== " + data);
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        if (code == HttpApi.RESPONSE_CODE_SUCCESS) {
                            // The backend's data value is forwarded as a string inside the outer
                            // JSON, so the receiver gets nested text to parse.
                            String dataJson = jsonObject.getString("data");
                            sendUnityMessage(onSetJsonData("requestPromotionCallback", "1", "", dataJson));
                        } else {
                            String msg = jsonObject.getString("msg");
                            sendUnityMessage(onSetJsonData("requestPromotionCallback", "0", msg, ""));
                            onResponseByCode(code);
                        }
                        if (mListener != null) {
                            // The listener receives the whole raw body, including code and msg,
                            // for success and non-success codes alike.
                            mListener.onRequestAdsInfoSuccess(data);
                        }
                    }
                } catch (Exception e) {
                    LoggerUtil.e("onPromotionInfo success===== " + e.getMessage());
                    sendUnityMessage(onSetJsonData("requestPromotionCallback", "0", e.getMessage(), ""));
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * 返回 UNITY 需要
     *
     * @param key     回调标识
     * @param code    0 失败 ， 1 成功
     * @param msg     描述，失败时作为 status 返回
     * @param data    回传的数据
     * @return msg JSON 格式
     */
    private String onSetJsonData(String key, String code, String msg, String data) {
        // Status holds "1" on success but the message itself on failure, e.g. ("registerCallback",
        // "0", "timeout", "1") yields key registerCallback, status timeout, data 1. A null msg
        // from an exception without a message makes put drop status from the output.
        JSONObject obj = new JSONObject();
        try {
            obj.put("key", key);
            if (code.equals("1")) {
                obj.put("status", code);
            } else {
                obj.put("status", msg);
            }
            obj.put("data", data);
        } catch (Exception e) {
            LoggerUtil.e("onSetJsonData === " + e.getMessage());
        }
        return obj.toString();
    }

    /**
     * 获取 FireBase Token
     */
    private void onCreatePushToken() {
        // Fetches the Firebase instance ID token asynchronously and saves it in ConfigUtil; on
        // failure nothing is saved and the previous push token stays in place.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        LoggerUtil.e("onCreatePushToken failed" + task.getException());
                        return;
                    }
                    // Get new Instance ID token
                    String deviceToken = task.getResult().getToken();
                    configUtil.setPushToken(deviceToken);
                    LoggerUtil.e("onCreatePushToken success" + deviceToken);
                });
    }

    /**
     * Handler 处理消息
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread, so the steps never overlap.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each step is picked by message code; the delayed posts from OkHttp callbacks, which
            // run on a background thread, move the next request onto the main thread.
            if (msg.what == HttpApi.FLAG_UPLOAD_DEVICE_INFO) { // 设备信息上传
                onUploadDeviceInfo();
            } else if (msg.what == HttpApi.FLAG_USER_REGISTER) { // 用户信息初始化
                onUserRegister();
            } else if (msg.what == HttpApi.FLAG_GET_TOKEN) { // 获取 Token
                onGetToken();
            }
        }
    };

    /**
     * 获取 Token 逻辑处理
     */
    public void onGetToken() {
        // Also reached through FLAG_GET_TOKEN whenever onResponseByCode sees a token-related code,
        // so one request can start a full register or upload cycle again.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("bind-id", configUtil.getDeviceId());
        params.put("app-id", mContext.getPackageName());
        mGetTokenCall = HttpManager.getSingleInstance().getApi(HttpApi.REQUEST_METHOD_TOKEN, HttpApi.API_LOGIN, params);
        mGetTokenCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed token request is only logged; neither registration nor upload runs, and
                // no registerCallback is sent.
                LoggerUtil.e("onLogin fail===== " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        String data = response.body().string();
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        LoggerUtil.e("onLogin success===== | code = " + code);
                        if (code == HttpApi.RESPONSE_CODE_SUCCESS) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            String token = dataObject.getString("token");
                            // 本地没有 Token 时先注册，否则直接上传设备信息
                            if (TextUtils.isEmpty(configUtil.getToken())) {
                                LoggerUtil.e("onLogin success===== \u9996\u6b21\u767b\u5f55");
                                configUtil.setToken(token);
                                // Registration's own success then schedules the upload, so a first
                                // login runs token, register and upload in that order.
                                handler.sendEmptyMessageDelayed(HttpApi.FLAG_USER_REGISTER, 100);
                            } else {
                                LoggerUtil.e("onLogin success===== \u975e\u9996\u6b21\u767b\u5f55");
                                configUtil.setToken(token);
                                handler.sendEmptyMessageDelayed(HttpApi.FLAG_UPLOAD_DEVICE_INFO, 100);
                            }
                            // Besides configUtil, the token is stored under CACHE_TAG_TOKEN, where the
                            // next start's ConfigUtil reads it.
                            SpUtil.putString(HttpApi.CACHE_TAG_TOKEN, token);
                        }
                    }
                } catch (Exception e) {
                    // Non-success codes and parse errors here are only logged; no retry is
                    // scheduled from this callback.
                    LoggerUtil.e("onLogin success===== " + e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * 对 Code 的判定 ，对应操作
     *
     * @param code code值
     */
    private void onResponseByCode(int code) {
        // If the code matches any of the three token codes, a token fetch is posted 100 ms later;
        // every other code does nothing.
        if (code == HttpApi.RESPONSE_CODE_EXPIRED || code == HttpApi.RESPONSE_CODE_FORMAT || code == HttpApi.RESPONSE_CODE_INVALID) {
            // 刷新 token
            handler.sendEmptyMessageDelayed(HttpApi.FLAG_GET_TOKEN, 100);
        }
    }

    /**
     * Queued step messages are removed first so that they do not start new requests, then the
     * latest Call of each kind is cancelled. OkHttp reports a cancelled call through onFailure, so
     * register and upload still send a failure message.
     */
    public void onDestroy() {
        if (handler != null) {
            handler.removeMessages(HttpApi.FLAG_GET_TOKEN);
            handler.removeMessages(HttpApi.FLAG_USER_REGISTER);
            handler.removeMessages(HttpApi.FLAG_UPLOAD_DEVICE_INFO);
        }
        if (mRegisterCall != null) {
            mRegisterCall.cancel();
        }
        if (mUploadDeviceInfoCall != null) {
            mUploadDeviceInfoCall.cancel();
        }
        if (mPromotionAdsInfoCall != null) {
            mPromotionAdsInfoCall.cancel();
        }
        if (mUserLevelCall != null) {
            mUserLevelCall.cancel();
        }
        if (mUserPayStateCall != null) {
            mUserPayStateCall.cancel();
        }
        if (mUserPushTokenCall != null) {
            mUserPushTokenCall.cancel();
        }
        if (mGetTokenCall != null) {
            mGetTokenCall.cancel();
        }
    }

    /**
     * Unity 回传消息
     *
     * @param contentMsg json 数据
     */
    private void sendUnityMessage(String contentMsg) {
        // Every result message, whether success or failure, leaves through this one method.
        AdsCallbackCenter.sendMessageToEngine(contentMsg);
    }
}
