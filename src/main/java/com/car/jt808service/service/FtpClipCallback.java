/*
 * Receives the clip answer for a 0x9206 FTP upload, either {"ret":0,"path":...} or a failure. With
 * a usable file it starts FtpClipUpload on a new thread, optionally after renaming the file when
 * persist.808.ftp.rename is nonzero. From then on that thread owns the activeUploads decrement.
 * Otherwise this callback answers the request's sequence with a failing NameResponse (result 1)
 * and lowers activeUploads itself. Either way the increment made in
 * UploadHelper.onMessage(FtpPlaybackInfo) is balanced once.
 */
package com.car.jt808service.service;

import pririmex.cn.API;

import com.car.client.ClientConn;
import com.car.jt808.message.FtpPlaybackInfo;
import com.car.jt808.message.NameResponse;
import com.car.log.Logger;
import com.car.log.SystemProps;

import org.json.JSONObject;

final class FtpClipCallback implements API.TakeResultCallback {
	final JT808.UploadHelper helper;
	final FtpPlaybackInfo request;
	final boolean lockCopy;
	final ClientConn conn;

	FtpClipCallback(JT808.UploadHelper helper, FtpPlaybackInfo request, boolean lockCopy, ClientConn conn) {
		this.helper = helper;
		this.request = request;
		this.lockCopy = lockCopy;
		this.conn = conn;
	}

	@Override
	public final void onTakeResult(String json) {
		try {
			JSONObject object = new JSONObject(json);
			Logger.error("jt808", "onFileStandardUpload: " + object.toString());
			int ret = object.optInt("ret", -1);
			// A missing path reads as "" and so counts as a failed clip.
			String filePath = object.optString("path", "");
			if (ret == 0 && filePath.length() > 0) {
				if (SystemProps.get("persist.808.ftp.rename", 0) != 0) {
					// renameForFtp returns null when the rename fails. That null reaches the
					// failure answer below.
					filePath = JT808.renameForFtp(this.helper.service, request, filePath);
				}

				if (filePath != null && filePath.length() > 0) {
					(new Thread(new FtpClipUpload(this, filePath))).start();
				} else {
					conn.sendMessage(new NameResponse(request.header.seq, 1));
					helper.service.activeUploads--;
				}
			} else {
				NameResponse failAck = new NameResponse(request.header.seq, 1);
				// For client 1001 the first 24 bytes of the request's extra data are echoed in the
				// answer. Both arrays need at least 24 bytes, or arraycopy throws.
				if (VendorConfig.clientId == 1001) {
					System.arraycopy(request.extra, 0, failAck.data, 0, 24);
				}

				conn.sendMessage(failAck);
				helper.service.activeUploads--;
			}
		} catch (Exception e) {
			// An exception here is only logged, and no answer is sent.
			Logger.infoWithError("jt808", "onTakeResult error", e);
		}
	}
}
