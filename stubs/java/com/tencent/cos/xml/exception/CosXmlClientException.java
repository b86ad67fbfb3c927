package com.tencent.cos.xml.exception;

/**
 * STAND-IN for the Tencent COS SDK's client-side error (see com.tencent.cos.xml.CosXmlService):
 * the upload's arguments or the local file could not be used.
 */
public class CosXmlClientException extends Exception {
    public CosXmlClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
