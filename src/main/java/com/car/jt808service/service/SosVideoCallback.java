/*
 * Handles the result of an SOS video capture. It prefers the front clip (channel 1) and falls back
 * to the rear clip (channel 2). Vendor 4 sends file-info messages directly from the callback, with
 * the location's time set to the capture time. Other vendors pass the URLs to a SosVideoUpload
 * thread. Any exception is logged.
 */
package com.car.jt808service.service;

import android.util.Log;

import pririmex.cn.API;

import com.car.jt808.message.LocationReport;
import com.car.jt808.message.MultimediaFileInfo;
import com.car.log.Logger;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

final class SosVideoCallback implements API.TakeResultCallback {
	final JT808 service;
	/**
	 * The capture time in epoch milliseconds; it supplies the file ID in seconds and the location
	 * time.
	 */
	private long timestampMs;

	SosVideoCallback(JT808 service, long timestampMs) {
		this.service = service;
		this.timestampMs = timestampMs;
	}

	@Override
	public final void onTakeResult(String json) {
		try {
			Log.i("jt808", "onTakeResult: jsonString" + json);
			JSONObject object = new JSONObject(json);
			// 获取视频文件url
			String url = object.optString("videourl", null);
			int channelId;
			// When videourl is missing, the rear URL is used and the channel becomes 2, so the
			// rear follow-up below is skipped.
			if (url == null) {
				url = object.optString("videourlrear", null);
				channelId = 2;
			} else {
				channelId = 1;
			}

			Logger.error("jt808", "onTakeResult: Try 2 upload " + url);
			if (url != null && url.length() > 0) {
				if (VendorConfig.vendor == 4) {
					MultimediaFileInfo videoUpload = new MultimediaFileInfo(timestampMs / 1000L);
					videoUpload.type = MultimediaFileInfo.fileTypeVideo;
					videoUpload.event = 0;
					videoUpload.length = (int) new File(url).length();
					videoUpload.path = url;
					LocationReport report = new LocationReport();
					// The location is attached only if fillReport succeeds, and its time is
					// replaced with the capture time rather than the send time.
					if (JT808.fillReport(this.service, report)) {
						report.location.time = new Date(this.timestampMs);
						videoUpload.location = report.location;
					}

					this.service.client.sendMessage(videoUpload);
					// With sosRear on and a front clip sent, the rear clip follows. Its ID is the
					// current second plus one, and it reuses the same report object.
					if (VendorConfig.sosRear && channelId == 1) {
						String rearUrl = object.optString("videourlrear", null);
						Logger.error("jt808", "onTakeResult: Try 2 upload  videourlrear" + rearUrl);
						if (rearUrl != null && rearUrl.length() > 0) {
							MultimediaFileInfo rearUpload = new MultimediaFileInfo((int) (System.currentTimeMillis() / 1000L + 1L));
							rearUpload.type = MultimediaFileInfo.fileTypeVideo;
							rearUpload.event = MultimediaFileInfo.fileTypeImage;
							rearUpload.length = (int) new File(rearUrl).length();
							rearUpload.path = rearUrl;
							if (JT808.fillReport(this.service, report)) {
								rearUpload.location = report.location;
							}

							this.service.client.sendMessage(rearUpload);
						}
					}
				} else {
					String urlRear = object.optString("videourlrear", null);
					// Uploading runs on a new thread so that loading the video does not block this
					// callback.
					new Thread(new SosVideoUpload(this, url, channelId, urlRear)).start();
				}
			}

		} catch (Exception e) {
			Logger.infoWithError("jt808", "onTakeResult error", e);
		}
	}
}
