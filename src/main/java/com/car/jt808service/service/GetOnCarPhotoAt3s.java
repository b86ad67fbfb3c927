/*
 * Thread body that waits three seconds after a get-on-car trigger, then asks the camera for a rear
 * picture (channel 2). The answer goes to GetOnCarPhotoAt3sUpload. An interrupt only shortens the
 * wait; the picture is still requested.
 */
package com.car.jt808service.service;

final class GetOnCarPhotoAt3s implements Runnable {
   final JT808 service;

   GetOnCarPhotoAt3s(JT808 service) {
      this.service = service;
   }

   @Override
   public final void run() {
      try {
         Thread.sleep(3000L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      this.service.api.takePicture(2, new GetOnCarPhotoAt3sUpload(this));
   }
}
