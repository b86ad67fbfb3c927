/*
 * Carries out one camera request from MsgProcess on its own thread. For a photo count other than
 * 65535 it loops up to that many times: it asks the listener to capture, uploads each result from
 * the capture callback, and pauses shot.time seconds after each capture. The loop ends early once
 * owner.photoCount reads 0. The upload format depends on the owner's 905 mode and version:
 * FileUploadMessage chunks in 905 mode, or a MediaEventReport followed by MediaUploadData
 * otherwise. A count of 65535 records one video instead, announced and uploaded under an id read
 * from the clock.
 */
package com.car.client;

import android.os.SystemClock;

import com.car.jt808.message.CameraShotCommand;
import com.car.jt808.message.FileUploadMessage;
import com.car.jt808.message.MediaEventReport;
import com.car.jt808.message.MediaUploadData;
import com.car.jt808.JtMessage;
import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;

import java.util.ArrayList;

/**
 * Photo ids are the constructor timestamp plus the photo's position, the same ids MsgProcess put
 * in its CameraShotResponse.
 */
final class PictureUploadTask implements Runnable {
    /**
     * Source of the connection, the 905 flag, the log tag and the shared photoCount stop signal.
     */
    final MsgProcess owner;
    final CameraShotCommand shot;
    /**
     * First media id of the request; video requests do not use it.
     */
    final long timestamp;

    PictureUploadTask(MsgProcess owner, CameraShotCommand shot , long timestamp) {
        this.owner = owner;
        this.shot = shot;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        // 65535 is the 0xFFFF value that MsgProcess treats as a video request.
        if (shot.cmd != 65535) {
            int photo;
            // Both 905 branches, version 2019 and later and version 2014 and later, build the same
            // upload. Each capture is sent as chunks with alarm type 3, the platform id as licence
            // plate, and id timestamp + index.
            if (owner.is905 && VendorConfig.version905 >= 2019) {
                // owner.photoCount is read on every pass, so setting it to 0 stops the remaining
                // photos. shot.time is the pause in seconds after each capture, including the
                // last. For example, time 5 with cmd 3 keeps the thread busy for about 15 s.
                for (photo = 0; photo < shot.cmd && owner.photoCount != 0; photo++) {
                    final int photoIndex = photo;
                    // The callback copies the loop index into its own field, so the id stays tied
                    // to this photo however late the result arrives.
                    owner.conn.getListener().capturePhoto(shot, new ClientConn.StringCallback() {
                        private int index = photoIndex;

                        @Override
                        public final void onResult(String filename) {
                            FileUploadMessage fileDataMsg = new FileUploadMessage(shot.header.seq);
                            if (fileDataMsg.setContent(filename)) {
                                fileDataMsg.timestamp = timestamp + index;
                                fileDataMsg.channel = shot.channel;
                                fileDataMsg.alarmType = 3;
                                fileDataMsg.licensePlate = owner.conn.getPlatformId();
                                owner.conn.getListener().addFile(fileDataMsg.path);
                                ArrayList<JtMessage> subMessages = fileDataMsg.splitIntoChunks();
                                Logger.error(owner.logTag, "PictureUploadDataMsg sub send size" + subMessages.size());
                                for (int i = 0; i < subMessages.size(); i++) {
                                    owner.conn.sendMessage(subMessages.get(i));
                                }
                            }
                        }
                    });
                    for (int j = 0; j < shot.time; j++) {
                        SystemClock.sleep(1000);
                    }
                }
            } else if (owner.is905 && VendorConfig.version905 >= 2014) {
                for (photo = 0; photo < shot.cmd && owner.photoCount != 0; photo++) {
                    final int photoIndex = photo;
                    owner.conn.getListener().capturePhoto(shot, new ClientConn.StringCallback() {
                        private int index = photoIndex;

                        @Override
                        public final void onResult(String filename) {
                            FileUploadMessage fileDataMsg = new FileUploadMessage(shot.header.seq);
                            if (fileDataMsg.setContent(filename)) {
                                fileDataMsg.timestamp = timestamp+ index;
                                fileDataMsg.channel = shot.channel;
                                fileDataMsg.alarmType = 3;
                                fileDataMsg.licensePlate = owner.conn.getPlatformId();
                                owner.conn.getListener().addFile(fileDataMsg.path);
                                ArrayList<JtMessage> subMessages = fileDataMsg.splitIntoChunks();
                                Logger.error(owner.logTag, "PictureUploadDataMsg sub send size" + subMessages.size());
                                for (int i = 0; i < subMessages.size(); i++) {
                                    owner.conn.sendMessage(subMessages.get(i));
                                }
                            }
                        }
                    });
                    for (int j = 0; j < shot.time; j++) {
                        SystemClock.sleep(1000);
                    }
                }
            } else {

                for (photo = 0; photo < shot.cmd && owner.photoCount != 0; photo++) {
                    final long photoId = timestamp + photo;
                    final int photoChannel = shot.channel;
                    // Outside 905 mode an event report with id timestamp + photo goes out before each
                    // capture, and the upload reuses that id.
                    MediaEventReport report = new MediaEventReport();
                    report.channel = shot.channel;
                    report.mediaId = timestamp + photo;
                    owner.conn.sendMessage(report);
                    owner.conn.getListener().capturePhoto(shot, new ClientConn.StringCallback() {
                        // These fields shadow the task's timestamp. Inside the callback, timestamp
                        // means this photo's id, not the first id of the request.
                        private long timestamp = photoId;
                        private int channel = photoChannel;

                        @Override
                        public final void onResult(String filename) {
                            MediaUploadData mediaDataMsg = new MediaUploadData();
                            if (mediaDataMsg.loadFile(filename)) {
                                mediaDataMsg.mediaId = timestamp;
                                mediaDataMsg.channel = channel;
                                owner.conn.getListener().addFile(mediaDataMsg.path);
                                owner.conn.sendMessage(mediaDataMsg);
                            }
                        }
                    });
                    for (int j = 0; j < shot.time; j++) {
                        SystemClock.sleep(1000);
                    }
                }
            }
        } else {
            long videoId;
            int videoChannel;


            // The video id is a fresh clock read here, separate from the timestamp field and from
            // MsgProcess.lastTimestamp.
            videoId = System.currentTimeMillis() / 1000;
            videoChannel = shot.channel;
            MediaEventReport report = new MediaEventReport();
            report.type = 2;
            report.format = 4;
            report.channel = shot.channel;
            report.mediaId = videoId;
            owner.conn.sendMessage(report);
            // The upload reuses the id of the event report sent just before, held in the
            // callback's own fields.
            owner.conn.getListener().captureVideo(shot, new ClientConn.StringCallback() {
                private long timestamp = videoId;
                private int channel = videoChannel;

                @Override
                public final void onResult(String filename) {
                    MediaUploadData mediaDataMsg = new MediaUploadData();
                    if (mediaDataMsg.loadVideoFile(filename)) {
                        mediaDataMsg.mediaId = timestamp;
                        mediaDataMsg.channel = channel;
                        owner.conn.getListener().addFile(mediaDataMsg.path);
                        owner.conn.sendMessage(mediaDataMsg);
                    }
                }
            });
        }
    }
}
