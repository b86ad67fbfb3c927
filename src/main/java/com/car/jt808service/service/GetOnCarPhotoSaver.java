/*
 * Camera callback for the get-on-car photo series. It stores each picture through
 * JT808.saveGetOnCarPhoto. While getOnCarPicTimes is above zero, it schedules handler message 18
 * again 30 seconds later. This class only reads the count.
 */
package com.car.jt808service.service;

import pririmex.cn.API;

final class GetOnCarPhotoSaver implements API.TakeResultCallback {
   private JT808Handler handler;

   GetOnCarPhotoSaver(JT808Handler handler) {
      this.handler = handler;
   }

   @Override
   public final void onTakeResult(String json) {
      JT808.saveGetOnCarPhoto(this.handler.service, json);
      // With a count of 0 the series stops after this picture, because no further message 18 is
      // scheduled here.
      if (this.handler.service.getOnCarPicTimes > 0) {
         this.handler.service.mainHandler.sendEmptyMessageDelayed(18, 30000L);
      }

   }
}
