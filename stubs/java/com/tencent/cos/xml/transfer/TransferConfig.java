package com.tencent.cos.xml.transfer;

/**
 * STAND-IN for the Tencent COS SDK's transfer settings (see com.tencent.cos.xml.CosXmlService).
 * The app uses the defaults only, and the local copy has none to set.
 */
public class TransferConfig {
    private TransferConfig() {
    }

    public static class Builder {
        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
