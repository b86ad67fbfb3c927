/*
 * Lists the recording directory and publishes three arrays or lists in VideoFileList: names,
 * modification dates and sizes. All three are in the same order, so index i refers to the same
 * file in each. It then checks that the directory is writable by creating and deleting a probe
 * file.
 */
package com.car.jt808service.service;

import android.util.Log;

import com.car.jt808service.VideoFileList;
import com.car.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class RecordingScan implements Runnable {
   private JT808 service;

   RecordingScan(JT808 service) {
      this.service = service;
   }

   @Override
   public final void run() {
      Log.d("jt808", "run: findAllFileThread: start");
      File directory = new File(JT808.basePath);
      if (!directory.isDirectory()) {
         Logger.debug("jt808", JT808.basePath + " cannot be accessed");
      } else if ((VideoFileList.allFileNames = directory.list()) == null) {
         Logger.debug("jt808", JT808.basePath + " is empty");
      } else {
         Logger.error("jt808", "findAllFileThread: all File number: " + VideoFileList.allFileNames.length);
         List dates = new ArrayList<>();
         for (String name : VideoFileList.allFileNames) {
            // fileTime is called once per name in listing order, which keeps the dates aligned
            // with allFileNames.
            dates.add(JT808.fileTime(this.service, JT808.basePath, name));
         }

         Logger.error("jt808", "findAllFileThread: all File date number: " + dates.size());
         VideoFileList.modifiedTimes = (Date[])dates.toArray(new Date[0]);
         List lengths = new ArrayList<>();
         for (String name : VideoFileList.allFileNames) {
            // basePath and name are joined with no separator added, so basePath has to end in one
            // for these sizes to be correct.
            lengths.add(Long.valueOf(new File(JT808.basePath + name).length()));
         }

         Logger.error("jt808", "findAllFileThread: all File lengths number: " + lengths.size());
         VideoFileList.fileSizes = lengths;
         boolean created = false;
         File testFile = new File(JT808.basePath + "/TEST20231206201414.ts");

         try {
            // createNewFile returns false if the probe already exists. That case is logged as an
            // error and the existing file is not deleted.
            created = testFile.createNewFile();
            Log.d("jt808", "findAllFileThread: create " + testFile.getAbsolutePath() + ", ret=" + created);
         } catch (IOException e) {
            e.printStackTrace();
         }

         if (created) {
            Log.d("jt808", "findAllFileThread: del " + testFile.getAbsolutePath() + ", ret=" + testFile.delete());
         } else {
            Log.w("jt808", "findAllFileThread: can't create file, error!");
         }
      }
   }
}
