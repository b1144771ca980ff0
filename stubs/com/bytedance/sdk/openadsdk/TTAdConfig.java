// Stand-in for the Pangle (bytedance) ad SDK: no SDK is served here; the builder keeps nothing.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    public static class Builder {
        public Builder appId(String appId) {
            return this;
        }

        public Builder useTextureView(boolean use) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder allowShowPageWhenScreenLock(boolean allow) {
            return this;
        }

        public Builder directDownloadNetworkType(int networkType) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder gender(int gender) {
            return this;
        }

        /**
         * build gives an empty config in this stub, keeping none of the builder's values, unlike
         * the SDK.
         */
        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
