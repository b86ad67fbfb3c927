package com.tencent.cos.xml.model;

/**
 * STAND-IN for the Tencent COS SDK's result type (see com.tencent.cos.xml.CosXmlService); the app
 * casts it to COSXMLUploadTask.COSXMLUploadTaskResult.
 */
public class CosXmlResult {
}
