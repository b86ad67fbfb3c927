package com.car.jt808service.service;

final class JT808$23 implements Runnable {
   JT808$23(JT808 service) {
   }

   @Override
   public final void run() {
      JT808.trimDirectory(JT808.basePath + "getoncar", 3000);
   }
}
