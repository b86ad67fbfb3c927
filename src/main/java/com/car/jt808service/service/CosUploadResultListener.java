/*
 * Receives the outcome of the cloud upload started by CosPhotoUpload. On success it reports the
 * object's access URL to the platform through JT808.reportUrl with status 1 and the capture's
 * type, then deletes the local picture. On failure it logs the reason and shows a toast with the
 * path, and the local file stays in place.
 */
package com.car.jt808service.service;

import android.widget.Toast;

import com.car.log.Logger;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;

import java.io.File;

import app.util.BcdCodec;

final class CosUploadResultListener implements CosXmlResultListener {
   private CosPhotoUpload callback;
   private String filePath;

   CosUploadResultListener(CosPhotoUpload callback, String filePath) {
      this.callback = callback;
      this.filePath = filePath;
   }

   @Override
   public final void onSuccess(CosXmlRequest request, CosXmlResult result) {
      // The cast holds because CosPhotoUpload attaches this listener to a COSXMLUploadTask, whose
      // result is of this type.
      COSXMLUploadTask.COSXMLUploadTaskResult uploadResult = (COSXMLUploadTask.COSXMLUploadTaskResult)result;
      Logger.error("jt808", "Success: " + uploadResult.printResult());
      Logger.error("jt808", "onSuccess: cOSXMLUploadTaskResult.accessUrl=" + uploadResult.accessUrl);
      // Status 1 makes UploadHelper.sendUrl answer with result 0, the success code.
      JT808.reportUrl(this.callback.service, 1, this.callback.type, uploadResult.accessUrl);
      BcdCodec.deleteRecursively(new File(this.filePath));
   }

   @Override
   public final void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
      StringBuilder builder = (new StringBuilder()).append("Failed: ");
      String reason;
      // The client-side exception is preferred. The service exception gives the reason only when
      // no client exception was passed.
      if (clientException == null) {
         reason = serviceException.getMessage();
      } else {
         reason = clientException.toString();
      }

      Logger.error("jt808", builder.append(reason).toString());
      Toast.makeText(this.callback.service.context, "上传图片失败" + this.filePath, Toast.LENGTH_LONG).show();
   }
}
