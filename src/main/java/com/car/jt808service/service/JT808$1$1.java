package com.car.jt808service.service;

import pririmex.cn.API;

final class JT808$1$1 implements API.TakeResultCallback {
   private JT808$1 handler;

   JT808$1$1(JT808$1 handler) {
      this.handler = handler;
   }

   @Override
   public final void onTakeResult(String json) {
      JT808.access$6600(this.handler.service, json);
      if (this.handler.service.getOnCarPicTimes > 0) {
         this.handler.service.mainHandler.sendEmptyMessageDelayed(18, 30000L);
      }

   }
}
