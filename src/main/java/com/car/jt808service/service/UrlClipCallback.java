/*
 * Receives the JSON result of a clip take and either starts a UrlClipUpload thread for the clip's
 * file path or answers the platform at once with failure status 2. The UploadHelper gives access
 * to the service's client and API, and the ChannelPlaybackInfo request supplies the seq that every
 * reply echoes.
 */
package com.car.jt808service.service;

import pririmex.cn.API;

import com.car.jt808.message.ChannelPlaybackInfo;
import com.car.jt808.message.UploadUrlResponse;
import com.car.log.Logger;

import org.json.JSONObject;

final class UrlClipCallback implements API.TakeResultCallback {
	final JT808.UploadHelper helper;
	final ChannelPlaybackInfo request;

	UrlClipCallback(JT808.UploadHelper helper, ChannelPlaybackInfo request) {
		this.helper = helper;
		this.request = request;
	}

	@Override
	public final void onTakeResult(String json) {
		try {
			JSONObject object = new JSONObject(json);
			// A missing ret reads as -1, so it counts as failure.
			if (object.optInt("ret", -1) == 0) {
				String path = object.optString("path", null);
				if (path != null && path.length() > 0) {
					(new Thread(new UrlClipUpload(this, path))).start();
					return;
				}
			}
			// This line is reached when ret is not 0 or the path is missing or empty. Malformed
			// JSON throws instead and is only logged, so no reply is sent.
			helper.service.client.sendMessage(new UploadUrlResponse(request.header.seq, 2));
		} catch (Exception e) {
			Logger.infoWithError("jt808", "onTakeResult error", e);
		}
	}
}
