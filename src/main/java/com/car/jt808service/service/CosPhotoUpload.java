/*
 * Handles the camera's JSON answer after a capture and sends up to three pictures on. The front
 * picture ("imgurl") goes to a cloud object-storage bucket. The region, credentials, bucket and
 * key prefix for that bucket come from the "jt808" shared preferences. The rear ("imgurlrear") and
 * inside ("imgurlinside") pictures go to the platform as media uploads on channels 2 and 3. The
 * cloud result arrives later in CosUploadResultListener, which reports the URL and deletes the
 * local file. An exception anywhere is logged, and the pictures not yet handled are skipped.
 */
package com.car.jt808service.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import pririmex.cn.API;

import com.car.jt808.message.MediaUploadData;
import com.car.log.Logger;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.qcloud.core.auth.ShortTimeCredentialProvider;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

final class CosPhotoUpload implements API.TakeResultCallback {
   final JT808 service;
   /**
    * Event type taken from the broadcast's "type" extra. It becomes the event of the media
    * messages and the type reported with the cloud URL.
    */
   final int type;

   CosPhotoUpload(JT808 service, int type) {
      this.service = service;
      this.type = type;
   }

   @Override
   public final void onTakeResult(String json) {
      try {
         JSONObject object = new JSONObject(json);
         // optString falls back to null when the key is absent. A missing key and an empty string
         // both skip the cloud upload.
         String url = object.optString("imgurl", null);
         if (url != null && url.length() > 0) {
            Context context = this.service.context;
            String imei = JT808.imei;
            CosXmlProgressListener progressListener = new CosXmlProgressListener() {
               @SuppressLint("DefaultLocale")
               @Override
               public void onProgress(long progress, long max) {
                  // Integer percentage for the log. For example, 512 of 2048 bytes gives 25.0,
                  // logged as "progress = 25%".
                  float percent = (float) progress * 1.0f / (float) max * 100.0f;
                  int process = (int) percent;
                  Logger.error("jt808", String.format("progress = %d%%", process));
               }
            };
            // The listener keeps this callback, for the service and type, and the local path, so
            // that on success it can delete exactly this file.
            CosUploadResultListener cosXmlResultListener = new CosUploadResultListener(this, url);
            SharedPreferences sharedPreferences = context.getSharedPreferences("jt808", 0);
            String regionName = sharedPreferences.getString("regionName", "");
            String secretId = sharedPreferences.getString("secretId", "");
            String secretKey = sharedPreferences.getString("secretKey", "");
            String bucketName = sharedPreferences.getString("bucketName", "");
            // Drops the first simPadLength + 2 characters and the last character of the IMEI. For
            // example, with simPadLength 0, "123456789012345" gives "345678901234". An IMEI too
            // short for these bounds throws, and the catch below logs it.
            String sns = imei.substring(VendorConfig.simPadLength + 2, imei.length() - 1);

            String localPath = url;
            File file = new File(localPath);
            String fileName = file.getName();
            String uuidStr = UUID.randomUUID().toString();
            // Removes the four hyphens of the 36-character UUID, at indexes 8, 13, 18 and 23,
            // leaving 32 hex characters.
            uuidStr = uuidStr.substring(0, 8) + uuidStr.substring(9, 13) + uuidStr.substring(14, 18) + uuidStr.substring(19, 23) + uuidStr.substring(24);
            // The object key is "<sns>_" followed by the file name, with a random UUID inserted
            // before ".jpg". For example, "A_001.jpg" becomes "<sns>_A_001_<uuid>.jpg". A name
            // without ".jpg" keeps no UUID, and replace acts on every ".jpg" in the name.
            String cosKey = sns  + "_" + fileName.replace(".jpg", "_" + uuidStr + ".jpg");
            String bucketPath = sharedPreferences.getString("bucketPath", "");
            // The prefix is prepended as stored. It must end with "/" itself to place the object
            // inside a folder.
            cosKey = bucketPath + cosKey;
            // 初始化 COS_SDK
            CosXmlServiceConfig cosXmlServiceConfig = new CosXmlServiceConfig.Builder()
                    .setRegion(regionName)
                    .isHttps(true) // 使用 HTTPS 请求
                    .setDebuggable(true)
                    .builder();
            long durationSecond = 300; //每次请求签名有效时长，单位为秒
            ShortTimeCredentialProvider cosCredentialProvider = new ShortTimeCredentialProvider(secretId, secretKey, durationSecond);
            //创建 CosXmlService 对象，实现对象存储服务各项操作.
            CosXmlService cosXmlService = new CosXmlService(context, cosXmlServiceConfig, cosCredentialProvider);

            //初始化 TransferConfig，这里使用默认配置
            TransferConfig transferConfig = new TransferConfig.Builder().build();
            //初始化 TransferManager
            TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);

            // 上传文件
            COSXMLUploadTask cosxmlUploadTask = transferManager.upload(bucketName, cosKey, localPath, null);

            cosxmlUploadTask.setCosXmlProgressListener(progressListener);
            cosxmlUploadTask.setCosXmlResultListener(cosXmlResultListener);
            Logger.error("jt808", "Try 2 upload " + url);
         }

         // The rear picture is handled whether or not the front upload was started. mediaId is the
         // current epoch second plus one; for example, 1700000000500 ms gives 1700000001.
         url = object.optString("imgurlrear", null);
         if (url != null && url.length() > 0) {
            MediaUploadData media = new MediaUploadData();
            if (media.loadFile(url)) {
               media.mediaId = System.currentTimeMillis() / 1000L + 1L;
               media.channel = 2;
               media.event = this.type;
               // Records the path so that media queries and the 0x8E22 name list can find the file
               // later.
               this.service.client.getListener().addFile(media.path);
               this.service.client.sendMessage(media);
            }

            // Logged even when loadFile rejected the file and nothing was sent.
            Logger.error("jt808", "Try 2 upload " + url);
         }

         url = object.optString("imgurlinside", null);
         if (url != null && url.length() > 0) {
            MediaUploadData insideMedia = new MediaUploadData();
            if (insideMedia.loadFile(url)) {
               insideMedia.mediaId = System.currentTimeMillis() / 1000L + 1L;
               // Channel 3 marks the inside camera. The steps are otherwise the same as for the
               // rear picture.
               insideMedia.channel = 3;
               insideMedia.event = this.type;
               this.service.client.getListener().addFile(insideMedia.path);
               this.service.client.sendMessage(insideMedia);
            }

            Logger.error("jt808", "Try 2 upload " + url);
         }
      } catch (Exception e) {
         // Parsing, preference, SDK or send failures all land here. Pictures after the failing
         // step are not handled.
         Logger.infoWithError("jt808", "onTakeResult error", e);
      }

   }
}
