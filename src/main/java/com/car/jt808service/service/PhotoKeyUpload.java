/*
 * Takes a channel-2 photo and, when the result arrives, speaks a confirmation. In 905 mode with a
 * version of 2019 or later, it uploads the rear image to the primary client as a file-upload
 * message split into chunks. A JSON parse error is printed and nothing is uploaded.
 */
package com.car.jt808service.service;

import pririmex.cn.API;

import com.car.jt808.JtMessage;
import com.car.jt808.message.FileUploadMessage;
import com.car.log.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class PhotoKeyUpload implements Runnable {
   final JT808 service;

   PhotoKeyUpload(JT808 service) {
      this.service = service;
   }

   @Override
   public final void run() {
      this.service.api.takePicture(2, new API.TakeResultCallback() {
         @Override
         public final void onTakeResult(String json) {
            service.api.speak("拍照完成", 3);
            try {
               String rearUrl = new JSONObject(json).optString("imgurlrear", "");
               // An upload happens only if the result JSON has a non-empty imgurlrear and the 905
               // settings allow it.
               if (rearUrl.length() > 0 && VendorConfig.is905 && VendorConfig.version905 >= 2019) {
                  FileUploadMessage picture = new FileUploadMessage(0);
                  if (picture.setContent(rearUrl)) {
                     picture.timestamp = System.currentTimeMillis() / 1000L;
                     picture.alarmType = 2;
                     // The file path is registered with the client's listener before any chunk is
                     // sent.
                     service.client.getListener().addFile(picture.path);
                     picture.header = service.getPhoneBcd();
                     picture.channel = 0;
                     picture.encoding = (byte) 15;
                     // The chunks are sent one after another in list order.
                     ArrayList chunks = picture.splitIntoChunks();
                     Logger.error("jt808", "PictureUploadDataMsg sub send size" + chunks.size());

                     for(int i = 0; i < chunks.size(); ++i) {
                        service.client.sendMessage((JtMessage)chunks.get(i));
                     }
                  }
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }, false);
   }
}
