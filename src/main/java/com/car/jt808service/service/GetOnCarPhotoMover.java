/*
 * Copies the rear picture named in a camera answer into the getoncar folder under basePath. It
 * then waits five seconds and deletes the original. Any failure, including a missing "imgurlrear"
 * key, is only printed. JT808.saveGetOnCarPhoto starts it beside GetOnCarFolderTrim, and the two
 * threads run in no fixed order.
 */
package com.car.jt808service.service;

import android.util.Log;

import java.io.File;

import org.json.JSONObject;

import app.util.BcdCodec;

final class GetOnCarPhotoMover implements Runnable {
   private String json;

   GetOnCarPhotoMover(JT808 service, String json) {
      this.json = json;
   }

   @Override
   public final void run() {
      Log.d("jt808", "movePic2GetOnCar: json=" + this.json);

      try {
         // A missing key yields null. The copy call then receives null and any exception ends the
         // run in the catch.
         String rearUrl = new JSONObject(this.json).optString("imgurlrear", null);
         BcdCodec.copyFileToDir(rearUrl, JT808.basePath + "getoncar");
         Thread.sleep(5000L);
         BcdCodec.deleteRecursively(new File(rearUrl));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
