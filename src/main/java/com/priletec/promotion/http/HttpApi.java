/*
 * Shared constants for the HTTP layer: the base URL, endpoint paths relative to it, method
 * selectors that HttpManager branches on, the preferences key for the cached token, request flags
 * and server response codes.
 */
package com.priletec.promotion.http;

public interface HttpApi {
    /**
     * Read once when the interface is initialized; setting the promotion.base.url system property
     * beforehand overrides the default.
     */
    String BASE_URL=System.getProperty("promotion.base.url", "http://203.0.113.1:8080/");

    String API_LOGIN="login/binding";
    String API_REGISTER="limit/api/sdk/register";
    String API_PROMOTION_INFO="limit/api/sdk/promotion/self";
    String API_UPDATE_DEVICE_INFO="limit/api/sdk/device/info";

    String API_LANGUAGE="language";
    String API_COUNTRY="country";

    /**
     * These strings choose the branch in HttpManager.createHttpApi; "token" produces a
     * form-encoded POST.
     */
    String REQUEST_METHOD_GET="get";
    String REQUEST_METHOD_POST="post";
    String REQUEST_METHOD_TOKEN="token";

    /**
     * Key under which ConfigUtil.initData looks up the saved token.
     */
    String CACHE_TAG_TOKEN="kk_token";

    int FLAG_GET_TOKEN=120;
    int FLAG_USER_REGISTER=121;
    int FLAG_UPLOAD_DEVICE_INFO=122;

    int RESPONSE_CODE_SUCCESS=6000;
    int RESPONSE_CODE_INVALID=8002;
    int RESPONSE_CODE_FORMAT=8009;
    int RESPONSE_CODE_EXPIRED=8005;

}
