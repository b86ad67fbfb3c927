/*
 * Handles the result of a timed photo (message 13). Front imgurl goes out on channel 1 and rear
 * imgurlrear on channel 2, each as media upload data through the primary client. Any exception is
 * logged.
 */
package com.car.jt808service.service;

import pririmex.cn.API;

import com.car.jt808.message.MediaUploadData;
import com.car.log.Logger;

import org.json.JSONObject;

final class TimedPhotoUpload implements API.TakeResultCallback {
   private JT808Handler handler;

   TimedPhotoUpload(JT808Handler handler) {
      this.handler = handler;
   }

   @Override
   public final void onTakeResult(String json) {
      try {
         JSONObject object = new JSONObject(json);
         String url = object.optString("imgurl", null);
         if (url != null && url.length() > 0) {
            MediaUploadData media = new MediaUploadData();
            // The photo is sent only if loadFile succeeds, but the upload line is logged either
            // way.
            if (media.loadFile(url)) {
               media.mediaId = System.currentTimeMillis() / 1000L;
               media.channel = 1;
               media.event = 1;
               this.handler.service.client.getListener().addFile(media.path);
               this.handler.service.client.sendMessage(media);
            }

            Logger.error("jt808", "Try 2 upload " + url);
         }

         url = object.optString("imgurlrear", null);
         if (url != null && url.length() > 0) {
            MediaUploadData rearMedia = new MediaUploadData();
            if (rearMedia.loadFile(url)) {
               // The rear ID is the current second plus one, which keeps it distinct from the
               // front photo's ID.
               rearMedia.mediaId = System.currentTimeMillis() / 1000L + 1L;
               rearMedia.channel = 2;
               rearMedia.event = 1;
               this.handler.service.client.getListener().addFile(rearMedia.path);
               this.handler.service.client.sendMessage(rearMedia);
            }

            Logger.error("jt808", "Try 2 upload " + url);
         }
      } catch (Exception e) {
         Logger.infoWithError("jt808", "onTakeResult error", e);
      }

   }
}
