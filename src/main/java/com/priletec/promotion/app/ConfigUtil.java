/*
 * Holds the SDK's runtime settings in memory: the auth token, device and app identity, locale, and
 * user and promotion attributes. Both constructors run initData, which opens SpUtil storage, loads
 * the cached token, reads the device ID, package name, language and country, and then decides
 * whether this is a first registration. Every other value keeps its field default until a setter
 * changes it. The fields are plain, so each setter overwrites without checks.
 */
package com.priletec.promotion.app;

import android.content.Context;

import com.priletec.promotion.http.HttpApi;

public class ConfigUtil {
    private String mToken="";
    private boolean mIsDebug=false;
    private String mAppKey="";
    private String mApplicationId="";
    private String mPushToken="";
    private boolean mUserPayState=false;
    private String mUserLevel="0";
    private String mPromotionAdsKey="";
    private String mOtherInfo="";
    /**
     * These four fields have no initializer; initData fills the device ID, language, country and
     * first-register flag.
     */
    private String mDeviceId;
    private boolean mIsFirstRegister;
    private String mLanguage;
    private String mCountry;
    public ConfigUtil(Context context) {
        initData(context);
    }

    public ConfigUtil(Context context,String promotionAdsKey) {
        // Assigned before initData runs; initData does not touch this field, so the key survives
        // initialization.
        mPromotionAdsKey=promotionAdsKey;
        initData(context);
    }
    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        this.mLanguage = language;
    }

    public boolean isIsFirstRegister() {
        return mIsFirstRegister;
    }

    public void setIsFirstRegister(boolean isFirstRegister) {
        this.mIsFirstRegister = isFirstRegister;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public String getOtherInfo() {
        return mOtherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.mOtherInfo = otherInfo;
    }

    public String getPromotionAdsKey() {
        return mPromotionAdsKey;
    }

    public void setPromotionAdsKey(String promotionAdsKey) {
        this.mPromotionAdsKey = promotionAdsKey;
    }

    public String getUserLevel() {
        return mUserLevel;
    }

    public void setUserLevel(String userLevel) {
        this.mUserLevel = userLevel;
    }

    public boolean isUserPayState() {
        return mUserPayState;
    }

    public void setUserPayState(boolean userPayState) {
        this.mUserPayState = userPayState;
    }

    public String getPushToken() {
        return mPushToken;
    }

    public void setPushToken(String pushToken) {
        this.mPushToken = pushToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(String applicationId) {
        this.mApplicationId = applicationId;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public void setAppKey(String appKey) {
        this.mAppKey = appKey;
    }

    public boolean IsDebug() {
        return mIsDebug;
    }

    public void setDebug(boolean debug) {
        mIsDebug = debug;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    private void initData(Context context){
        // Must run before any SpUtil read, because SpUtil's store stays null until init; repeated
        // calls keep the first store.
        SpUtil.init(context);
        // A missing key comes back as "" through SpUtil's default, so token is not null here.
        String token=SpUtil.getString(HttpApi.CACHE_TAG_TOKEN);
        setToken(token);
        setDeviceId(DeviceUtil.getAndroidID(context));
        setApplicationId(context.getPackageName());
        setLanguage(DeviceUtil.getSystemLanguage());
        setCountry(DeviceUtil.getSystemCountry(context));
        // Any token shorter than two characters counts as absent. For example, "" or "a" sets
        // first-register to true, while "ab" sets it to false.
        if(token==null||token.equals("")||token.length()<2){
            setIsFirstRegister(true);
        }else {
            setIsFirstRegister(false);
        }
    }
}
