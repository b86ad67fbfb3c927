/*
 * Dispatches each incoming JT808 frame by its header message id. Most handlers parse the body into
 * a message object, log it, hand it to the connection's listener and answer, either through
 * conn.sendMessage(msg, code) or with a dedicated reply object. Registration and authentication
 * answers drive conn.connectStatus and the listener's status callbacks, and processMessage returns
 * false when they fail. Media queries, file lists and photo uploads run on new threads, so their
 * replies go out after processMessage has returned. lastTimestamp, photoCount and pictureBatch
 * carry state between camera, media search and media upload requests, and running
 * PictureUploadTask threads also read photoCount.
 */
package com.car.client;

import app.util.BcdCodec;

import android.os.SystemClock;
import android.util.Log;

import com.car.jt808.message.AckWithInfo;
import com.car.jt808.message.AlarmEvent;
import com.car.jt808.message.AudioCodecConfig;
import com.car.jt808.message.MediaSearchRequest;
import com.car.jt808.message.PacketLossReport;
import com.car.jt808.message.CallbackRequest;
import com.car.jt808.message.CameraShotCommand;
import com.car.client.message.CaptureRequest;
import com.car.jt808.message.ChannelInfo;
import com.car.jt808.message.ChargeResult;
import com.car.jt808.message.CarControlCommand;
import com.car.jt808.message.UploadControlCommand;
import com.car.jt808.message.DateRangeMessage;
import com.car.jt808.message.DisplaySecretInfo;
import com.car.jt808.message.EmptyBodyMessage;
import com.car.jt808.message.EventSetMsg;
import com.car.jt808.message.DriverFaceSet;
import com.car.client.message.ExtendedNotice;
import com.car.jt808.message.AlarmAttachmentRequest;
import com.car.jt808.message.FileListMessage;
import com.car.jt808.message.MediaSearchReply;
import com.car.jt808.message.ResourceListReply;
import com.car.jt808.message.FileUploadMessage;
import com.car.jt808.message.TextMessage;
import com.car.client.message.HeartbeatReply;
import com.car.jt808.message.LaunchActivity;
import com.car.jt808.message.ChannelCloseNotice;
import com.car.jt808.message.DriverLicense;
import com.car.jt808.message.LocationIntervalConfig;
import com.car.jt808.message.LocationReport;
import com.car.jt808.message.MediaEventReport;
import com.car.jt808.message.MediaFileInfo;
import com.car.jt808.message.ChannelPlaybackInfo;
import com.car.jt808.message.MediaRetransmitRequest;
import com.car.jt808.message.CameraShotResponse;
import com.car.jt808.message.MediaUploadData;
import com.car.jt808.message.NavigationRouteInfo;
import com.car.jt808.message.ParamIdList;
import com.car.jt808.message.ParamsCommand;
import com.car.jt808.message.CarInfoResp;
import com.car.jt808.message.SetParamsCommand;
import com.car.jt808.message.PhoneBookSet;
import com.car.jt808.message.PlatformGeneralResponse;
import com.car.jt808.message.CarControlResponse;
import com.car.jt808.message.FtpPlaybackInfo;
import com.car.jt808.message.PlaybackRequest;
import com.car.jt808.message.QuestionAnswerResp;
import com.car.jt808.message.QuestionRequest;
import com.car.jt808.message.RecordParam;
import com.car.jt808.message.RegionIdList;
import com.car.jt808.message.RegionSetMsg;
import com.car.jt808.message.RegisterResponse;
import com.car.jt808.message.VideoListReply;
import com.car.jt808.message.VideoListQuery;
import com.car.jt808.message.AlarmConfirm;
import com.car.jt808.message.ResultAck;
import com.car.jt808.message.ServerAddress;
import com.car.jt808.message.TtsPlayRequest;
import com.car.jt808.message.TerminalAuth;
import com.car.jt808.message.TerminalGeneralResponse;
import com.car.jt808.message.TerminalInfo;
import com.car.jt808.message.PhotoData;
import com.car.jt808.message.TerminalParamsResp;
import com.car.jt808.message.TerminalParamsSet;
import com.car.jt808.message.NameListReply;
import com.car.jt808.message.TransparentData;
import com.car.jt808.message.UploadResult;
import com.car.jt808.message.UrlMessage;
import com.car.jt808.message.VersionInfo;
import com.car.jt808.message.VideoControl;
import com.car.jt808.message.VideoListPage;
import com.car.jt808.message.VideoResourceInfo;
import com.car.jt808.JtMessage;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;
import com.car.serialport.HdtxSerialManager;
import com.car.serialport.TaximeterManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class MsgProcess {
    /**
     * The constructor adds the server index to this tag, so each connection logs under its own
     * tag, for example jt808MsgProcess_2.
     */
    String logTag = "jt808MsgProcess";
    /**
     * Selects the 905 variants of parsing and replies. It starts from VendorConfig.is905 and can
     * be changed by the constructor or by setIs905. PictureUploadTask reads it when its run
     * starts.
     */
    boolean is905 = VendorConfig.is905;
    /**
     * Connection that supplies the listener, the configuration and the server index, and through
     * which every answer is sent.
     */
    final ClientConn conn;
    /**
     * Photo count of the latest camera command that got past the early checks; see the comment
     * where it is assigned.
     */
    int photoCount;
    /**
     * Media list from the latest 0x8802 handled in 2014 mode. It is written on a worker thread and
     * read by 0x8803 on the dispatching thread, which is why it is volatile. It stays null until
     * the first such query.
     */
    private volatile MediaSearchReply pictureBatch;
    /**
     * Last media id handed out by 0x8801, in seconds.
     */
    private long lastTimestamp;

    /**
     * A server index above 3 is switched into 905 mode unless VendorConfig.is905 is already on or
     * JT808.backupExtended is set. For example, index 4 with both off gets is905 true, while index
     * 2 keeps the vendor value.
     */
    public MsgProcess(ClientConn conn) {
        this.conn = conn;
        logTag = logTag + "_" + conn.getServerIndex();
        if (!is905 && !JT808.backupExtended && conn.getServerIndex() > 3) {
            is905 = true;
        }
        Log.i(logTag, "MsgProcess: mIs905=" + is905);
    }

    /**
     * Overrides the mode chosen at construction for messages handled after this call.
     */
    public final void setIs905(boolean is) {
        is905 = is;
        Log.i(logTag, "setIs905: " + is);
    }

    /**
     * Handles one frame on the caller's thread. It returns true except in the failed
     * authentication and registration branches below. Listener calls and sends made here are
     * synchronous, except in the cases that start a thread.
     */
    public final boolean processMessage(JtMessage msg) {
        Log.d(logTag, "processMessage: rcv msgId=0x" + Integer.toHexString(msg.header.msgId));
        // At debug level 1 every body is hex-dumped before dispatch. The default case dumps
        // unknown bodies whatever the level.
        if (VendorConfig.debugLevel == 1) {
            BcdCodec.dumpHex(msg.body, 0, msg.body.length, null);
        }


        switch (msg.header.msgId) {
            // 0x5001 and 0x5002 are acknowledged with a ResultAck before the listener sees the
            // parsed object. 0x5003 reverses that order.
            case 0x5001: {
                PhotoData photo = new PhotoData(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + photo.toString());

                ResultAck ackMsg = new ResultAck(msg);
                conn.sendMessage(ackMsg);

                conn.getListener().onMessage(photo);
                break;
            }
            case 0x5002: {
                DriverLicense license = new DriverLicense(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + license.toString());

                ResultAck ackMsg = new ResultAck(msg);
                conn.sendMessage(ackMsg);
                conn.getListener().onMessage(license);

                break;
            }
            case 0x5003: {
                TtsPlayRequest notice = new TtsPlayRequest(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + notice.toString());
                conn.getListener().onMessage(notice);

                ResultAck ackMsg = new ResultAck(msg);
                conn.sendMessage(ackMsg);
                break;
            }
            // The code-0 answer is sent before the listener starts the capture, so the answer does
            // not wait for it.
            case 0x5004: {
                CaptureRequest cmd = new CaptureRequest(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + cmd.toString());


                conn.sendMessage(msg, 0);
                conn.getListener().onMessage(cmd);
                break;
            }
            // The body is not parsed. The answer and the stop callback are all that happen.
            case 0x5005:
                conn.sendMessage(msg, 0);
                conn.getListener().onCaptureStop();
                break;
            // Passed to the listener only; no answer is sent.
            case 0x6602: {
                HeartbeatReply ackHeartbeat = new HeartbeatReply(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + ackHeartbeat.toString());
                conn.getListener().onMessage(ackHeartbeat);


                break;
            }
            case 0x8001: {
                PlatformGeneralResponse response = new PlatformGeneralResponse(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + response.toString());
                // Only an answer to 0x0102 changes connection state. Result 0 stores status 4 and
                // reports it. Any other result reports 5 without storing it and returns false.
                // Answers to any other id go to the listener together with the server index.
                if (response.resultMsgId == 0x0102) {
                    if (response.result == 0) {
                        conn.connectStatus = 4;
                        conn.getListener().onStatusChanged(conn, 4, null);
                    } else {
                        Logger.info(logTag, "TerminalAuth failed! + " + response.result);
                        conn.getListener().onStatusChanged(conn, 5, null);
                        return false;
                    }
                } else {
                    conn.getListener().onMessage(response, conn.getServerIndex());
                }
                break;
            }
            case 0x8100: {

                RegisterResponse rsp = new RegisterResponse(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + rsp.toString());
                // A non-empty auth code is stored on the connection, status 3 is stored and
                // reported with that code, and a TerminalAuth carrying the code is sent. For
                // clientId 1005 on the primary address none of this happens, and true is returned.
                if (!rsp.authCode.isEmpty()) {
                    if (VendorConfig.clientId == 1005 && !conn.isUseBackup()) {
                        Log.d(logTag, "processMessage: YouHao IP1 not send authMsg, return!");
                        break;
                    }
                    TerminalAuth authMsg = new TerminalAuth(rsp.authCode);
                    // With authWithImei set, the auth message also carries the IMEI and the
                    // software version.
                    if (JT808.authWithImei) {
                        authMsg.imei = JT808.getImei();
                        authMsg.softVersion = JT808.softVersion;
                    }
                    conn.setAuthInfo(authMsg.authCode);
                    conn.connectStatus = 3;
                    conn.getListener().onStatusChanged(conn, 3, authMsg.authCode);
                    conn.sendMessage(authMsg);
                } else {
                    // Result 6 with no auth code stores and reports status 6 and returns true.
                    // Every other result is handled as a failure.
                    if (rsp.result == 6) {
                        conn.connectStatus = 6;
                        conn.getListener().onStatusChanged(conn, 6, "");
                        break;
                    }

                    Logger.info(logTag, "TerminalRegisterResp failed!!!!");
                    // With extraFlag 1 the listener receives the result and false is returned.
                    // Otherwise results 1 and 3 send an EmptyBodyMessage and return true, and any
                    // other result returns false without telling the listener.
                    if (1 == VendorConfig.extraFlag) {
                        conn.getListener().onRegisterFailed(rsp.result);
                        return false;
                    } else {
                        if (rsp.result == 3 || rsp.result == 1) {
                            EmptyBodyMessage reqRegisterMsg = new EmptyBodyMessage();
                            conn.sendMessage(reqRegisterMsg);
                            return true;
                        }
                        return false;
                    }
                }
                break;
            }
            case 0x8103: {
                SetParamsCommand paramsCommand;
                // A backup connection with JT808.backupExtended set parses with the extended flag.
                // 0x8300 and 0x8301 make the same choice.
                if (conn.isUseBackup() && JT808.backupExtended) {
                    paramsCommand = new SetParamsCommand(msg, true);
                } else {
                    paramsCommand = new SetParamsCommand(msg);
                }
                Logger.error(logTag, "Recv msg<=== \n   " + paramsCommand.toString());
                // Answered with code 0 before the listener applies the parsed settings.
                conn.sendMessage(msg, 0);
                conn.getListener().onMessage(paramsCommand);
                break;
            }
            case 0x8104: {
                // In 905 mode the requested ids go to the listener, and the TerminalParamsSet it
                // returns is sent back. Otherwise the listener fills a TerminalParamsResp, and ids
                // 0x13, 0x18, 0x17 and 0x19 are then put from this connection's server entry in
                // the config. Because they are put after the listener runs, they report the host,
                // TCP port, backup host and UDP port this connection uses.
                if (is905) {
                    ParamIdList paramIds = new ParamIdList(msg, true);
                    Logger.error(logTag, "Recv msg<=== \n   " + paramIds.toString());
                    TerminalParamsSet paramsSet = conn.getListener().onRequest(paramIds);
                    conn.sendMessage(paramsSet);
                } else {
                    TerminalParamsResp params = new TerminalParamsResp(msg);
                    conn.getListener().onMessage(params);
                    params.params.putString(0x13, conn.getConfig().servers[conn.getServerIndex()].host);
                    params.params.putInt(0x18, conn.getConfig().servers[conn.getServerIndex()].tcpPort);
                    params.params.putString(0x17, conn.getConfig().servers[conn.getServerIndex()].backupHost);
                    params.params.putInt(0x19, conn.getConfig().servers[conn.getServerIndex()].udpPort);
                    conn.sendMessage(params);
                }
                break;
            }
            case 0x8105: {
                ParamsCommand command = new ParamsCommand(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + command.toString());
                // A body that fails to parse is still answered with code 0, but it never reaches
                // onTerminalControl.
                if (command.parseFailed) {
                    conn.sendMessage(msg, 0);
                    break;
                }
                conn.getListener().onTerminalControl(command.cmd, command.params);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8106: {
                ParamIdList paramIds = new ParamIdList(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + paramIds.toString());
                // Whatever TerminalParamsSet the listener returns is sent as the reply.
                TerminalParamsSet paramsSet = conn.getListener().onRequest(paramIds);
                conn.sendMessage(paramsSet);
                break;
            }
            case 0x8107: {
                Logger.error(logTag, "Recv msg<=== \n   " + msg.toString());
                // The body is not parsed; the listener builds the whole reply.
                TerminalInfo terminalInfo = conn.getListener().getTerminalInfo();
                conn.sendMessage(terminalInfo);
                break;
            }
            case 0x8201: {
                Logger.error(logTag, "Recv msg<=== \n   " + msg.toString());
                // The reply carries the request's sequence number so that it pairs with the
                // request. The listener fills in the rest.
                LocationReport reply = new LocationReport(msg.header.seq);
                conn.getListener().fill(reply);
                conn.sendMessage(reply);
                break;
            }
            case 0x8202: {
                LocationIntervalConfig trackingControl = new LocationIntervalConfig(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + trackingControl.toString());
                conn.getListener().onMessage(trackingControl);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8203: {
                AlarmConfirm confirm = new AlarmConfirm(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + confirm.toString());
                conn.getListener().onMessage(confirm);

                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8300: {
                TextMessage text;
                // The answer goes out before the body is parsed, so it has already been sent even
                // if parsing or the listener fails.
                conn.sendMessage(msg, 0);
                if (conn.isUseBackup() && JT808.backupExtended) {
                    text = new TextMessage(msg, true);
                } else {
                    text = new TextMessage(msg);
                }
                Logger.error(logTag, "Recv msg<=== \n   " + text.toString());
                conn.getListener().onMessage(text);
                break;
            }
            case 0x8301: {
                EventSetMsg events;
                if (conn.isUseBackup() && JT808.backupExtended) {
                    events = new EventSetMsg(msg, true);
                } else {
                    events = new EventSetMsg(msg);
                }
                Logger.error(logTag, "Recv msg<=== \n   " + events.toString());
                conn.getListener().onMessage(events);

                conn.sendMessage(msg, 0);
            }
            break;
            case 0x8302: {
                // After the listener sees the question, a code-0 answer and a QuestionAnswerResp
                // are sent at once. The answer id is always 0 and does not wait for any choice
                // from the listener.
                QuestionRequest question = new QuestionRequest(msg, is905);
                Logger.error(logTag, "Recv msg<=== \n   " + question.toString());
                conn.getListener().onMessage(question);
                conn.sendMessage(msg, 0);
                QuestionAnswerResp answer = new QuestionAnswerResp(question.questionId);
                answer.is905 = is905;
                answer.answerId = 0;
                conn.sendMessage(answer);
                break;
            }
            case 0x8400: {
                CallbackRequest reqMsg = new CallbackRequest(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + reqMsg.toString());
                conn.getListener().onMessage(reqMsg);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8401: {
                // Parsed and logged only. The listener is not called, but code 0 is still sent.
                PhoneBookSet phoneBook = new PhoneBookSet(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + phoneBook.toString());
                conn.sendMessage(msg, 0);
                break;
            }

            case 0x8500: {

                CarControlCommand platCmd = new CarControlCommand(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + platCmd.toString());
                conn.getListener().onPlatformCommand(platCmd.cmd);
                // The reply echoes the request sequence and the same command value the listener
                // was given.
                CarControlResponse platformAck = new CarControlResponse(msg.header.seq, platCmd.cmd);
                conn.sendMessage(platformAck);
                break;
            }
            // Region messages come in set/delete pairs from 0x8600 to 0x8607. The second
            // constructor argument is 1 for the first pair, 2 for the second and so on, so 0x8605
            // passes 3. The same value goes to RegionSetMsg or RegionIdList.
            case 0x8600: {
                RegionSetMsg regionSet = new RegionSetMsg(msg, 1);
                Logger.error(logTag, "Recv msg<=== \n   " + regionSet.toString());
                conn.getListener().onMessage(regionSet);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8601: {
                RegionIdList list = new RegionIdList(msg, 1);
                Logger.error(logTag, "Recv msg<=== \n   " + list.toString());
                conn.getListener().onMessage(list);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8602: {
                RegionSetMsg regionSet = new RegionSetMsg(msg, 2);
                Logger.error(logTag, "Recv msg<=== \n   " + regionSet.toString());
                conn.getListener().onMessage(regionSet);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8603: {
                RegionIdList list = new RegionIdList(msg, 2);
                Logger.error(logTag, "Recv msg<=== \n   " + list.toString());
                conn.getListener().onMessage(list);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8604:
            {
                RegionSetMsg regionSet = new RegionSetMsg(msg, 3);
                Logger.error(logTag, "Recv msg<=== \n   " + regionSet.toString());
                conn.getListener().onMessage(regionSet);
                conn.sendMessage(msg, 0);
                break;
            }

            case 0x8605:
            {
                RegionIdList list = new RegionIdList(msg, 3);
                Logger.error(logTag, "Recv msg<=== \n   " + list.toString());
                conn.getListener().onMessage(list);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8606:
            {
                RegionSetMsg regionSet = new RegionSetMsg(msg, 4);
                Logger.error(logTag, "Recv msg<=== \n   " + regionSet.toString());
                conn.getListener().onMessage(regionSet);
                conn.sendMessage(msg, 0);
                break;
            }

            case 0x8607:
            {
                RegionIdList list = new RegionIdList(msg, 4);
                Logger.error(logTag, "Recv msg<=== \n   " + list.toString());
                conn.getListener().onMessage(list);
                conn.sendMessage(msg, 0);
                break;
            }
            // Parsed and logged only. No answer is sent, and nothing is retransmitted here.
            case 0x8800:
            {
                MediaRetransmitRequest request;

                request = new MediaRetransmitRequest(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + request.toString());
                break;
            }
            case 0x8801:
            {
                CameraShotCommand shot = new CameraShotCommand(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + shot.toString());
                // A body that fails to parse is answered with code 0 and starts no capture.
                if (shot.parseFailed) {
                    conn.sendMessage(msg, 0);
                    break;
                }
                // A nonzero saveFlag never reaches the id allocation or the upload task. For
                // clientId 1006 it is answered with code 0 and captured through the listener, with
                // a callback that only logs the file name. Every other client gets code 3.
                if (shot.saveFlag != 0) {
                    if (VendorConfig.clientId == 1006) {
                        conn.sendMessage(msg, 0);
                        conn.getListener().capturePhoto(shot, new ClientConn.StringCallback() {
                            @Override
                            public final void onResult(String filename) {
                                Log.i(logTag, "onCaptureResult: filename=" + filename);
                            }
                        });
                    } else {
                        conn.sendMessage(msg, 3);
                    }
                    break;
                }

                // media ids are seconds; a request starts one past the last id handed out unless
                // the clock is ahead of it
                long timestamp = System.currentTimeMillis() / 1000;
                // Three one-photo requests at seconds T, T and T+1 get ids T, T+1 and T+2. The third
                // sees lastTimestamp already at T+1 and bumps again, so ids can run ahead of the clock.
                if (lastTimestamp >= timestamp) {
                    lastTimestamp++;
                } else {
                    lastTimestamp = timestamp;
                }
                // timestamp is now the first id of this request, and the others follow it one
                // apart. With cmd 0, lastTimestamp becomes T and then T - 1 after the adjustment
                // below, so a second request in the same second also gets T.
                timestamp = lastTimestamp;
                // n photos take ids T to T+n-1, so the next request starts after the last of them.
                if (shot.cmd != 0xFFFF) {
                    lastTimestamp += shot.cmd - 1;
                }
                // In 905 mode from 2014 on, the answer is a plain code 0. Otherwise a
                // CameraShotResponse lists cmd ids starting at timestamp, for example 1000, 1001
                // and 1002 for three photos, or just timestamp for a 0xFFFF video request. With
                // cmd 0 the list is empty.
                if (is905 && VendorConfig.version905 >= 2014) {
                    conn.sendMessage(msg, 0);
                } else {

                    CameraShotResponse response = new CameraShotResponse(msg, 0);

                    if (shot.cmd != 0xFFFF) {
                        for (int i = 0; i < shot.cmd; i++) {
                            response.idList.add(timestamp + i);
                        }
                    } else {
                        response.idList.add(timestamp);
                    }

                    conn.sendMessage(response);
                }
                // photoCount is shared with every running PictureUploadTask, and their loops
                // stop once they read 0. Any later 0x8801 that reaches this line overwrites it, so
                // one with cmd 0 halts photos still pending from an earlier request.
                photoCount = shot.cmd;
                // Each request gets its own thread, and earlier ones may still be running. Photo
                // uploads use the ids listed above, starting at timestamp.
                new Thread(new PictureUploadTask(this, shot, timestamp)).start();
                break;
            }
            case 0x8802:
            {

                // The paged branch needs version905 to be exactly 2014, whereas 0x8801 accepts
                // 2014 and later. Other versions and non-905 mode take the single-reply branch,
                // which has no parse check and sends no code-0 answer.
                if (is905 && VendorConfig.version905 == 2014) {
                    MediaSearchRequest info = new MediaSearchRequest(msg, true);
                    Logger.error(logTag, "Recv msg<=== \n   " + info.toString());
                    if (info.parseFailed) {
                        conn.sendMessage(msg, 0);
                        break;
                    }
                    conn.sendMessage(msg, 0);

                    // The listener query and the sends happen on a new thread, after the code-0
                    // answer above.
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            // pictureBatch is replaced on every 2014-mode 0x8802 and kept so a
                            // later 0x8803 can find entries by mediaId. It is assigned on this
                            // worker thread once filled.
                            MediaSearchReply list = new MediaSearchReply(info.header.seq, true);
                            List<MediaSearchReply.PictureFileEntry> array = conn.getListener().queryMedia(info.channelId, info.event, info.startTime, info.endTime);
                            list.pictureEntries.addAll(array);
                            pictureBatch = list;
                            List<MediaSearchReply> packets = new ArrayList<>();
                            // split the entries into packets of at most 32
                            if (list.pictureEntries.size() == 0) {
                                MediaSearchReply subMsg = new MediaSearchReply(list.reqSeq, true);
                                subMsg.fileCount = list.pictureEntries.size();
                                subMsg.reportedTotal = list.reportedTotal;
                                packets.add(subMsg);
                            } else {
                                // Worked example: 70 entries with reportedTotal starting at 0 give
                                // 3 packets, holding entries 0-31, 32-63 and 64-69. Each packet's
                                // fileCount is 70. Its reportedTotal is the offset of its first
                                // entry (0, 32 and 64) because it is copied before
                                // list.reportedTotal advances.
                                int subPkgCount = list.pictureEntries.size() / 32;
                                if (list.pictureEntries.size() % 32 > 0) subPkgCount++;
                                for (int j = 0; j < subPkgCount; ++j) {
                                    MediaSearchReply subMsg = new MediaSearchReply(list.reqSeq, true);
                                    subMsg.fileCount = list.pictureEntries.size();
                                    subMsg.reportedTotal = list.reportedTotal;
                                    int subLen = list.pictureEntries.size() - list.reportedTotal;
                                    if (subLen > 32) subLen = 32;
                                    subMsg.uploadEntries.addAll(list.pictureEntries.subList(list.reportedTotal, list.reportedTotal + subLen));
                                    // list is also pictureBatch, so after the loop
                                    // pictureBatch.reportedTotal equals the entry count.
                                    list.reportedTotal = list.reportedTotal + subLen;
                                    packets.add(subMsg);
                                }
                            }
                            for (MediaSearchReply packet : packets) {
                                conn.sendMessage(packet);
                            }

                        }
                    }).start();

                } else {
                    MediaSearchRequest info = new MediaSearchRequest(msg, false);
                    Logger.error(logTag, "Recv msg<=== \n   " + info.toString());
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            // All entries go into one reply, with fileCount set to their number.
                            MediaSearchReply batch = new MediaSearchReply(info.header.seq, false);
                            List<MediaSearchReply.PictureFileEntry> array = conn.getListener().queryMedia(info.channelId, info.event, info.startTime, info.endTime);
                            batch.pictureEntries.addAll(array);
                            batch.fileCount = batch.pictureEntries.size();
                            conn.sendMessage(batch);
                        }
                    }).start();
                }

                break;
            }

            case 0x8803:
            {
                MediaFileInfo mediaFileInfo = new MediaFileInfo(msg, is905);
                Logger.error(logTag, "Recv msg<=== \n   " + mediaFileInfo.toString());
                // In 905 mode the media id is looked up in the last 2014-mode search result. The
                // first entry with a matching pictureId is split into FileUploadMessage chunks,
                // which are sent in order. No code-0 answer is sent, and nothing is sent when
                // there is no stored batch, no match, or setContent fails.
                if (is905) {
                    if (pictureBatch != null) {
                        for (MediaSearchReply.PictureFileEntry pictureItem : pictureBatch.pictureEntries) {
                            if (pictureItem.pictureId != mediaFileInfo.mediaId)
                                continue;

                            FileUploadMessage mediaDataMsg = new FileUploadMessage(msg.header.seq);
                            if (mediaDataMsg.setContent(pictureItem.fileName, false)) {
                                mediaDataMsg.timestamp = pictureItem.pictureId;
                                mediaDataMsg.channel = pictureItem.channel;
                                mediaDataMsg.alarmType = pictureItem.fileType;
                                mediaDataMsg.licensePlate = conn.getPlatformId();
                                conn.getListener().addFile(mediaDataMsg.path);
                                ArrayList<JtMessage> subMessages = mediaDataMsg.splitIntoChunks();
                                Logger.error(logTag, "PictureUploadDataMsg sub send size" + subMessages.size());
                                for (int i = 0; i < subMessages.size(); i++) {
                                    conn.sendMessage(subMessages.get(i));
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Outside 905 mode the request is answered with code 0, and the matching files
                // come from a fresh listener query on a new thread.
                conn.sendMessage(msg, 0);

                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        List<MediaSearchReply.PictureFileEntry> array = conn.getListener().queryMedia(mediaFileInfo.channelId,
                                mediaFileInfo.startTime, mediaFileInfo.endTime, mediaFileInfo.mediaType
                        );
                        for (MediaSearchReply.PictureFileEntry pictureItem : array) {
                            MediaUploadData mediaDataMsg = new MediaUploadData();
                            // Each loaded file goes out as a single MediaUploadData carrying the
                            // entry's id, channel and type, with its attributes as the location
                            // report.
                            if (mediaDataMsg.loadFile(pictureItem.fileName, false)) {
                                mediaDataMsg.mediaId = pictureItem.pictureId;
                                mediaDataMsg.channel = pictureItem.channel;
                                mediaDataMsg.type = pictureItem.fileType;
                                mediaDataMsg.locationReport = pictureItem.attributes;
                                conn.sendMessage(mediaDataMsg);
                            }
                            // The one-second pause follows every entry, whether it loaded or not,
                            // so five matches keep the thread busy for about five seconds.
                            SystemClock.sleep(1000);
                        }
                    }
                }).start();

                break;
            }
            case 0x8804: {
                RecordParam recordCommand = new RecordParam(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + recordCommand.toString());
                // Only command 1 (start) with a positive duration starts recording. Everything else
                // is answered with code 3.
                if (recordCommand.start == 1 && recordCommand.duration > 0) {
                    conn.sendMessage(msg, 0);
                    // The media id is the current second read directly, not allocated through
                    // lastTimestamp as 0x8801 ids are.
                    long now = System.currentTimeMillis() / 1000;
                    MediaEventReport report = new MediaEventReport();
                    report.type = 1;
                    report.format = 3;
                    report.event = 0;
                    report.mediaId = now;
                    conn.sendMessage(report);
                    conn.getListener().startRecording(recordCommand.duration);
                    break;
                }
                conn.sendMessage(msg, 3);
                break;
            }
            case 0x8900: {
                TransparentData transparentData = new TransparentData(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + transparentData.toString());
                // Only clientId 1002 forwards the payload to the serial port, and no answer is
                // sent for any client.
                if (VendorConfig.clientId == 1002) {
                    HdtxSerialManager.getInstance().sendData(transparentData.data);
                }
                break;
            }
            // The body is not parsed. The listener is notified and code 0 is returned.
            case 0x8B0A:
            case 0x8B0B:
                conn.getListener().onDataTransfer();
                conn.sendMessage(msg, 0);
                break;
            case 0x8B52: {
                // Parsed for the log only, then answered with code 0; the listener is not called.
                VersionInfo versionInfo = new VersionInfo(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + versionInfo.toString());
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8BA0:
            case 0x8BA1:
            case 0x8BA2: {
                // The kind passed to ChargeResult is the offset from 0x8BA0 plus one: 1, 2 or 3
                // for 0x8BA0, 0x8BA1 and 0x8BA2. Only clientId 1001 hands it to the taximeter, and
                // no answer is sent.
                ChargeResult chargeResult = new ChargeResult(msg.header.msgId - 0x8BA0 + 1, msg);
                Logger.error(logTag, "Recv msg<=== \n   " + chargeResult.toString());
                if (VendorConfig.clientId == 1001) {
                    TaximeterManager.getInstance().handlePayEvent(chargeResult);
                }
                break;
            }
            case 0x8C01: {
                // Parsed and logged, then answered with code 0; the listener is not called.
                DisplaySecretInfo secretInfo = new DisplaySecretInfo(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + secretInfo.toString());
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8E10: {
                // Logged only, with no listener call and no answer.
                ExtendedNotice extendedNotice = new ExtendedNotice(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + extendedNotice.toString());
                break;
            }
            case 0x8E11: {
                DriverFaceSet faceSet = new DriverFaceSet(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + faceSet.toString());
                // Both branches notify the listener and answer with code 0; only the order
                // differs. Types 1 and 2 reach the listener before the answer, and any other type
                // is answered first.
                if (faceSet.type != 1 && faceSet.type != 2) {
                    conn.sendMessage(msg, 0);
                    conn.getListener().onMessage(faceSet);
                    break;
                }
                conn.getListener().onMessage(faceSet);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x8E22: {
                // The reply is the parsed message itself, sent after the listener has seen it.
                NameListReply reply = new NameListReply(msg);
                conn.getListener().onMessage(reply);
                conn.sendMessage(reply);
                break;
            }
            case 0x8F00: {
                NavigationRouteInfo navigationRouteInfo = new NavigationRouteInfo(msg);
                conn.getListener().onMessage(navigationRouteInfo);
                // Answered with 0x0F00 and result 0 rather than the sendMessage(msg, 0) form.
                TerminalGeneralResponse response = new TerminalGeneralResponse(msg, 0);
                conn.sendMessage(response);
                break;
            }
            case 0x9003: {
                // The body is not parsed. An empty AudioCodecConfig is filled by the listener and
                // sent back.
                AudioCodecConfig attributes = new AudioCodecConfig();
                conn.getListener().onMessage(attributes);
                conn.sendMessage(attributes);
                break;
            }
            case 0x9101:
            case 0x9501:
                // Vendor 2 treats the body as channel information and sends the listener's
                // UploadResult. Other vendors parse a server address, answer with code 0 first,
                // and then pass the address on with the server index.
                if (VendorConfig.vendor == 2) {
                    ChannelInfo channelInfo = new ChannelInfo(msg);
                    Logger.error(logTag, "Recv msg<=== \n   " + channelInfo.toString());
                    UploadResult result = conn.getListener().onRequest(channelInfo);
                    conn.sendMessage(result);

                } else {
                    ServerAddress serverAddress = new ServerAddress(msg);
                    Logger.error(logTag, "Recv msg<=== \n   " + serverAddress.toString());

                    conn.sendMessage(msg, 0);
                    conn.getListener().onMessage(serverAddress, conn.getServerIndex());
                }
                break;
            case 0x9102: {
                ChannelCloseNotice closeNotice = new ChannelCloseNotice(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + closeNotice.toString());
                conn.getListener().onMessage(closeNotice);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x9105: {
                // Parsed and logged, then answered with code 0; the listener is not called.
                PacketLossReport lossReport = new PacketLossReport(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + lossReport.toString());
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x9201: {
                PlaybackRequest request = new PlaybackRequest(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + request.toString());
                // An end time at or before the start is moved to 60000 ms after the start, so a
                // start of t ms gives an end of t + 60000 ms.
                if (request.endTime.getTime() <= request.startTime.getTime()) {
                    request.endTime = new Date(request.startTime.getTime() + 60 * 1000);
                    Log.w(logTag, "p2t_VideoReplay: endTime <= startTime, set endTime=startTime+3600s : " + request.endTime);
                }

                // The file list goes out first. The listener is asked to start playback only when
                // the list holds at least one file, and the code-0 answer is sent last.
                ResourceListReply fileList = conn.getListener().onRequest(request);
                conn.sendMessage(fileList);
                if (fileList.files.size() > 0) {
                    conn.getListener().onMessage(request, conn.getServerIndex());
                }
                conn.sendMessage(msg, 0);
            }
                break;
            case 0x9202:
            case 0x950A:
            {
                VideoControl videoControl = new VideoControl(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + videoControl.toString());
                conn.getListener().onMessage(videoControl);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x9205:
                // Vendor 2 answers on the dispatching thread with the listener's VideoListReply.
                // Other vendors parse and query on a new thread.
                if (VendorConfig.vendor == 2) {
                    VideoListQuery query = new VideoListQuery(msg);
                    Logger.error(logTag, "Recv msg<=== \n   " + query.toString());
                    VideoListReply resourceList = conn.getListener().onRequest(query);
                    conn.sendMessage(resourceList);
                    break;
                }
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        VideoResourceInfo videoFile = new VideoResourceInfo(msg);
                        Logger.error(logTag, "Recv msg<=== \n   " + videoFile.toString());
                        ResourceListReply fileList = conn.getListener().onRequest(videoFile);
                        // In 905 mode from version 2019, the reply is a code-0 answer followed by
                        // the paged list. Otherwise one ResourceListReply is sent with no code-0
                        // answer.
                        if (is905 && VendorConfig.version905 >= 2019) {
                            conn.sendMessage(msg, 0);
                            ArrayList<VideoListPage> list = new VideoListPage(fileList).paginate();
                            for (int i = 0; i < list.size(); i++) {
                                conn.sendMessage(list.get(i));
                            }
                        } else {
                            conn.sendMessage(fileList);
                        }
                    }
                }).start();
                break;
            case 0x9206: {
                // Vendor 2 calls the listener before the code-0 answer. Other vendors answer first
                // and then pass the connection along with the parsed FtpPlaybackInfo.
                if (VendorConfig.vendor == 2) {
                    ChannelPlaybackInfo request = new ChannelPlaybackInfo(msg);
                    Logger.error(logTag, "Recv msg<=== \n   " + request.toString());
                    conn.getListener().onMessage(request);
                    conn.sendMessage(msg, 0);
                } else {
                    FtpPlaybackInfo playbackCommand = new FtpPlaybackInfo(msg);
                    Logger.error(logTag, "Recv msg<=== \n   " + playbackCommand.toString());
                    conn.sendMessage(msg, 0);
                    conn.getListener().onMessage(playbackCommand, conn);
                }
                break;
            }
            case 0x9207:
            {
                UploadControlCommand controlRequest = new UploadControlCommand(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + controlRequest.toString());
                conn.getListener().onMessage(controlRequest, conn);
                conn.sendMessage(msg, 0);
                break;
            }
            case 0x9208: {
                AlarmAttachmentRequest address = new AlarmAttachmentRequest(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + address.toString());
                conn.getListener().onMessage(address);

                conn.sendMessage(msg, 0);
                break;
            }
            case 0x920F: {
                // Parsing, the listener query and the reply all run on a new thread. The only
                // answer is the listener's AckWithInfo; no code-0 answer is sent.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        DateRangeMessage dateRange = new DateRangeMessage(msg);
                        Logger.error(logTag, "Recv msg<=== \n   " + dateRange.toString());
                        AckWithInfo reply = conn.getListener()
                                .onRequest(dateRange);
                        conn.sendMessage(reply);
                    }
                }).start();
            }
            break;
            case 0x9505:
            {
                ResourceListReply fileList;
                // Runs on the dispatching thread. The listener's file list is copied into a
                // FileListMessage that carries the request sequence, and no code-0 answer is sent.
                VideoResourceInfo fileReq = new VideoResourceInfo(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + fileReq.toString());
                fileList = conn.getListener().onRequest(fileReq);
                FileListMessage fileListMessage = new FileListMessage(5381);
                fileListMessage.reqSeq = fileReq.header.seq;
                fileListMessage.addFiles(fileList.files);
                conn.sendMessage(fileListMessage);
                break;
            }
            case 0x9509: {
                PlaybackRequest request = new PlaybackRequest(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + request.toString());
                if (request.endTime.getTime() <= request.startTime.getTime()) {
                    request.endTime = new Date(request.startTime.getTime() + 60 * 1000);
                    Log.w(logTag, "p2t_VideoReplay: endTime <= startTime, set endTime=startTime+3600s : " + request.endTime);
                }

                // Unlike 0x9201, the code-0 answer goes out before the file list.
                conn.sendMessage(msg, 0);
                ResourceListReply fileList = conn.getListener().onRequest(request);
                FileListMessage fileListMessage = new FileListMessage(5381);
                fileListMessage.reqSeq = request.header.seq;
                fileListMessage.addFiles(fileList.files);
                conn.sendMessage(fileListMessage);
                // Playback is requested only when at least one file matched. For clientId 1006 the
                // window is first narrowed to the first file's start and end times.
                if (fileList.files.size() > 0) {
                    if (VendorConfig.clientId == 1006) {
                        //这里修改下载时间
                        request.startTime = new Date(fileList.files.get(0).startTime.getTime());
                        request.endTime = new Date(fileList.files.get(0).endTime.getTime());
                    }
                    conn.getListener().onMessage(request, conn.getServerIndex());
                }
            }
                break;
            case 0x9F04: {
                AlarmEvent alarm = new AlarmEvent(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + alarm.toString());
                // Answered with code 0, then a LocationReport that the listener fills from the
                // alarm is sent.
                conn.sendMessage(msg, 0);

                LocationReport report = new LocationReport();
                conn.getListener().fillReply(report, alarm);
                conn.sendMessage(report);

                break;
            }
            case 0xB040: {
                CarInfoResp carInfo = new CarInfoResp(msg);
                // The listener builds the reply, and whatever it returns is sent.
                conn.sendMessage(conn.getListener().onRequest(carInfo));
                break;
            }
            case 0xF101: {
                UrlMessage urlMessage = new UrlMessage(msg);
                conn.getListener().onMessage(urlMessage);
                conn.sendMessage(msg, 0);

                break;
            }
            case 0xF202: {
                LaunchActivity launchActivity = new LaunchActivity(msg);
                Logger.error(logTag, "Recv msg<=== \n   " + launchActivity.toString());
                conn.getListener().onMessage(launchActivity);
                conn.sendMessage(msg, 0);

                break;
            }

            // Unknown ids are always hex-dumped and then answered with code 3.
            default:
                Logger.error(logTag, "Recv unknown msg <=== \n:   " + msg.toString());
                BcdCodec.dumpHex(msg.body, 0, msg.body.length, null);

                conn.sendMessage(msg, 3);
                break;

        }
        // Reached by every case that breaks out, including the early breaks for clientId 1005 and
        // for result 6 in registration.
        return true;
    }
}
