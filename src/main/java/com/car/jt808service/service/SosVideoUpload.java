/*
 * Uploads SOS video clips on a worker thread. It loads the front or fallback clip and sends it,
 * then, with sosRear on and channel 1, loads and sends the rear clip. Each file path is registered
 * with the client's listener before its message is sent.
 */
package com.car.jt808service.service;

import android.util.Log;

import com.car.jt808.message.MediaUploadData;
import com.car.log.Logger;

final class SosVideoUpload implements Runnable {
	private SosVideoCallback callback;
	private String url;
	private int channel;
	private String rearUrl;

	SosVideoUpload(SosVideoCallback callback, String url, int channel, String rearUrl) {
		this.callback = callback;
		this.url = url;
		this.channel = channel;
		this.rearUrl = rearUrl;
	}

	@Override
	public final void run() {
		MediaUploadData media = new MediaUploadData();
		// A clip is sent only if loadVideoFile succeeds. A failed front load still lets the rear
		// upload run.
		if (media.loadVideoFile(url)) {
			media.mediaId = System.currentTimeMillis() / 1000L;
			media.channel = channel;
			media.event = 2;
			media.format = 61;
			callback.service.client.getListener().addFile(media.path);
			callback.service.client.sendMessage(media);
		}
		if (VendorConfig.sosRear && channel == 1) {
			Log.d("jt808", "onTakeResult: urlRear=" + rearUrl);
			Log.d("jt808", "run: onTakeResult videourlrear");
			Logger.error("jt808", "onTakeResult: Try 2 upload  videourlrear" + rearUrl);
			MediaUploadData rearMedia = new MediaUploadData();
			if (rearMedia.loadVideoFile(rearUrl)) {
				// The rear ID is the current second plus one, so it differs from the front ID even
				// when both are made within the same second.
				rearMedia.mediaId = System.currentTimeMillis() / 1000L + 1L;
				rearMedia.channel = 2;
				rearMedia.event = 2;
				rearMedia.format = 61;
				callback.service.client.getListener().addFile(rearMedia.path);
				callback.service.client.sendMessage(rearMedia);
			}
		}
	}
}
