/*
 * Copies the file into a folder under the app's files directory on its own thread, where the real
 * SDK task uploads it over the network to the COS service; the access URL given on success is
 * therefore a file: URI of the copy, not an https address.
 */
package com.tencent.cos.xml.transfer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * STAND-IN for the Tencent COS SDK's upload task (see com.tencent.cos.xml.CosXmlService): on its
 * own thread it copies the local file into the bucket folder under the key, telling the progress
 * listener after each block, then tells the result listener on the main thread (a listener set
 * after the end is told at once, also on the main thread). A missing file or an empty bucket or key
 * fails as a client error, a failed copy as a service error.
 */
public final class COSXMLUploadTask {
    private static final String TAG = "COSXMLUploadTask";
    private final CosXmlRequest request = new CosXmlRequest();
    private CosXmlProgressListener progressListener;
    private CosXmlResultListener resultListener;
    private boolean done;
    private CosXmlResult result;
    private CosXmlClientException clientException;
    private CosXmlServiceException serviceException;

    COSXMLUploadTask(CosXmlService service, String bucket, String key, String localPath) {
        new Thread(() -> upload(service, bucket, key, localPath), "cos-upload").start();
    }

    public synchronized void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        synchronized (this) {
            resultListener = listener;
            if (!done) {
                return;
            }
        }
        report(listener);
    }

    private void upload(CosXmlService service, String bucket, String key, String localPath) {
        File source = new File(localPath == null ? "" : localPath);
        File target = new File(service.bucketFolder(bucket == null ? "" : bucket), key == null ? "" : key);
        if (bucket == null || bucket.isEmpty() || key == null || key.isEmpty() || !source.isFile()) {
            clientException = new CosXmlClientException("bad upload: bucket '" + bucket + "', key '" + key
                    + "', file " + source + (source.isFile() ? "" : " (no such file)"), null);
        } else {
            try (InputStream in = new FileInputStream(source)) {
                File folder = target.getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("cannot create " + folder);
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    long total = source.length();
                    long copied = 0;
                    byte[] block = new byte[8192];
                    int n;
                    while ((n = in.read(block)) > 0) {
                        out.write(block, 0, n);
                        copied += n;
                        CosXmlProgressListener listener;
                        synchronized (this) {
                            listener = progressListener;
                        }
                        if (listener != null) {
                            listener.onProgress(copied, total);
                        }
                    }
                }
                COSXMLUploadTaskResult uploaded = new COSXMLUploadTaskResult();
                uploaded.accessUrl = target.toURI().toString();
                result = uploaded;
                Log.i(TAG, "uploaded " + source + " to " + uploaded.accessUrl);
            } catch (IOException e) {
                serviceException = new CosXmlServiceException("cannot store " + key + " in bucket " + bucket, e);
            }
        }
        CosXmlResultListener listener;
        synchronized (this) {
            done = true;
            listener = resultListener;
        }
        if (listener != null) {
            report(listener);
        }
    }

    private void report(CosXmlResultListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result != null) {
                listener.onSuccess(request, result);
            } else {
                Log.w(TAG, "upload failed", clientException != null ? clientException : serviceException);
                listener.onFail(request, clientException, serviceException);
            }
        });
    }

    public static class COSXMLUploadTaskResult extends CosXmlResult {
        public String accessUrl;

        public String printResult() {
            return "accessUrl: " + accessUrl;
        }
    }
}
