/*
 * Runs on its own thread to upload a clip file to the endpoint with the keys and FTP user from the
 * callback's request. It then deletes the local clip and sends the platform an UploadUrlResponse
 * that carries the request's seq and the resulting URL.
 */
package com.car.jt808service.service;

import com.car.jt808.message.UploadUrlResponse;

import java.io.File;

final class UrlClipUpload implements Runnable {
	private UrlClipCallback callback;
	private String path;

	UrlClipUpload(UrlClipCallback callback, String path) {
		this.callback = callback;
		this.path = path;
	}

	@Override
	public final void run() {
		String tempFilePath = JT808.UploadHelper.tempPathFor("file.mp4");
		String result = this.callback.helper.service.api.uploadFile(path, tempFilePath, callback.request.endpoint, callback.request.key, callback.request.backupKey, callback.request.ftpUser);
		// Any non-null URL from uploadFile gives status 0, and null gives 2.
		int status = result != null ? 0 : 2;
		int seq = callback.request.header.seq;
		(new File(path)).delete();
		UploadUrlResponse mediaUrlResult = new UploadUrlResponse(seq, status);
		mediaUrlResult.url = result;
		// 发送消息
		callback.helper.service.client.sendMessage(mediaUrlResult);
	}
}
