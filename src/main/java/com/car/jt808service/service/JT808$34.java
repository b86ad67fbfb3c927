package com.car.jt808service.service;

import android.util.Log;

import pririmex.cn.API;

import com.car.jt808.message.LocationReport;
import com.car.jt808.message.VideoUploadMessage;
import com.car.log.Logger;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

final class JT808$34 implements API.TakeResultCallback {
	final JT808 service;
	private long timestampMs;

	JT808$34(JT808 service, long timestampMs) {
		this.service = service;
		this.timestampMs = timestampMs;
	}

	@Override
	public final void onTakeResult(String json) {
		try {
			Log.i("jt808", "onTakeResult: jsonString" + json);
			JSONObject object = new JSONObject(json);
			// 获取视频文件url
			String url = object.optString("videourl", (String) null);
			int channelId;
			if (url == null) {
				url = object.optString("videourlrear", (String) null);
				channelId = 2;
			} else {
				channelId = 1;
			}

			Logger.error("jt808", "onTakeResult: Try 2 upload " + url);
			if (url != null && url.length() > 0) {
				if (VendorConfig.videoUploadMode == 4) {
					VideoUploadMessage videoUploadM = new VideoUploadMessage(timestampMs / 1000L);
					videoUploadM.type = VideoUploadMessage.TYPE_VIDEO;
					videoUploadM.channel = 0;
					videoUploadM.fileSize = (int) new File(url).length();
					videoUploadM.filePath = url;
					LocationReport report = new LocationReport();
					if (JT808.access$10000(this.service, report)) {
						report.location.fixTime = new Date(this.timestampMs);
						videoUploadM.location = report.location;
					}

					this.service.client.sendMessage(videoUploadM);
					if (VendorConfig.uploadRearVideo && channelId == 1) {
						String rearUrl = object.optString("videourlrear", (String) null);
						Logger.error("jt808", "onTakeResult: Try 2 upload  videourlrear" + rearUrl);
						if (rearUrl != null && rearUrl.length() > 0) {
							VideoUploadMessage rearUpload = new VideoUploadMessage((int) (System.currentTimeMillis() / 1000L + 1L));
							rearUpload.type = VideoUploadMessage.TYPE_VIDEO;
							rearUpload.channel = VideoUploadMessage.CHANNEL_REAR;
							rearUpload.fileSize = (int) new File(rearUrl).length();
							rearUpload.filePath = rearUrl;
							if (JT808.access$10000(this.service, report)) {
								rearUpload.location = report.location;
							}

							this.service.client.sendMessage(rearUpload);
						}
					}
				} else {
					String urlRear = object.optString("videourlrear", (String) null);
					new Thread(new JT808$34$1(this, url, channelId, urlRear)).start();
				}
			}

		} catch (Exception e) {
			Logger.infoWithError("jt808", "onTakeResult error", e);
		}
	}
}
