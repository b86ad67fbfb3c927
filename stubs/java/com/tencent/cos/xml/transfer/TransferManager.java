package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;

/**
 * STAND-IN for the Tencent COS SDK's TransferManager (see com.tencent.cos.xml.CosXmlService):
 * starts an upload into the service's local bucket folder.
 */
public class TransferManager {
    private final CosXmlService service;

    public TransferManager(CosXmlService service, TransferConfig config) {
        this.service = service;
    }

    /** Uploads localPath as key into bucket on a worker thread; uploadId (resume) is not kept. */
    public COSXMLUploadTask upload(String bucket, String key, String localPath, String uploadId) {
        return new COSXMLUploadTask(service, bucket, key, localPath);
    }
}
