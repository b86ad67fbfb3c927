package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.qcloud.core.auth.ShortTimeCredentialProvider;

import java.io.File;

/**
 * STAND-IN for the Tencent COS (cloud object storage) SDK, which is not served to these machines.
 * Only the members the app calls (CosPhotoUpload, CosUploadResultListener). The "cloud" is local: the bucket is the
 * folder {@code <files dir>/cos/<region>/<bucket>/}, an upload copies the file there under its key
 * and reports its progress and a file: access URL for the copy.
 */
public class CosXmlService {
    private final File root;

    public CosXmlService(Context context, CosXmlServiceConfig config, ShortTimeCredentialProvider credentials) {
        this.root = new File(new File(context.getFilesDir(), "cos"), config.region);
    }

    /** The stand-in's own: the folder of the named bucket. */
    public File bucketFolder(String bucket) {
        return new File(root, bucket);
    }
}
