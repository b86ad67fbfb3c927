/*
 * OkHttp callback for one face image of a 0x8E11 face set. A transport failure or a non-2xx status
 * answers 0x0E11 (FaceDetailResponse) with result 1 for this index and faceId. A successful
 * response with a body is handed to a new FaceImageSaver thread, which writes the file and sends
 * the answer. A successful response without a body sends no answer.
 */
package com.car.jt808service.service;

import android.util.Log;

import com.car.jt808.message.DriverFaceSet;
import com.car.jt808.message.FaceDetailResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class FaceImageDownload implements Callback {
	final JT808.UploadHelper helper;
	final DriverFaceSet request;
	/**
	 * Position of this face in the set's list. It goes back in the answer so the platform can
	 * match it.
	 */
	final int index;
	final String faceId;
	final String savePath;

	FaceImageDownload(JT808.UploadHelper helper, DriverFaceSet request, int index, String faceId, String savePath) {
		this.helper = helper;
		this.request = request;
		this.index = index;
		this.faceId = faceId;
		this.savePath = savePath;
	}

	@Override
	public final void onFailure(Call call, IOException e) {
		Log.d("jt808", "onFailure: " + call);
		e.printStackTrace();
		FaceDetailResponse result = new FaceDetailResponse(this.request);
		result.result = 1;
		result.index = this.index;
		result.faceId = this.faceId;
		this.helper.service.client.sendMessage(result);
	}

	@Override
	public final void onResponse(Call call, Response response) {
		if (!response.isSuccessful()) {
			// The response is closed before the failure answer, releasing its connection. A
			// non-2xx response's body is never read.
			response.close();
			// The status travels in a synthetic exception, for example "HTTP 404", so this path
			// shares the failure answer.
			onFailure(call, new IOException("HTTP " + response.code()));
		} else if (response.body() != null) {
			(new Thread(new FaceImageSaver(this, response))).start();
		}
	}
}
