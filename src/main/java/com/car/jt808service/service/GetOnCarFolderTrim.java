/*
 * Keeps the getoncar folder under basePath at no more than 3000 entries by deleting the oldest
 * first (JT808.trimDirectory).
 */
package com.car.jt808service.service;

final class GetOnCarFolderTrim implements Runnable {
   GetOnCarFolderTrim(JT808 service) {
   }

   @Override
   public final void run() {
      JT808.trimDirectory(JT808.basePath + "getoncar", 3000);
   }
}
