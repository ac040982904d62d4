/*
 * Stand-in for the Pangle ad SDK (an ad service that cannot be had here): plain, local and
 * offline. A load succeeds for a non-empty code id and fails through onError for an empty one.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    private String appId;

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public TTAdConfig build() {
            return config;
        }
    }
}
