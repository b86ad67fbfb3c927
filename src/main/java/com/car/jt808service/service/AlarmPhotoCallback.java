/*
 * Handles the JSON result of a picture taken for an alarm attachment request and queues the image
 * for upload under that request's serial number. When the newer attach-upload mode is off, it also
 * starts the upload at once through the owner.
 */
package com.car.jt808service.service;

import android.util.Log;

import pririmex.cn.API;

import com.car.jt808.message.AlarmAttachmentUpload;
import com.car.jt808.message.AlarmAttachmentRequest;
import com.car.log.Logger;

import java.util.Locale;

import org.json.JSONObject;

final class AlarmPhotoCallback implements API.TakeResultCallback {
	private JT808.UploadHelper owner;
	private String prefix;
	private AlarmAttachmentRequest target;
	private String suffix;
	private int index;

	AlarmPhotoCallback(JT808.UploadHelper owner, String prefix, AlarmAttachmentRequest target, String suffix, int index) {
		this.owner = owner;
		this.prefix = prefix;
		this.target = target;
		this.suffix = suffix;
		this.index = index;
	}

	@Override
	public final void onTakeResult(String json) {
		Log.i("jt808", "onTakeResult: takePicture jsonString=" + json);

		try {
			JSONObject object = new JSONObject(json);
			// The rear image URL is preferred; the inside URL is used only when the rear one is
			// missing or empty.
			String url = object.optString("imgurlrear", null);
			if (url == null || url.length() == 0) {
				url = object.optString("imgurlinside", null);
			}

			if (url != null && url.length() > 0) {
				Logger.error("jt808", "Try 2 upload " + url);
				// Precondition: pendingUploads already holds a list for target.serialNumber. A
				// missing list throws, and the catch below only logs it. Without a prefix, the
				// entry is named "65" plus the two-digit index, so index 3 gives "6503".
				if (prefix.length() > 0) {
					this.owner.service.pendingUploads.get(target.serialNumber)
							.add(new AlarmAttachmentUpload.AttachmentEntry(url, prefix, prefix + suffix, 0, true, 1));
				} else {
					this.owner.service.pendingUploads.get(target.serialNumber)
							.add(new AlarmAttachmentUpload.AttachmentEntry(url, "65", String.format(Locale.getDefault(), "65%02d", Integer.valueOf(index)), 0, true));
				}

				if (!VendorConfig.newAttachUpMode) {
					// This direct upload always uses the "65" naming, even when a prefix was used
					// for the queued entry.
					this.owner.uploadPicture(url, target, "65", String.format(Locale.getDefault(), "65%02d", Integer.valueOf(index)), 0, true);
				}
			}
		} catch (Exception e) {
			Logger.infoWithError("jt808", "onTakeResult error", e);
		}
	}
}
