/*
 * Completes a face-compare result, built from the face app's broadcast, once a rear photo has been
 * taken. It takes the rear picture path, or the inside one when the rear is missing, and reads its
 * bytes into faceData. It then stamps the current location and sends the message on the primary
 * connection. The message is sent even when neither path is present, with faceData left as it was.
 */
package com.car.jt808service.service;

import android.util.Log;

import pririmex.cn.API;

import com.car.jt808.message.FaceVerifyResult;
import com.car.jt808.message.LocationReport;
import com.car.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.BcdCodec;

final class FaceCompareUpload implements API.TakeResultCallback {
	private JT808 service;
	private FaceVerifyResult msg;

	FaceCompareUpload(JT808 service, FaceVerifyResult msg) {
		this.service = service;
		this.msg = msg;
	}

	@Override
	public final void onTakeResult(String json) {
		try {
			Log.d("jt808", "onTakeResult: sendFaceCompareMsg " + json);
			JSONObject object = new JSONObject(json);
			String url = object.optString("imgurlrear", null);

			// An absent or empty rear path falls back to the inside camera's picture.
			if (url == null || url.length() == 0) {
				url = object.optString("imgurlinside", null);
			}

			if (url != null && url.length() > 0) {
				Logger.error("jt808", "Try 2 upload " + url);
				this.msg.faceData = BcdCodec.readFileBytes(url, false);
			}

			LocationReport report = new LocationReport();
			// When GPS filtering is on without a fix, fillReport returns false. The report's
			// location is still used as it is.
			JT808.fillReport(this.service, report);
			this.msg.location = report.location;
			this.service.client.sendMessage(this.msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
