package com.tencent.cos.xml.model;

/**
 * STAND-IN for the Tencent COS SDK's request type (see com.tencent.cos.xml.CosXmlService): what the
 * result listener is told was asked; the app reads nothing from it.
 */
public class CosXmlRequest {
}
