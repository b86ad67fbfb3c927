package com.tencent.cos.xml.listener;

/** STAND-IN for the Tencent COS SDK's progress listener (see com.tencent.cos.xml.CosXmlService). */
public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
