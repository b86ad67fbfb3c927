package com.tencent.cos.xml;

/**
 * STAND-IN for the Tencent COS SDK's service settings (see CosXmlService). The region names the
 * folder that holds the local buckets. The local buckets are reached by file path and log every
 * upload, so isHttps and setDebuggable change nothing.
 */
public class CosXmlServiceConfig {
    final String region;

    private CosXmlServiceConfig(Builder builder) {
        this.region = builder.region;
    }

    public static class Builder {
        private String region = "";

        public Builder setRegion(String region) {
            this.region = region == null ? "" : region;
            return this;
        }

        public Builder isHttps(boolean https) {
            return this;
        }

        public Builder setDebuggable(boolean debuggable) {
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
