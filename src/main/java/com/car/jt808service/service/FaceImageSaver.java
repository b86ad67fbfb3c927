/*
 * Reads the downloaded face image fully into memory, writes it to the save path and answers 0x0E11
 * (FaceDetailResponse). The answer carries result 0, or 1 when writing failed. When the save path
 * is a directory nothing is written, and result 0 is sent. A failure reading the body is passed to
 * FaceImageDownload.onFailure, which answers result 1.
 */
package com.car.jt808service.service;

import android.util.Log;

import com.car.jt808.message.FaceDetailResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Response;

final class FaceImageSaver implements Runnable {
	private FaceImageDownload callback;
	private Response response;

	FaceImageSaver(FaceImageDownload callback, Response response) {
		this.callback = callback;
		this.response = response;
	}

	@Override
	public final void run() {
		try {
			// bytes() reads the whole body and closes it, so the response needs no further
			// closing.
			byte[] bodyBytes = this.response.body().bytes();
			String savePath = this.callback.savePath;
			Log.d("DVR.FileOperator", "saveFile: " + savePath);
			File file = new File(savePath);
			int status = 0;
			if (!file.isDirectory()) {
				// 文件已存在，先删除
				if (file.exists()) {
					// An existing file is removed before writing. FileOutputStream would truncate
					// it in any case.
					file.delete();
				}

				// try-with-resources closes the stream even when the write fails. Such a failure
				// only changes the answer's result to 1.
				try (OutputStream out = new FileOutputStream(file)) {
					out.write(bodyBytes);
				} catch (Exception e) {
					e.printStackTrace();
					status = 1;
				}
			}

			FaceDetailResponse result = new FaceDetailResponse(this.callback.request);
			result.result = status;
			result.index = this.callback.index;
			result.faceId = this.callback.faceId;
			this.callback.helper.service.client.sendMessage(result);
		} catch (IOException e) {
			e.printStackTrace();
			// The call is null here. onFailure uses it only in its log line.
			this.callback.onFailure(null, e);
		}
	}
}
