/*
 * Thread body that waits six seconds after a get-on-car trigger, then asks for a rear picture
 * (channel 2). The answer goes to GetOnCarPhotoAt6sUpload. It runs beside the three-second shot,
 * so the trigger yields two timed pictures.
 */
package com.car.jt808service.service;

final class GetOnCarPhotoAt6s implements Runnable {
   final JT808 service;

   GetOnCarPhotoAt6s(JT808 service) {
      this.service = service;
   }

   @Override
   public final void run() {
      try {
         Thread.sleep(6000L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      this.service.api.takePicture(2, new GetOnCarPhotoAt6sUpload(this));
   }
}
