package com.tencent.cos.xml.exception;

/**
 * STAND-IN for the Tencent COS SDK's service-side error (see com.tencent.cos.xml.CosXmlService):
 * the bucket could not store the object.
 */
public class CosXmlServiceException extends Exception {
    public CosXmlServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
