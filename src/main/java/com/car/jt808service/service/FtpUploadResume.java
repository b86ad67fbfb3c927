/*
 * Resumes a paused or retried FTP upload on its own thread, started by JT808.continueFtpUpload. It
 * counts itself in activeUploads while it runs. If the upload fails because the task was paused
 * again, the task stays in taskMap for a later continue. Otherwise it answers the task's sequence
 * with result 0 or 1, removes the task and deletes the source file.
 */
package com.car.jt808service.service;

import android.util.Log;

import com.car.client.ClientConn;
import com.car.jt808.message.NameResponse;
import com.car.jt808service.FtpTask;
import com.car.jt808service.ftp.FtpUtils;

import java.io.File;

final class FtpUploadResume implements Runnable {
   private JT808 service;
   private FtpTask task;
   private ClientConn conn;

   FtpUploadResume(JT808 service, FtpTask task, ClientConn conn) {
      this.service = service;
      this.task = task;
      this.conn = conn;
   }

   @Override
   public final void run() {
      Log.d("jt808", "run: continueFtpUpload");
      this.service.activeUploads++;
      boolean success = FtpUtils.upload(this.task);
      // Only a failure with the pause flag set keeps the task. Any other failure is answered with
      // 1 and the file is deleted.
      if (!success && this.task.getKeepAlive()) {
         Log.d("jt808", "run: continueFtpUpload pause!");
         this.service.activeUploads--;
      } else {
         this.conn.sendMessage(new NameResponse(this.task.getSeq(), success ? 0 : 1));
         FtpUtils.taskMap.remove(Integer.valueOf(this.task.getSeq()));
         // The local source is deleted after success or a final failure alike, so a failed upload
         // cannot be resumed later.
         boolean deleted = (new File(this.task.getSource())).delete();
         Log.d("jt808", "run: continueFtpUpload delete:" + this.task.getSource() + "," + deleted);
         this.service.activeUploads--;
      }

   }
}
