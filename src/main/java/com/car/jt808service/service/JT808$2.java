package com.car.jt808service.service;

final class JT808$2 implements Runnable {
   final JT808 service;

   JT808$2(JT808 service) {
      this.service = service;
   }

   @Override
   public final void run() {
      try {
         Thread.sleep(3000L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      this.service.api.takePicture(2, new JT808$2$1(this));
   }
}
