/*
 * Reads the server's replies on an attachment upload socket and logs them. It keeps going until
 * AttachmentUploader removes the stream's key from activeStreams.
 */
package com.car.jt808service.service;

import android.util.Log;

import com.car.jt808.JtDecoder;
import com.car.jt808.JtMessage;
import com.car.jt808.message.FileUploadResult;
import com.car.jt808.message.PlatformGeneralResponse;

import java.io.BufferedInputStream;
import java.io.InputStream;

final class AttachmentReplyLogger implements Runnable {
   private JT808 service;
   private InputStream input;

   AttachmentReplyLogger(JT808 service, InputStream input) {
      this.service = service;
      this.input = input;
   }

   @Override
   public final void run() {
      // The stream's toString() is the key. AttachmentUploader adds it before starting this
      // runnable and removes it in its finally block.
      while(this.service.activeStreams.contains(this.input.toString())) {
         try {
            BufferedInputStream buffered = new BufferedInputStream(this.input);
            JtMessage response = (new JtDecoder()).decode(buffered);
            // 0x9212 is logged as an upload-finish result; every other id is logged as a general
            // response.
            if (response.header.msgId == 0x9212) {
               Log.i("jt808", "run: printInputStream uploadFinishResp:" + new FileUploadResult(response));
            } else {
               Log.i("jt808", "run: printInputStream commonResp:" + new PlatformGeneralResponse(response));
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }
}
