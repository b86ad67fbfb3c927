/*
 * Worker thread that uploads one clip by FTP for a 0x9206 request and answers it. It registers an
 * FtpTask under the request's sequence in FtpUtils.taskMap before connecting, so 0x9207 pause,
 * continue and cancel can reach it. It checks the login and uploads through
 * UploadHelper.uploadFileViaFtp. It answers with NameResponse unless the task was paused or marked
 * for retry. An IO error marks the task for retry and schedules handler message 22. Whatever the
 * path, activeUploads is lowered once at the end.
 */
package com.car.jt808service.service;

import android.util.Log;

import com.car.jt808.message.NameResponse;
import com.car.jt808service.FtpTask;
import com.car.jt808service.ftp.FtpUtils;
import com.car.log.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

import app.util.BcdCodec;

final class FtpClipUpload implements Runnable {
	private FtpClipCallback callback;
	private String filePath;

	FtpClipUpload(FtpClipCallback callback, String filePath) {
		this.callback = callback;
		this.filePath = filePath;
	}

	@Override
	public final void run() {
		// With lockCopy, a copy of the clip is kept in the lock folder under basePath before the
		// upload starts.
		if (callback.lockCopy) {
			BcdCodec.copyFileToDir(filePath, JT808.basePath + "/lock");
		}

		FTPClient ftpClient = new FTPClient();
		// Connect and data timeouts are 60 seconds each, so a dead server ends the attempt with an
		// IOException.
		ftpClient.setConnectTimeout(60000);
		ftpClient.setDataTimeout(60000);
		int seq = callback.request.header.seq;

		try {
			FtpTask task = new FtpTask(ftpClient, seq, filePath, callback.request.path, callback.request.ftpServer, callback.request.port, callback.request.userName, callback.request.password, callback.conn.getServerIndex());
			// Registered before the connection attempt, so a control command that arrives during
			// connect or login already finds the task.
			FtpUtils.taskMap.put(seq, task);
			Log.d("jt808", "run: onFileStandardUpload mFTPTaskMap.put " + task);
			Log.d("jt808", "run: onFileStandardUpload start connect");
			ftpClient.connect(callback.request.ftpServer, callback.request.port);
			Log.d("jt808", "run: onFileStandardUpload start login");
			ftpClient.login(callback.request.userName, callback.request.password);
			// The reply code of the login step decides. A refused login disconnects, drops the
			// task, answers result 1 and deletes the local clip.
			if (!BcdCodec.isSuccess(ftpClient.getReplyCode())) {
				Logger.error("jt808", "未连接到FTP，用户名或密码错误。");
				ftpClient.disconnect();
				FtpUtils.taskMap.remove(Integer.valueOf(seq));
				callback.conn.sendMessage(new NameResponse(callback.request.header.seq, 1));
				File file = new File(filePath);
				Log.d("jt808", "onFileStandardUpload: del " + file.getPath() + ", ret=" + file.delete());
			} else {
				Logger.error("jt808", "onFileStandardUpload: upload file to ftp fileUploadMsg.path=" + callback.request.path + ", filePath=" + filePath);
				// uploadFileViaFtp closes this client and uploads with the task's own connection
				// data. It returns false when the task has meanwhile left the map.
				boolean uploaded = callback.helper.uploadFileViaFtp(ftpClient, callback.request.path, filePath, seq);
				NameResponse ack = new NameResponse(callback.request.header.seq, uploaded ? 0 : 1);
				// When customSetting is 8000 or extraFlag is 3, the answer names the remote path.
				// Otherwise client 1001 echoes the first 24 extra bytes.
				if (8000 != VendorConfig.customSetting && VendorConfig.extraFlag != 3) {
					if (VendorConfig.clientId == 1001) {
						System.arraycopy(callback.request.extra, 0, ack.data, 0, 24);
					}
				} else {
					ack.name = callback.request.path;
				}

				// A paused task (keepAlive) stays in the map and gets no answer. A 0x9207 continue
				// resumes it through FtpUploadResume, which answers.
				if (FtpUtils.taskMap.containsKey(seq) && FtpUtils.taskMap.get(seq).getKeepAlive()) {
					Log.d("jt808", "run: onFileStandardUpload FTP upload pause! seq=" + seq + " source=" + filePath);
				} else if (FtpUtils.taskMap.containsKey(seq) && FtpUtils.taskMap.get(seq).needRetry) {
					Log.d("jt808", "run: onFileStandardUpload FTP upload need retry! " + String.valueOf(FtpUtils.taskMap.get(Integer.valueOf(seq))));
					callback.helper.service.mainHandler.removeMessages(22);
					callback.helper.service.mainHandler.sendEmptyMessageDelayed(22, 1000L);
				} else {
					// Finished, or cancelled so that the map lookups fail: the task is dropped and
					// the answer sent. uploaded decides whether the result is 0 or 1.
					FtpUtils.taskMap.remove(Integer.valueOf(seq));
					callback.conn.sendMessage(ack);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.w("jt808", "run: onFileStandardUpload FTP上传失败");
			// The task is absent when a cancel removed it meanwhile. Then no retry is scheduled
			// and no answer is sent.
			FtpTask task = FtpUtils.taskMap.get(seq);
			if (task != null) {
				task.needRetry = true;
				Log.d("jt808", "run: onFileStandardUpload FTP upload need retry! " + task);
				callback.helper.service.mainHandler.removeMessages(22);
				callback.helper.service.mainHandler.sendEmptyMessageDelayed(22, 1000L);
			}
		}

		// Reached after the login failure, the answered, paused and retried paths, and the IO
		// error path alike.
		callback.helper.service.activeUploads--;
	}
}
