package com.tencent.qcloud.core.auth;

/**
 * STAND-IN for the Tencent COS SDK's ShortTimeCredentialProvider (the SDK is not served to these
 * machines; see com.tencent.cos.xml.CosXmlService). The stand-in's bucket is a local folder that
 * needs no signed requests, so the key pair and its lifetime are taken and not used.
 */
public class ShortTimeCredentialProvider {
    public ShortTimeCredentialProvider(String secretId, String secretKey, long keyDurationSeconds) {
    }
}
