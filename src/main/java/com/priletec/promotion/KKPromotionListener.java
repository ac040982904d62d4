package com.priletec.promotion;

/**
 * Callbacks arrive on OkHttp's worker thread, not the main thread.
 */
public interface KKPromotionListener {
    /**
     * 设备信息注册请求返回回调
     * @param data 返回的 code 信息，格式为 "code = xxx"
     */
    void onRegisterSuccess(String data);
    /**
     * 请求到服务端广告位信息成功回调
     * @param data 返回的json信息
     */
    void onRequestAdsInfoSuccess(String data);
}
