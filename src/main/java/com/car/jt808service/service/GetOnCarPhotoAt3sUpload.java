/*
 * Sends the rear picture of the three-second get-on-car shot to the platform as a media upload on
 * channel 2 with event 4. It also records the path for later media queries. A missing path, or a
 * file that loadFile rejects, sends nothing; JSON errors are logged.
 */
package com.car.jt808service.service;

import pririmex.cn.API;

import com.car.jt808.message.MediaUploadData;
import com.car.log.Logger;

import org.json.JSONObject;

final class GetOnCarPhotoAt3sUpload implements API.TakeResultCallback {
   private GetOnCarPhotoAt3s task;

   GetOnCarPhotoAt3sUpload(GetOnCarPhotoAt3s task) {
      this.task = task;
   }

   @Override
   public final void onTakeResult(String json) {
      try {
         String rearUrl = new JSONObject(json).optString("imgurlrear", null);
         Logger.error("jt808", "Try 2 upload imgurlrear " + rearUrl);
         if (rearUrl != null && rearUrl.length() > 0) {
            MediaUploadData media = new MediaUploadData();
            if (media.loadFile(rearUrl)) {
               // mediaId is the current epoch second, without the +1 CosPhotoUpload adds. For
               // example, 1700000000500 ms gives 1700000000.
               media.mediaId = System.currentTimeMillis() / 1000L;
               media.channel = 2;
               media.event = 4;
               // addFile makes the picture visible to queryMedia and to the 0x8E22 name list.
               this.task.service.client.getListener().addFile(media.path);
               this.task.service.client.sendMessage(media);
            }
         }
      } catch (Exception e) {
         Logger.infoWithError("jt808", "onTakeResult error", e);
      }

   }
}
