/*
 * Builds OkHttp Call objects for the SDK's server API without executing them, so the caller runs
 * or enqueues each call. Every call gets a new OkHttpClient with an interceptor that adds the
 * current token as the Authorization header, 30-second timeouts, retry on connection failure and
 * no proxy. The method string picks the encoding: a JSON POST with a country and language query
 * suffix, a GET with query parameters, or a form-encoded POST. Any exception while building is
 * printed, and null is returned.
 */
package com.priletec.promotion.http;

import com.priletec.promotion.PromotionManager;

import java.net.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class HttpManager {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static HttpManager instance = null;

    /**
     * Created lazily on the first call; the private constructor leaves this method as the only way
     * to get an instance.
     */
    public static HttpManager getSingleInstance() {
        if (null == instance) {
            instance = new HttpManager();
        }
        return instance;
    }

    private HttpManager() {
    }

    /**
     * 主动请求接口
     */
    public Call getApi(String method, String url, LinkedHashMap<String, String> params) {
        return createHttpApi(method, url, params);
    }

    /**
     * 构造Api的方法
     */
    private Call createHttpApi(String method, String url, LinkedHashMap<String, String> params) {
        // The token is read when the request passes through the interceptor at execution time, not
        // when the Call is built, so a token set after building is still sent.
        Interceptor headerInterceptor = chain -> {
            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();
            Map<String, String> headers = new TreeMap<>();
            headers.put("Authorization", PromotionManager.instance().getConfig().getToken());
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
            Request request = requestBuilder.build();
            return chain.proceed(request);
        };

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(headerInterceptor)
                .retryOnConnectionFailure(true)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        // Requests ignore any system proxy settings.
        builder.proxy(Proxy.NO_PROXY);
        OkHttpClient client = builder.build();
        Request request = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // Methods are compared case-sensitively. Every branch iterates params, so params must
            // be non-null. A null method throws inside the try and yields null.
            if (method.equals(HttpApi.REQUEST_METHOD_POST)) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());
                // For example, "limit/api/sdk/register" becomes BASE_URL +
                // "limit/api/sdk/register?country=<country>&language=<language>", using the values
                // stored in the config.
                url = HttpApi.BASE_URL + url + getUrlSuffix();
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
            } else if (method.equals(HttpApi.REQUEST_METHOD_GET)) {
                String getUrl = HttpApi.BASE_URL + url;
                Request.Builder requestBuilder = new Request.Builder();
                // This request exists only to get a parsed HttpUrl; addQueryParameter then encodes
                // each key and value.
                Request baseRequest = requestBuilder.url(getUrl).build();

                HttpUrl.Builder httpUrlBuilder = baseRequest.url().newBuilder();
                //process params
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
                // The same builder is reused, and its URL is replaced by the one that carries the
                // query string.
                request = requestBuilder.url(httpUrlBuilder.build()).build();

            } else if (method.equals(HttpApi.REQUEST_METHOD_TOKEN)) {
                // Form POSTs get no country or language suffix, unlike the JSON branch.
                FormBody.Builder bodyBuilder = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    bodyBuilder.add(entry.getKey(), entry.getValue());
                }
                RequestBody body = bodyBuilder.build();
                url = HttpApi.BASE_URL + url;
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
            }
            return client.newCall(request);
        } catch (Exception e) {
            // Malformed URLs or JSON errors end up here, so callers must check for a null Call.
            e.printStackTrace();
            return null;
        }
    }

    private String getUrlSuffix(){
        // String concatenation turns a null country or language into the literal text "null" in
        // the URL.
        return "?country="+PromotionManager.instance().getConfig().getCountry()+"&language="+PromotionManager.instance().getConfig().getLanguage();
    }
}
