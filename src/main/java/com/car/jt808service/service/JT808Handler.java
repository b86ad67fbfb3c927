/*
 * Runs the JT808 service's main-thread work, dispatching on the message's what code. Each case
 * reads and writes shared state on the JT808 instance and JT808's static fields, so the order in
 * which messages arrive matters. Several cases schedule themselves again to form polling loops:
 * IMEI lookup, location upload, VIN reading, car-type lookup, custom batches and recording scans.
 * Some of these loops go through this handler and some through service.mainHandler. Location
 * reports go out to up to six clients, and each client has its own bounded queue for reports that
 * failed to send.
 */
package com.car.jt808service.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.car.canbus.CanUtil;
import com.car.canbus.cartype.CarTypeConfig;
import com.car.jt808.message.LocationBatchMessage;
import com.car.jt808.message.LocationReport;
import com.car.jt808.message.TerminalParamList;
import com.car.jt808service.FtpTask;
import com.car.jt808service.VideoFileList;
import com.car.jt808service.ftp.FtpUtils;
import com.car.log.Logger;
import com.car.log.SystemProps;

final class JT808Handler extends Handler {
    /**
     * Holds the service whose clients, settings and timers every case reads or changes.
     */
    final JT808 service;

    JT808Handler(JT808 jt808) {
        this.service = jt808;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
        case 0: {
            // For client 20001 the device serial number is tried first, so a non-empty ro.serialno
            // is used in place of the modem IMEI.
            if (JT808.imei == null && VendorConfig.clientId == 20001) {
                String serialNo = SystemProps.get("ro.serialno", "");
                if (serialNo.length() > 0) {
                    JT808.imei = serialNo;
                    Log.d("jt808", "handleMessage: MsgId_GetImei: use sn, mIMEI=" + JT808.imei);
                }
            }

            if (JT808.imei == null) {
                // If the serial number was not used, the modem IMEI is used, and it also becomes
                // the raw phone-number value.
                String deviceId = ((TelephonyManager)this.service.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (deviceId != null && !deviceId.isEmpty()) {
                    Logger.warn("jt808", "IMEI:" + deviceId);
                    JT808.imei = deviceId;
                    VendorConfig.telnumRaw = deviceId;
                }

                // One specific IMEI value is swapped for another fixed value before it is used.
                if (JT808.imei != null && JT808.imei.equals("860000000000001")) {
                    JT808.imei = "860000000000003";
                }
            }

            if (JT808.imei != null) {
                // When VIN gating is on, connections start only once sys.vin holds exactly 17
                // characters; until then this case runs again every second.
                if (JT808.getVinEnabled && VendorConfig.extraFlag == 1) {
                    String vin = SystemProps.get("sys.vin", "");
                    if (vin.length() == 17) {
                        JT808.startConnections(this.service, JT808.imei);
                        this.removeMessages(0);
                        break;
                    }

                    this.sendEmptyMessageDelayed(0, 1000L);
                    Logger.error("jt808", "No vin found, try later");
                    // isGetVin is cleared here, so a new VIN read (message 9) is asked for only
                    // once per failed wait, not every second.
                    if (JT808.isGetVin) {
                        Logger.error("jt808", "mIsGetVIN=true vinSys=" + vin);
                        JT808.isGetVin = false;
                        this.service.mainHandler.sendEmptyMessageDelayed(9, 2000L);
                    }
                    break;
                }

                JT808.startConnections(this.service, JT808.imei);
                this.removeMessages(0);
                break;
            }

            // No IMEI source gave a value yet, so the lookup is retried every second until one
            // does.
            this.sendEmptyMessageDelayed(0, 1000L);
            Logger.error("jt808", "No imei found, try later");
            break;
        }
        case 1: {
            Log.i("jt808", "handleMessage: MsgId_UploadLocation");
            boolean upload;
            // For client 20001, uploads stop while ACC is off once accOffCount is above 1, unless
            // a collision, an ignore flag or a one-shot skip overrides. From 0, the count rises to
            // 1 and then 2 after two sent reports, and later reports are dropped.
            if (VendorConfig.clientId == 20001 && !JT808.accOn && !this.service.accOffCollision && !JT808.accOffIgnored && JT808.accOffCount > 1 && !this.service.skipNextUpload) {
                Log.i("jt808", "MsgId_UploadLocation: acme acc off not upload gps!");
                upload = false;
            } else {
                upload = true;
            }

            // The one-shot override is used up on every run, whether or not a report goes out.
            this.service.skipNextUpload = false;
            LocationReport report = new LocationReport();
            // A report is sent only if fillReport fills it; otherwise no client gets anything this
            // round, but the next upload is still scheduled.
            if (JT808.fillReport(this.service, report) && upload) {
                this.service.lastLocationTime = System.currentTimeMillis();
                if (this.service.client != null && -1 == this.service.client.sendMessage(report)) {
                    // A failed send (-1) is queued in a list capped at maxMissCount, with the
                    // oldest entry dropped. With a cap of 3, a fourth failure adds the report and
                    // removes index 0. With a cap of 0 or less, failed reports are discarded.
                    synchronized(this.service.missedLocations) {
                        if (VendorConfig.maxMissCount > 0) {
                            this.service.missedLocations.add(report);
                            if (this.service.missedLocations.size() > VendorConfig.maxMissCount) {
                                this.service.missedLocations.remove(0);
                            }

                            Logger.warn("jt808", "missed location size:" + this.service.missedLocations.size());
                        }
                    }
                }

                if (this.service.client2 != null) {
                    LocationReport report2;
                    // With extraCopy set, client2 gets its own report with is905 set. Otherwise it
                    // shares the same report object as clients 1, 3 and 4.
                    if (JT808.extraCopy) {
                        report2 = new LocationReport();
                        JT808.fillReport(this.service, report2);
                        report2.location.is905 = true;
                    } else {
                        report2 = report;
                    }

                    if (-1 == this.service.client2.sendMessage(report2)) {
                        synchronized(this.service.missedLocationsIp2) {
                            if (VendorConfig.maxMissCount > 0) {
                                this.service.missedLocationsIp2.add(report2);
                                if (this.service.missedLocationsIp2.size() > VendorConfig.maxMissCount) {
                                    this.service.missedLocationsIp2.remove(0);
                                }

                                Logger.warn("jt808", "IP2 missed location size:" + this.service.missedLocationsIp2.size());
                            }
                        }
                    }
                }

                if (this.service.client3 != null && -1 == this.service.client3.sendMessage(report)) {
                    synchronized(this.service.missedLocationsIp3) {
                        if (VendorConfig.maxMissCount > 0) {
                            this.service.missedLocationsIp3.add(report);
                            if (this.service.missedLocationsIp3.size() > VendorConfig.maxMissCount) {
                                this.service.missedLocationsIp3.remove(0);
                            }

                            Logger.warn("jt808", "IP3 missed location size:" + this.service.missedLocationsIp3.size());
                        }
                    }
                }

                if (this.service.client4 != null && -1 == this.service.client4.sendMessage(report)) {
                    synchronized(this.service.missedLocationsIp4) {
                        if (VendorConfig.maxMissCount > 0) {
                            this.service.missedLocationsIp4.add(report);
                            if (this.service.missedLocationsIp4.size() > VendorConfig.maxMissCount) {
                                this.service.missedLocationsIp4.remove(0);
                            }

                            Logger.warn("jt808", "IP4 missed location size:" + this.service.missedLocationsIp4.size());
                        }
                    }
                }

                // Clients 5 and 6 share one report with is905 set. It is built on every upload
                // even if neither client exists, and its fillReport result is not checked.
                LocationReport secondaryReport = new LocationReport();
                JT808.fillReport(this.service, secondaryReport);
                secondaryReport.location.is905 = true;
                if (this.service.client5 != null && -1 == this.service.client5.sendMessage(secondaryReport)) {
                    synchronized(this.service.missedLocationsIp5) {
                        if (VendorConfig.maxMissCount > 0) {
                            this.service.missedLocationsIp5.add(secondaryReport);
                            if (this.service.missedLocationsIp5.size() > VendorConfig.maxMissCount) {
                                this.service.missedLocationsIp5.remove(0);
                            }

                            Logger.warn("jt808", "IP5 missed location size:" + this.service.missedLocationsIp5.size());
                        }
                    }
                }

                if (this.service.client6 != null && -1 == this.service.client6.sendMessage(secondaryReport)) {
                    synchronized(this.service.missedLocationsIp6) {
                        if (VendorConfig.maxMissCount > 0) {
                            this.service.missedLocationsIp6.add(secondaryReport);
                            if (this.service.missedLocationsIp6.size() > VendorConfig.maxMissCount) {
                                this.service.missedLocationsIp6.remove(0);
                            }

                            Logger.warn("jt808", "IP6 missed location size:" + this.service.missedLocationsIp6.size());
                        }
                    }
                }

                // The ACC-off counter rises only after a report was actually sent, which feeds the
                // suppression check above.
                if (VendorConfig.clientId == 20001 && !JT808.accOn) {
                    JT808.accOffCount++;
                }
            }

            // In report mode 1 this case never schedules itself again, so each upload has to be
            // triggered from elsewhere.
            if (VendorConfig.reportMode == 1) {
                Log.d("jt808", "MsgId_UploadLocation: LocationReportPolicy=1， not send next up loc message");
                break;
            }

            // Any pending upload is removed first so that only one upload chain stays scheduled.
            this.removeMessages(1);
            long now = SystemClock.uptimeMillis();
            // The interval is chosen in this order: SOS, then ACC on, then sleep. Values are in
            // seconds and are multiplied by 1000. Each is scheduled only while uptime is before
            // endTime and the interval is positive; otherwise the chain stops.
            if (this.service.sosActive) {
                Logger.warn("jt808", "MsgId_UploadLocation mSosGPSReportInterval:" + this.service.sosInterval);
                if (this.service.sosInterval > 0 && now < this.service.endTime) {
                    this.sendEmptyMessageDelayed(1, this.service.sosInterval * 1000);
                }
                break;
            }

            if (JT808.accOn) {
                Logger.warn("jt808", "MsgId_UploadLocation interval:" + this.service.reportInterval + ",now:" + now + ",endTime=" + this.service.endTime);
                if (this.service.reportInterval > 0 && now < this.service.endTime) {
                    this.sendEmptyMessageDelayed(1, this.service.reportInterval * 1000);
                }
                break;
            }

            Logger.warn("jt808", "MsgId_UploadLocation sleep interval:" + this.service.sleepInterval + ",now:" + now + ",endTime=" + this.service.endTime);
            if (this.service.sleepInterval > 0 && now < this.service.endTime) {
                this.sendEmptyMessageDelayed(1, this.service.sleepInterval * 1000);
            }
            break;
        }
        case 2: {
            String text = (String)message.obj;
            boolean flag = message.arg1 != 0;
            this.service.sendText(text, flag);
            break;
        }
        case 5: {
            Log.i("jt808", "handleMessage: MsgId_GpsLost");
            JT808.gpsValid = false;
            if (JT808.lastLocation != null) {
                // The last fix is saved as floats under Lon and Lat, which loses some of the
                // double precision.
                SharedPreferences.Editor editor = this.service.context.getSharedPreferences("Location", 0).edit();
                editor.putFloat("Lon", (float)JT808.lastLocation.getLongitude());
                editor.putFloat("Lat", (float)JT808.lastLocation.getLatitude());
                editor.apply();
            }

            JT808.gpsLostFlag = false;
            break;
        }
        case 6:
            this.service.photoUploadState = -1;
            break;
        case 7:
            // When more than one hour (3600000 ms) has passed since the last connect, the client
            // reconnects and the modem is cycled off and on. The 500 ms sleep blocks this
            // handler's thread between the two broadcasts.
            if (System.currentTimeMillis() - this.service.lastConnectTime > 3600000L) {
                this.service.reconnect();
                this.removeMessages(7);
                this.service.context.sendBroadcast(new Intent("com.car.modem_off"));
                SystemClock.sleep(500L);
                this.service.context.sendBroadcast(new Intent("com.car.modem_on"));
                this.service.lastConnectTime = System.currentTimeMillis();
            }
            break;
        case 8: {
            // The VIN is parsed from buffered CAN frames, and only a 17-character result is
            // accepted. The VIN is then stored in sys.vin and in the carid preference, CAN
            // listening stops, and a car-type lookup (message 15) is queued.
            String vin = CanUtil.parseVin(this.service.canFrames);
            if (vin.length() == 17) {
                this.service.api.setProperty("sys.vin", vin);
                this.service.context.getSharedPreferences("jt808", 0).edit().putString("carid", vin).apply();
                Log.d("jt808", "handleMessage: MsgId_StoreVIN unregisterCallback by mIsGetVIN=true");
                this.service.canBus.removeListener(this.service);
                CanUtil.clearFilter(this.service.canBus);
                JT808.isGetVin = true;
                this.service.mainHandler.sendEmptyMessage(15);
            }
            break;
        }
        case 9:
            // Starts a VIN read: the attempt counters are reset, the CAN filter is set to a single
            // ID, the service is registered as listener, and the first request (message 12) is
            // sent.
            JT808.stopGetVin = false;
            JT808.setGetVinTimes(0);
            CanUtil.clearFilter(this.service.canBus);
            CanUtil.setFilter(this.service.canBus, 0x7E8);
            Log.d("jt808", "MsgId_GetVIN: registerCallback");
            this.service.canBus.addListener(this.service);
            this.sendEmptyMessage(12);
            break;
        case 10:
            Log.d("jt808", "handleMessage: MsgId_UnRegister unregisterCallback");
            if (this.service.canBus != null) this.service.canBus.removeListener(this.service);
            Log.d("jt808", "handleMessage: sys.car.acc=1");
            this.service.api.setProperty("sys.car.acc", "1");
            // If ACC goes on and no 17-character VIN is stored yet, another VIN read is scheduled
            // 2 s later.
            if (this.service.canBus != null && SystemProps.get("sys.vin", "").length() != 17) {
                JT808.isGetVin = false;
                this.service.mainHandler.sendEmptyMessageDelayed(9, 2000L);
            }
            break;
        case 11:
            this.service.mainHandler.removeMessages(11);
            Log.d("jt808", "handleMessage: MsgId_CheckCanState mIsGetVIN=" + JT808.isGetVin + " mGetVINTimes=" + JT808.getVinTimes + " mStopGetVIN=" + JT808.stopGetVin);
            // Runs every 2 s. pollVin is called only after the VIN read has finished, either
            // because it succeeded or because it gave up.
            if (JT808.isGetVin || JT808.stopGetVin) {
                this.service.pollVin();
            }

            this.service.mainHandler.sendEmptyMessageDelayed(11, 2000L);
            break;
        case 12:
            // Each run sends one VIN request and counts it. Starting from 0, requests 1 to 10
            // reschedule after 1 s. The 11th makes the count 11, which is above 10, so listening
            // stops and state 2 is reported with "10".
            if (!JT808.isGetVin && !JT808.stopGetVin) {
                this.service.sendGetVinCmd();
                JT808.getVinTimes++;
                if (JT808.getVinTimes > 10) {
                    JT808.stopGetVin = true;
                    Log.d("jt808", "handleMessage: MsgId_SendCMDGetVIN unregisterCallback by mStopGetVIN=true");
                    this.service.canBus.removeListener(this.service);
                    CanUtil.clearFilter(this.service.canBus);
                    JT808.reportState(this.service, 2, "10");
                    break;
                }

                this.service.mainHandler.sendEmptyMessageDelayed(12, 1000L);
            }
            break;
        case 13: {
            this.removeMessages(13);
            // Picks the camera channel from the mediaFlags bits. Bit 0 alone gives 1, bit 1 alone
            // gives 2, both give 4 and neither gives 0. For example, flags 3 give 4 and flags 2
            // give 2.
            int firstChannel = (this.service.mediaFlags & 1) != 0 ? 1 : 0;
            int secondChannel = (this.service.mediaFlags & 2) != 0 ? 2 : firstChannel;
            int channel = (this.service.mediaFlags & 3) == 3 ? 4 : secondChannel;
            this.service.api.takePicture(channel, new TimedPhotoUpload(this));
            // The next capture is scheduled arg1 seconds later, and arg1 is copied forward so the
            // period stays the same.
            Message next = new Message();
            next.arg1 = message.arg1;
            next.what = 13;
            this.service.mainHandler.sendMessageDelayed(next, message.arg1 * 1000);
            break;
        }
        case 14:
            // Enters sleep and records the time, then listens on CAN again. sys.car.acc is set to
            // 0 unless sys.acc.ban holds something other than "0".
            JT808.setSleeping(this.service, true);
            this.service.registerTime = System.currentTimeMillis();
            Log.d("jt808", "handleMessage: registerCallback");
            if (this.service.canBus != null) this.service.canBus.addListener(this.service);
            if (SystemProps.get("sys.acc.ban", "0").equals("0")) {
                Log.d("jt808", "handleMessage: sys.car.acc=0");
                this.service.api.setProperty("sys.car.acc", "0");
            } else {
                Log.d("jt808", "handleMessage: sys.ban.acc=1 don't sleep");
            }
            break;
        case 15: {
            this.service.mainHandler.removeMessages(15);
            String carType = SystemProps.get("persist.cartype", "");
            // A car-type string longer than one character is needed; until one appears the lookup
            // runs again every second.
            if (carType.length() > 1) {
                CarTypeConfig.carType = JT808.carTypeOf(carType);
                Log.d("jt808", "handleMessage: car type=" + CarTypeConfig.carType + " " + carType);
            } else {
                Log.d("jt808", "handleMessage: no car type find");
                this.service.mainHandler.sendEmptyMessageDelayed(15, 1000L);
            }
            break;
        }
        case 16: {
            LocationReport trace = new LocationReport();
            if (JT808.fillReport(this.service, trace)) {
                // This reuses a normal location report with its message ID changed to 0x0202, sent
                // only to the primary client. traceInterval is used directly as milliseconds.
                trace.header.msgId = 0x0202;
                if (this.service.client != null) {
                    this.service.client.sendMessage(trace);
                }

                this.removeMessages(16);
                long now = SystemClock.uptimeMillis();
                Logger.warn("jt808", "Msg upload trace interval:" + this.service.traceInterval + ",now:" + now + ",endtime=" + this.service.traceEndTime);
                // The trace chain continues only when fillReport succeeds and uptime is before
                // traceEndTime.
                if (this.service.traceInterval > 0 && now < this.service.traceEndTime) {
                    this.sendEmptyMessageDelayed(16, this.service.traceInterval);
                }
            }
            break;
        }
        case 17:
            Logger.error("jt808", "Reset over driving time");
            // The driving start is stored in epoch seconds, and the overtime flag is cleared.
            this.service.drivingStartTime = System.currentTimeMillis() / 1000L;
            this.service.overDrivingTime = false;
            break;
        case 18:
            Log.d("jt808", "handleMessage: MsgId_GetOnCarTakePic mGetOnCarTakePicTimes=" + this.service.getOnCarPicTimes);
            // One rear-camera (channel 2) photo is taken per message while the remaining count is
            // positive.
            if (this.service.getOnCarPicTimes > 0) {
                this.service.getOnCarPicTimes--;
                this.service.api.takePicture(2, new GetOnCarPhotoSaver(this));
            }
            break;
        case 19: {
            String text = (String)message.obj;
            boolean flag = message.arg1 != 0;
            // Sends the text with two answer labels, passing arg1 as the same flag used by case 2.
            this.service.sendText(text, flag, "是", "否");
            break;
        }
        case 20: {
            Log.d("jt808", "handleMessage: MSG_UP_ACCOFF_COLLISION");
            // After a collision with ACC off, accOffCollision lifts the upload block in case 1.
            // The next upload is moved to 5 s from now, and one report goes to the primary client
            // right away.
            this.service.mainHandler.removeMessages(1);
            this.service.mainHandler.sendEmptyMessageDelayed(1, 5000L);
            this.service.accOffCollision = true;
            LocationReport report = new LocationReport();
            JT808.fillReport(this.service, report);
            if (this.service.client != null) this.service.client.sendMessage(report);
            break;
        }
        case 21: {
            // With ACC off and a stored ACC-off time, this checks every second. Once the elapsed
            // seconds reach powerOffMin*60 (1440 min by default, which is 86400 s), both voltage
            // thresholds are set to 160 and the check stops.
            long accOffTime = SystemProps.get("persist.accoff.unixtime", 0);
            if (!JT808.accOn && accOffTime != 0L) {
                long waited = System.currentTimeMillis() / 1000L - accOffTime;
                Log.d("jt808", "handleMessage: MSG_CHECK_ACC_OFF_TIME: wait=" + waited + "s");
                int powerOffMin = SystemProps.get("persist.808.poweroffmin", 1440);
                if (waited >= powerOffMin * 60) {
                    Log.d("jt808", "handleMessage: MSG_CHECK_ACC_OFF_TIME: wait:" + waited + "s >= " + powerOffMin + "min*60, set mcu 16v");
                    JT808.setPowerOffVoltage(this.service, 160);
                    JT808.setLowVoltageLevel(this.service, 160);
                } else {
                    this.service.mainHandler.removeMessages(21);
                    this.service.mainHandler.sendEmptyMessageDelayed(21, 1000L);
                }
            }
            break;
        }
        case 22:
            this.service.mainHandler.removeMessages(22);
            // While FTP is busy the retry is deferred by 1 s. Otherwise every task marked for
            // retry resumes on the client with the task's connection index.
            if (!this.service.ftpBusy) {
                for (Integer seq : FtpUtils.taskMap.keySet()) {
                    FtpTask task = FtpUtils.taskMap.get(seq);
                    Log.d("jt808", "handleMessage: MSG_RETRY_FTP_UPLOAD " + task);
                    if (task.needRetry) {
                        JT808.continueFtpUpload(this.service, task, this.service.clientsByIndex.get(task.connIndex));
                    }
                }
            } else {
                this.service.mainHandler.sendEmptyMessageDelayed(22, 1000L);
            }
            break;
        case 23:
            this.service.mainHandler.removeMessages(23);
            // Recordings are rescanned when ACC is on or the file list is not loaded yet. The
            // check repeats every 10 minutes (600000 ms).
            if (JT808.accOn || VideoFileList.allFileNames == null || VideoFileList.modifiedTimes == null) {
                JT808.scanRecordings(this.service);
            }

            this.service.mainHandler.sendEmptyMessageDelayed(23, 600000L);
            break;
        case 24:
            // With custom batching off, this returns without rescheduling, so the loop ends until
            // message 24 is sent again.
            if (this.service.customLocEnabled == 0) {
                break;
            }

            // The loop runs every 900 ms but acts at most once per wall-clock second, because it
            // compares the current epoch second with lastCustomTick.
            if (this.service.lastCustomTick != System.currentTimeMillis() / 1000L) {
                this.service.lastCustomTick = System.currentTimeMillis() / 1000L;
                // A sample is taken when batchIndex is a multiple of batchInterval. With interval
                // 5 and size 30, samples are taken at indices 0, 5, 10, 15, 20 and 25. At index 29
                // the six samples are sent as message 0x07F9, and the index and list reset.
                if ((this.service.batchIndex == 0 || this.service.batchIndex >= this.service.batchInterval) && this.service.batchIndex % this.service.batchInterval == 0) {
                    this.service.batchLocation = new LocationReport();
                    JT808.fillReport(this.service, this.service.batchLocation);
                    this.service.customLocList.add(this.service.batchLocation);
                    Log.d("jt808", "handleMessage: MSG_CUSTOM_LOC_BATCH_UPLOAD mCustomLocBatchList.size=" + this.service.customLocList.size());
                }

                if (this.service.batchIndex >= this.service.batchSize - 1) {
                    LocationBatchMessage batchReport = new LocationBatchMessage(this.service.customLocList, 0, false, 0x07F9);
                    if (this.service.client != null) this.service.client.sendMessage(batchReport);
                    JT808.setBatchIndex(this.service, 0);
                    this.service.customLocList.clear();
                } else {
                    ++this.service.batchIndex;
                }
            }

            this.service.mainHandler.sendEmptyMessageDelayed(24, 900L);
            break;
        case 25:
            JT808.sendSensorValues(this.service);
            break;
        case 1000: {
            TerminalParamList params = new TerminalParamList();
            // The parameters are applied, then the primary client is stopped and the stored
            // registration is sent again through it.
            JT808.applyParams(this.service, params);
            this.service.client.stop();
            this.service.client.sendMessage(this.service.registration);
            break;
        }
        default:
            break;
        }

    }
}
