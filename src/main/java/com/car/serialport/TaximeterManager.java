/*
 * Connects a taximeter on a serial port with the JT808 platform links and an HTTP firmware update
 * service. The serial listener built in the constructor checks each incoming 0x55 0xAA frame and
 * dispatches it by function id. It replies through sendAck or sendFrame, caches identity fields,
 * and turns operation, identity and return records into JT808 messages for the primary or
 * secondary client. A handler on its own looper thread polls until the terminal phone number and
 * platform link are ready, then runs the update check and the download. FirmwareSender then
 * streams 512-byte blocks, waiting for the meter's 0x1FFC acknowledgments. start must be called
 * first, since it sets the context and opens the port that sendFrame writes to.
 */
package com.car.serialport;

import app.util.BcdCodec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import pririmex.cn.API;
import pririmex.cn.live.LiveUrlManager;

import com.car.client.ClientConn;
import com.car.jt808.message.ChargeResult;
import com.car.jt808.message.OperationEvaluate;
import com.car.jt808.message.TerminalParamList;
import com.car.jt808.message.VehicleIdentityReport;
import com.car.jt808.message.VehicleReturnInfo;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;
import com.car.log.SystemProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton whose mutable fields are shared by the serial listener, the handler
 * thread, OkHttp callbacks and the firmware thread.
 */
public class TaximeterManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile TaximeterManager instance = null;

    /**
     * Builds only the serial listener; the handler and its looper thread already exist here
     * because field initializers run before this body.
     */
    private TaximeterManager(){
        dataListener = new SerialConnection.DataListener() {
            @Override
            public void onDataReceived(byte[] data, int length) {
                // Copies just the received length, since the connection's buffer may be longer
                // than the frame.
                byte[] buffer = new byte[length];
                System.arraycopy(data, 0, buffer, 0, length);
                Logger.error(TAG, "usart1 onDataReceive: " + toHexString(buffer)+"--size="+length);
                // Eight bytes is the minimum that holds the header, the length field, the two
                // fixed bytes and the function id at offsets 6 and 7.
                if(buffer == null || buffer.length < 8){
                    return;
                }
                // The big-endian length at offsets 2-3 counts the bytes from offset 4 onward,
                // without checksum and trailer, matching what sendFrame writes.
                int data_length = LiveUrlManager.toUnsignedShort(buffer[2], buffer[3]);
                // Frames must start with 0x55 0xAA and hold at least five bytes beyond the
                // declared length; anything else is dropped without a reply.
                if (buffer[0] == (byte) 0x55 && buffer[1] == (byte) 0xAA && buffer.length - data_length >= 5) {
                    // Function id selects the case below; every reply echoes it from offsets 6-7.
                    int func_id = LiveUrlManager.toUnsignedShort(buffer[6], buffer[7]);
                    switch (func_id) {
                        // Start of an operation: acknowledge, mark the meter registered, record
                        // the start location and derive an operation id from the six BCD time
                        // bytes at offsets 8-13.
                        case 0xE7: {
                            // Reply payload is length 8, fixed bytes 0x02 0x75, the echoed id,
                            // result 0x90 and three zero bytes; a frame under 14 bytes is answered
                            // with 0xFF and otherwise ignored.
                            byte[] tmp = new byte[]{0, 8, 0x02, 0x75, buffer[6], buffer[7], (byte) 0x90, 0, 0, 0};
                            if (buffer.length < 14) {
                                tmp[6] = (byte) 0xFF;
                                sendFrame(tmp);
                                return;
                            }
                            sendFrame(tmp);
                            mRegistered = true;
                            // The location is filled only when the platform has a primary client;
                            // otherwise startLocation keeps its earlier contents.
                            ClientConn conn = JT808.getInstance() != null ? JT808.getInstance().getPrimaryClient() : null;
                            if (conn != null) {
                                conn.getLocationProvider().fill(taximeterStatus.startLocation);
                            }
                            // six BCD fields packed into one bit field value
                            byte[] time = new byte[6];
                            byte[] bcdTime = new byte[6];
                            System.arraycopy(buffer, 8, bcdTime, 0, 6);
                            // Each two-character pair of the dump is parsed as decimal, so a BCD
                            // byte such as 0x17 becomes the number 17.
                            String timeStr = LiveUrlManager.toHexDump(bcdTime).trim();
                            for (int i = 0; i < 6; i++) {
                                time[i] = (byte) Integer.parseInt(timeStr.substring(i * 2, i * 2 + 2));
                            }
                            // Layout: first field minus 10 in bits 26-31, second in 22-25, third
                            // in 17-21, fourth in 12-16, fifth in 6-11, sixth in 0-5. Example:
                            // fields 12,1,1,1,1,1 give 0x08000000|0x400000|0x20000|0x1000|0x40|0x1
                            // = 0x08421041.
                            taximeterStatus.operationId = (long) (((time[0] & 0xFF) - 10) << 26 & 0xFC000000)
                                    | (time[1] << 22 & 0x3C00000)
                                    | (time[2] << 17 & 0x3E0000)
                                    | (time[3] << 12 & 0x1F000)
                                    | (time[4] << 6 & 0xFC0)
                                    | (time[5] & 0x3F);
                            // getLockTime exposes this same id until the next 0xE7 frame.
                            mLockTime = taximeterStatus.operationId;
                            break;
                        }
                        // End of an operation; ids 0xE8, 0xF2 and 0x1FE8 share the parse, but only
                        // 0xE8 clears the registered flag.
                        case 0xE8:
                        case 0xF2:
                        case 0x1FE8: {
                            // At least 76 bytes are required before anything is read; shorter
                            // frames get a 0xFF acknowledgment.
                            if (buffer.length < 76) {
                                sendAck(buffer, 0xFF);
                                return;
                            }
                            sendAck(buffer, 0x90);
                            if(LiveUrlManager.toUnsignedShort(buffer[6], buffer[7]) == 0xE8){
                                mRegistered = false;
                            }
                            // Fare takes the unsigned byte at offset 8, and three mileage bytes
                            // come from offsets 51-53, which the 76-byte check already guarantees.
                            taximeterStatus.fare = buffer[8] & 0xFF;
                            if (buffer.length >= 54) {
                                System.arraycopy(buffer, 51, taximeterStatus.mileage, 0, 3);
                            }
                            // extraData keeps the payload after the fixed bytes and id: declared
                            // length minus 4, starting at offset 8. Example: a declared length of
                            // 76 keeps 72 bytes from offsets 8-79, and 0x1FF8 later reads a record
                            // index at offset 64 of it.
                            int extra_len = data_length - 4;
                            if (buffer.length >= extra_len + 8) {
                                taximeterStatus.extraData = new byte[extra_len];
                                System.arraycopy(buffer, 8, taximeterStatus.extraData, 0, extra_len);
                            }
                            // The status object goes to the primary client with its end location,
                            // then is wrapped as message 0x0BA0 for the secondary client; either
                            // send is skipped when that client is absent.
                            ClientConn conn = JT808.getInstance() != null ? JT808.getInstance().getPrimaryClient() : null;
                            if (conn != null) {
                                conn.getLocationProvider().fill(taximeterStatus.endLocation);
                                conn.sendMessage(taximeterStatus);
                            }
                            OperationEvaluate operationEvaluate = new OperationEvaluate(taximeterStatus);
                            operationEvaluate.header.msgId = 0x0BA0;
                            conn = JT808.getInstance() != null ? JT808.getInstance().getSecondaryClient() : null;
                            if (conn != null) {
                                conn.sendMessage(operationEvaluate);
                            }
                            break;
                        }
                        // Status query: replies with the current BCD time, network availability
                        // and the JT808 service and client states, then takes bit 0 of offset 8 as
                        // the registered flag.
                        case 0xE9:
                        case 0x1FE9: {
                            if (buffer.length < 9) {
                                break;
                            }
                            // Reply layout: length 14, fixed 0x02 0x75, echoed id, six BCD time
                            // bytes at 6-11, then one byte each for network, service, primary and
                            // secondary client state at 12-15.
                            byte[] result = new byte[16];
                            SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
                            // The formatter yields twelve decimal digits, which hexToBytes packs
                            // two per byte, so a digit pair "09" becomes 0x09.
                            byte[] dateTime = LiveUrlManager.hexToBytes(formatter.format(new Date(System.currentTimeMillis())));
                            result[0] = 0;
                            result[1] = 14;
                            result[2] = 0x02;
                            result[3] = 0x75;
                            result[4] = buffer[6];
                            result[5] = buffer[7];
                            System.arraycopy(dateTime, 0, result, 6, 6);
                            boolean available = false;
                            if (context != null) {
                                NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                                if (networkInfo != null) {
                                    available = networkInfo.isAvailable();
                                }
                            }
                            // Without a context, or with no active network, this byte is 0.
                            result[12] = (byte) (available ? 0x01 : 0x00);
                            // Each state is truncated to one byte; a missing service or client
                            // reports 0.
                            int cn = 0;
                            if (JT808.getInstance() != null) {
                                cn = JT808.getInstance().getState();
                            }
                            result[13] = (byte) cn;
                            cn = 0;
                            if (JT808.getInstance() != null && JT808.getInstance().getPrimaryClient() != null) {
                                cn = JT808.getInstance().getPrimaryClient().getState();
                            }
                            result[14] = (byte) cn;
                            cn = 0;
                            if (JT808.getInstance() != null && JT808.getInstance().getSecondaryClient() != null) {
                                cn = JT808.getInstance().getSecondaryClient().getState();
                            }
                            result[15] = (byte) cn;
                            sendFrame(result);
                            mRegistered = (buffer[8] & 0x01) == 0x01;
                            // The whole status byte is kept for getStatusCode after its bit 0 set
                            // the registered flag.
                            mStatusCode = buffer[8] & 0xFF;
                            break;
                        }
                        // Identity report: status 0x90 or 0x91 at offset 8 means valid data. The
                        // plate (7 bytes at 9), company number (4 BCD bytes at 16), driver
                        // certificate (19 bytes at 20) and time at 39 are cached and sent to the
                        // primary client. Any other status, or a frame under 49 bytes, gets 0xFF.
                        case 0xE1: {
                            int res = 0xFF;
                            if (buffer.length < 49) {
                                sendAck(buffer, res);
                                return;
                            }
                            if (buffer[8] == ((byte) 0x90) || buffer[8] == ((byte) 0x91)) {
                                res = 0x90;
                                byte[] tmp1 = new byte[4];
                                mLicensePlateNum = LiveUrlManager.readString(buffer, 9, 7);
                                System.arraycopy(buffer, 16, tmp1, 0, 4);
                                mCompanyNum = LiveUrlManager.toHexDump(tmp1).trim();
                                mDriverCertification = LiveUrlManager.readString(buffer, 20, 19);
                                Logger.error(TAG, "handlerE1: mLicensePlateNum=" + mLicensePlateNum + "--mCompanyNum=" + mCompanyNum + "--mDriverCertification=" + mDriverCertification);
                                VehicleIdentityReport vehicleIdentityReport = new VehicleIdentityReport();
                                vehicleIdentityReport.certificate = mBusinessCertificate;
                                vehicleIdentityReport.setDriverCertification(buffer, 20, 19);
                                vehicleIdentityReport.setLicensePlateNum(buffer, 9, 7);
                                vehicleIdentityReport.setUpTime(buffer, 39);
                                ClientConn conn = JT808.getInstance() != null ? JT808.getInstance().getPrimaryClient() : null;
                                if (conn != null) {
                                    conn.getLocationProvider().fill(vehicleIdentityReport.location);
                                    conn.sendMessage(vehicleIdentityReport);
                                }
                            }
                            sendAck(buffer, res);
                            break;
                        }
                        // Return record with the same identity fields as 0xE1 plus times and
                        // amounts; frames under 79 bytes, or with a status other than 0x90/0x91,
                        // are answered with 0xFF.
                        case 0xE4:
                        case 0xF1: {
                            int res = 0xFF;
                            if (buffer.length < 79) {
                                sendAck(buffer, res);
                                return;
                            }
                            if (buffer[8] == ((byte) 0x90) || buffer[8] == ((byte) 0x91)) {
                                res = 0x90;
                                byte[] tmp1 = new byte[4];
                                mLicensePlateNum = LiveUrlManager.readString(buffer, 9, 7);
                                System.arraycopy(buffer, 16, tmp1, 0, 4);
                                mCompanyNum = LiveUrlManager.toHexDump(tmp1).trim();
                                mDriverCertification = LiveUrlManager.readString(buffer, 20, 19);
                                System.arraycopy(buffer, 51, tmp1, 0, 4);
                                // The two 4-byte BCD counters at offsets 51 and 55 are read as
                                // decimal numbers.
                                int mile1 = Integer.parseInt(LiveUrlManager.toHexDump(tmp1).trim());
                                System.arraycopy(buffer, 55, tmp1, 0, 4);
                                int mile2 = Integer.parseInt(LiveUrlManager.toHexDump(tmp1).trim());
                                Logger.error(TAG, "handlerE4: mLicensePlateNum=" + mLicensePlateNum + "--mCompanyNum=" + mCompanyNum + "--mDriverCertification=" + mDriverCertification
                                        + "--mile1==" + mile1 +  "--mile2=" + mile2);
                                VehicleReturnInfo vehicleReturnInfo = new VehicleReturnInfo();
                                vehicleReturnInfo.certificate = mBusinessCertificate;
                                vehicleReturnInfo.setLicensePlateNum(buffer, 9, 7);
                                vehicleReturnInfo.setDriverCertification(buffer, 20, 19);
                                // Fixed offsets: up time at 39, down time at 45, the second
                                // counter as its own mileage, and further 4-byte fields at 59, 63,
                                // 71 and 75.
                                vehicleReturnInfo.setUpTime(buffer, 39);
                                vehicleReturnInfo.setDownTime(buffer, 45);
                                vehicleReturnInfo.setOMileage(buffer, 55, 4);
                                // The reported mileage is the sum re-encoded as eight BCD digits:
                                // 1234 plus 100 gives "00001334", packed to 00 00 13 34.
                                byte[] tmp2 = LiveUrlManager.hexToBytes(String.format("%08d", mile2 + mile1));
                                vehicleReturnInfo.setMileage(tmp2, 0, 4);
                                vehicleReturnInfo.setReservedC(buffer, 59, 4);
                                vehicleReturnInfo.setReservedF(buffer, 63, 4);
                                vehicleReturnInfo.setMoney(buffer, 71, 4);
                                vehicleReturnInfo.setReservedJ(buffer, 75, 4);
                                ClientConn conn = JT808.getInstance() != null ? JT808.getInstance().getPrimaryClient() : null;
                                if (conn != null) {
                                    conn.getLocationProvider().fill(vehicleReturnInfo.location);
                                    Logger.error(TAG, "handlerE4: msg"+ vehicleReturnInfo.toString());
                                    conn.sendMessage(vehicleReturnInfo);
                                }
                            }
                            sendAck(buffer, res);
                            break;
                        }
                        // Acknowledges with 0x90, or 0xFF when the frame is under 15 bytes, and
                        // keeps no state.
                        case 0x1FE7: {
                            byte[] tmp = new byte[]{0, 8, 0x02, 0x75, buffer[6], buffer[7], (byte) 0x90, 0, 0, 0};
                            if (buffer.length < 15) {
                                tmp[6] = (byte) 0xFF;
                            }
                            sendFrame(tmp);
                            break;
                        }
                        // Evaluation confirmation: with status 0 at offset 8, the index at offsets
                        // 9-12 must equal the one at offset 64 of the last end-of-operation
                        // payload. Then message 0x0BA2 goes to the secondary client and 0x90 is
                        // returned; every other case gets 0xFF, and frames under 13 bytes get no
                        // reply.
                        case 0x1FF8: {
                            if (buffer.length < 13) {
                                break;
                            }
                            int res = 0xFF;
                            if ((buffer[8] & 0xFF) == 0) {
                                long index = LiveUrlManager.readUnsignedInt(buffer, 9);
                                if (taximeterStatus.extraData != null && taximeterStatus.extraData.length > 68) {
                                    long index_tmp = LiveUrlManager.readUnsignedInt(taximeterStatus.extraData, 64);
                                    Logger.error(TAG, "handler1FF8: index=" + index + "--index_tmp=" + index_tmp);
                                    if (index == index_tmp) {
                                        res = 0x90;
                                        OperationEvaluate operationEvaluate = new OperationEvaluate(taximeterStatus);
                                        operationEvaluate.header.msgId = 0x0BA2;
                                        ClientConn conn = JT808.getInstance() != null ? JT808.getInstance().getSecondaryClient() : null;
                                        if (conn != null) {
                                            conn.sendMessage(operationEvaluate);
                                        }
                                    }
                                }
                            }
                            sendAck(buffer, res);
                            break;
                        }
                        case 0x1FFB: { //计价器参数
                            // Parameters are used only with status 0x90 and at least 71 bytes, and
                            // this case never sends an acknowledgment.
                            if (buffer.length < 71 || buffer[8] != (byte) 0x90) {
                                break;
                            } else {
                                byte[] tmp1 = new byte[4];
                                byte[] tmp2 = new byte[2];
                                // Fields: mode byte at 9, plate at 10-16, 4-byte BCD values at 17,
                                // 21 and 37 (meter number, company, version), city code at 41-42,
                                // driver certificate at 43-61 and device status at 70.
                                mHanziMode = buffer[9] & 0xFF;
                                mLicensePlateNum = LiveUrlManager.readString(buffer, 10, 7);
                                System.arraycopy(buffer, 17, tmp1, 0, 4);
                                mTaximeterNum = LiveUrlManager.toHexDump(tmp1).trim();
                                System.arraycopy(buffer, 21, tmp1, 0, 4);
                                mCompanyNum = LiveUrlManager.toHexDump(tmp1).trim();
                                System.arraycopy(buffer, 37, tmp1, 0, 4);
                                mDeviceVersion = LiveUrlManager.toHexDump(tmp1).trim();
                                System.arraycopy(buffer, 41, tmp2, 0, 2);
                                mCityNum = LiveUrlManager.toHexDump(tmp2).trim();
                                mDriverCertification = LiveUrlManager.readString(buffer, 43, 19);
                                // Status codes above 4 mark the meter as abnormal on the JT808
                                // service.
                                mDeviceStatus = buffer[70] & 0xFF;
                                if(JT808.getInstance() != null) {
                                    JT808.getInstance().taximeterAbnormal = mDeviceStatus > 4;
                                }

                                Logger.error(TAG, "1FFB mLicensePlateNum=" + mLicensePlateNum + "--TaximeterNum=" + mTaximeterNum + "--CompanyNum==" + mCompanyNum
                                        + "--DriverCertification=" + mDriverCertification + "--hanzi=" + mHanziMode + "--mCityNum=" + mCityNum
                                        + "--mDeviceStatus=" + mDeviceStatus+"--version="+mDeviceVersion);
                                // When the link is ready, the blocking update check runs right
                                // here on the listener's thread; otherwise MESSAGE_UPDATE retries
                                // every second on the handler thread.
                                if(isJt808Ready() && isuNum.length()>0) {
                                    checkUpdate();
                                }else {
                                    handler.sendEmptyMessageDelayed(MESSAGE_UPDATE, 1000);
                                }
                            }
                            break;
                        }
                        case 0x1FFC: {//固件更新
                            if(buffer.length < 13){
                                break;
                            }
                            // Result byte at offset 12: 0x90 confirms the current block, 0x91 ends
                            // the update with success, anything else ends it with failure.
                            if((buffer[12]&0xFF) == 0x90){
                                if(firmwareSender != null) {
                                    // Setting the flag and notifying under the sender's monitor
                                    // wakes its timed wait, because FirmwareSender waits on
                                    // currentThread(), which is this same object.
                                    synchronized (firmwareSender) {
                                        firmwareSender.acknowledge(true);
                                        firmwareSender.notify();
                                    }
                                }
                            }else if((buffer[12]&0xFF) == 0x91){
                                Logger.error(TAG, "taximeter update finish at "+new Date().toString());
                                // The version from the update response is adopted only when it has
                                // eight characters, the form %04d%04d produces.
                                if(pendingVersion != null && pendingVersion.length() == 8) {
                                    mDeviceVersion = pendingVersion;
                                }
                                reportUpdateResult(1);
                                // Interrupting the sender ends its wait with InterruptedException,
                                // which leaves run.
                                if(firmwareSender != null && firmwareSender.isAlive()){
                                    synchronized (firmwareSender) {
                                        firmwareSender.interrupt();
                                    }
                                }
                            }else {
                                Logger.error(TAG, "taximeter update failed at"+new Date().toString());
                                reportUpdateResult(0);
                                if(firmwareSender != null && firmwareSender.isAlive()){
                                    synchronized (firmwareSender) {
                                        firmwareSender.interrupt();
                                    }
                                }
                            }
                            break;
                        }
                    }
                }else {
                    return;
                }
            }
        };
    }

    /**
     * Double-checked lazy creation; the first call also starts the handler's looper thread through
     * field initialization.
     */
    public static TaximeterManager getInstance(){
        if (instance == null) {
            synchronized (TaximeterManager.class) {
                if (instance == null) {
                    instance = new TaximeterManager();
                }
            }
        }
        return instance;
    }

    /**
     * Streams a firmware file to the meter as 0x1FFC frames, one block per acknowledgment.
     * blockCnt is the file length divided by 512, rounded down, and positions start at 0. A
     * 1300-byte file gives blockCnt 2 and blocks 0, 1 and 2 of 512, 512 and 276 bytes.
     */
    final class FirmwareSender extends Thread {

        private int blockCnt;
        private int position = 0;
        /**
         * Set by the serial listener, cleared here once the block is counted as accepted.
         */
        private boolean acknowledged = false;
        private int BLOCK_SIZE = 512;
        private byte[] buffer = new byte[BLOCK_SIZE];
        private String fileName;

        public FirmwareSender(String filePath){
            super();
            fileName = filePath;
        }

        @Override
        public void run() {
            File file = new File(fileName);
            // blockCnt is fixed before reading and goes into every frame as the total.
            blockCnt = (int) (file.length()/BLOCK_SIZE);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                byte[] block;
                // Each read fills at most one block; end of file ends the loop without a report,
                // because success is reported when the meter sends 0x91.
                while (true) {
                    int cnt = fis.read(buffer);
                    if(cnt == -1){
                        break;
                    }
                    int i;
                    // Up to three sends of the same block; a counter left at 3 means no
                    // acknowledgment arrived.
                    for(i = 0; i < 3; i++) {
                        // A short read is copied out so the frame carries only the bytes read.
                        if (cnt < BLOCK_SIZE) {
                            block = new byte[cnt];
                            System.arraycopy(buffer, 0, block, 0, cnt);
                            if(position <= blockCnt && block != null && block.length <= BLOCK_SIZE){
                                // Frame: length = block size + 10 at 0-1, 0x02 0x75, id 0x1FFC,
                                // block count at 6-7, position at 8-9, block size at 10-11, data
                                // from 12. sendFrame copies length + 2 bytes, so a full 512-byte
                                // block uses 524 of the 1024.
                                byte[] tmp = new byte[BLOCK_SIZE+512];
                                int data_len = block.length + 10;
                                tmp[0] = (byte) (data_len>>8);
                                tmp[1] = (byte) (data_len);
                                tmp[2] = 0x02;
                                tmp[3] = 0x75;
                                tmp[4] = 0x1F;
                                tmp[5] = (byte) 0xFC;
                                tmp[6] = (byte) (blockCnt>>8);
                                tmp[7] = (byte) blockCnt;
                                tmp[8] = (byte) (position>>8);
                                tmp[9] = (byte) position;
                                tmp[10] = (byte)(block.length>>8);
                                tmp[11] = (byte)block.length;
                                System.arraycopy(block, 0, tmp, 12, block.length);
                                sendFrame(tmp);
                            }
                        }else {
                            if(position <= blockCnt && buffer != null && buffer.length <= BLOCK_SIZE){
                                byte[] tmp = new byte[BLOCK_SIZE+512];
                                int data_len = buffer.length + 10;
                                tmp[0] = (byte) (data_len>>8);
                                tmp[1] = (byte) (data_len);
                                tmp[2] = 0x02;
                                tmp[3] = 0x75;
                                tmp[4] = 0x1F;
                                tmp[5] = (byte) 0xFC;
                                tmp[6] = (byte) (blockCnt>>8);
                                tmp[7] = (byte) blockCnt;
                                tmp[8] = (byte) (position>>8);
                                tmp[9] = (byte) position;
                                tmp[10] = (byte)(buffer.length>>8);
                                tmp[11] = (byte)(buffer.length);
                                System.arraycopy(buffer, 0, tmp, 12, buffer.length);
                                sendFrame(tmp);
                            }
                        }
                        // The first block gets 30 seconds to be confirmed, later blocks 3 seconds.
                        int time = 3000;
                        if(position == 0){
                            time = 30000;
                        }
                        // Waits on this thread object, the monitor the listener notifies on 0x90;
                        // a timeout returns quietly and the block is sent again.
                        synchronized (currentThread()) {
                            currentThread().wait(time);
                        }
                        if(acknowledged){
                            acknowledged = false;
                            position++;
                            break;
                        }
                    }
                    // Three unconfirmed sends stop the transfer and report failure to the server.
                    if(i == 3){
                        Logger.debug(TAG, "update taximeter sw failed");
                        reportUpdateResult(0);
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed on every exit path.
                BcdCodec.closeQuietly(fis);
            }
        }

        /**
         * Marks the current block as accepted; the listener calls it while holding this object's
         * monitor, just before notify.
         */
        public void acknowledge(boolean success){
            this.acknowledged = true;
        }
    }

    /**
     * Handler message codes: wait for the phone number, check for an update, download an update,
     * send the downloaded file.
     */
    private static final int MESSAGE_DEVICE = 101;
    private static final int MESSAGE_UPDATE = 102;
    private static final int MESSAGE_UPDATE_DOWNLOAD = 103;
    private static final int MESSAGE_UPDATE_SEND = 104;
    /**
     * Each case reschedules itself until its precondition holds; returning false marks the message
     * as unhandled by the callback, so the handler's handleMessage also receives it.
     */
    Handler handler = new Handler(startLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MESSAGE_DEVICE:{
                    // Polls once a second until the terminal phone number is configured, then
                    // sends device info once.
                    if(VendorConfig.getTelNum(context).length()>0){
                        isuNum = VendorConfig.getTelNum(context);
                        sendDeviceInfo();
                        handler.removeMessages(MESSAGE_DEVICE);
                    }else {
                        handler.sendEmptyMessageDelayed(MESSAGE_DEVICE, 1000);
                    }
                    break;
                }
                case MESSAGE_UPDATE:{
                    // Same readiness test as the 0x1FFB path: primary client state at least 2 and
                    // a known phone number.
                    if(isJt808Ready() && isuNum.length()>0) {
                        checkUpdate();
                    }else {
                        handler.sendEmptyMessageDelayed(MESSAGE_UPDATE, 1000);
                    }
                    break;
                }
                case MESSAGE_UPDATE_DOWNLOAD:{
                    // The download runs on a new thread with the raw JSON from checkUpdate.
                    new Thread(new UpdateDownloadTask((String) msg.obj)).start();
                    break;
                }
                case MESSAGE_UPDATE_SEND:{
                    String fileName = (String) msg.obj;
                    File file = new File(fileName);
                    // A missing file is ignored; an existing one starts a new FirmwareSender,
                    // which replaces the reference the listener acknowledges.
                    if(file.exists()){
                        Logger.error(TAG, "taximeter update start at="+new Date().toString());
                        firmwareSender = new FirmwareSender(fileName);
                        firmwareSender.start();
                    }
                    break;
                }
            }
            return false;
        }
    });

    /** the handler runs on its own thread: callers may have no Looper, and it does network work */
    private static Looper startLooper() {
        HandlerThread thread = new HandlerThread("TaximeterManager");
        thread.start();
        return thread.getLooper();
    }

    String TAG = "DTFSerialManager";

    /**
     * Uses the platform default charset.
     */
    public byte[] getLicensePlateNumBytes(){
        return mLicensePlateNum.getBytes();
    }

    /**
     * Operation id derived from the last 0xE7 time, 0 before any.
     */
    public long getLockTime(){
        return mLockTime;
    }

    public int getDeviceStatus(){
        return mDeviceStatus;
    }
    /**
     * True after 0xE7, false after 0xE8, and set from bit 0 of each 0xE9 status byte.
     */
    public boolean isRegistered(){
        return mRegistered;
    }

    public int getStatusCode(){
        return mStatusCode;
    }

    /**
     * Sends GBK text as a 0x1FFD frame: a zero byte at 6, the text from 7 and a zero terminator.
     * Length is 6 + text bytes, so sendFrame copies through the terminator; "OK" gives length 8
     * and copies bytes 0-9. Null or empty text sends nothing.
     */
    public void sendText(String text) {
        if(text == null || text.isEmpty()) {
            return;
        }
        byte[] textBytes = text.getBytes(Charset.forName("GBK"));
        int msgLength = 6 + textBytes.length;
        byte[] CmdFrame = new byte[msgLength + 16];
        CmdFrame[0] = (byte) (msgLength>>8);
        CmdFrame[1] = (byte) msgLength;
        CmdFrame[2] = 0x02;
        CmdFrame[3] = 0x75;
        CmdFrame[4] = 0x1F;
        CmdFrame[5] = (byte) 0xFD;
        CmdFrame[6] = 0;
        System.arraycopy(textBytes, 0, CmdFrame, 7, textBytes.length);
        CmdFrame[textBytes.length + 7] = 0;

        sendFrame(CmdFrame);
    }

    /**
     * Sets the context and opens the serial port at 19200 baud that sendFrame writes to. Device
     * info goes out at once when the phone number is known; otherwise MESSAGE_DEVICE retries.
     */
    public void start(Context cxt){
        context = cxt;
        mPort = new SerialConnection(devicePath, 19200);
        mPort.setListener(dataListener);
        mPort.open();
        if(VendorConfig.getTelNum(context).length()>0) {
            isuNum = VendorConfig.getTelNum(context);
            sendDeviceInfo();
        }else {
            handler.sendEmptyMessageDelayed(MESSAGE_DEVICE, 1000);
        }
    }

    /**
     * Sends 0x1FFE with length 17: the first four lock-time bytes at 6-9, the city code as two BCD
     * bytes at 10-11 ("4520" becomes 0x45 0x20) and seven plate bytes at 12-18.
     */
    private void sendDeviceAuth(byte[] lockTime) {
        byte[] CmdFrame = new byte[32];
        byte[] data = LiveUrlManager.hexToBytes(mCityNum);
        byte[] data1 = LiveUrlManager.stringToBytes(mLicensePlateNum);
        CmdFrame[0] = (byte) 0x00;
        CmdFrame[1] = (byte) 0x11;
        CmdFrame[2] = (byte) 0x02;
        CmdFrame[3] = (byte) 0x75;
        CmdFrame[4] = (byte) 0x1F;
        CmdFrame[5] = (byte) 0xFE;
        System.arraycopy(lockTime, 0, CmdFrame, 6, 4);
        System.arraycopy(data, 0, CmdFrame, 10, 2);
        System.arraycopy(data1, 0, CmdFrame, 12, 7);
        sendFrame(CmdFrame);
    }

    /**
     * Sends 0x1FFB with length 40: the phone number packed as BCD at 6-11, model and firmware
     * properties joined by '_' and cut to 20 characters at 12-31. Ten bytes from the API's
     * 20-hex-digit number go at 32-41, left zero when that number is absent or of another length.
     */
    private void sendDeviceInfo() {
        byte[] CmdFrame = new byte[64];
        byte[] phoneNum = LiveUrlManager.hexToBytes(VendorConfig.getTelNum(context));
        byte[] csNo = new byte[20];
        String str = SystemProps.get("ro.product.model", "")+"_"+SystemProps.get("ro.product.fw_ver","");
        if(str.length()>0){
            int len = (str.length() > 20? 20 : str.length());
            for (int i = 0; i < len; i++) {
                // Each char keeps only its low byte.
                csNo[i] = (byte)str.charAt(i);
            }
        }
        byte[] plateNum = new byte[10];
        API payInfo = new API(context);
        String num = payInfo.getNumber();
        if(num != null && num.length() == 20) {
            plateNum = BcdCodec.hexToBytes(num);
        }
        CmdFrame[0] = (byte) 0x00;
        CmdFrame[1] = (byte) 0x28;
        CmdFrame[2] = (byte) 0x02;
        CmdFrame[3] = (byte) 0x75;
        CmdFrame[4] = (byte) 0x1F;
        CmdFrame[5] = (byte) 0xFB;
        System.arraycopy(phoneNum, 0, CmdFrame, 6, 6);
        System.arraycopy(csNo, 0, CmdFrame, 12, 20);
        System.arraycopy(plateNum, 0, CmdFrame, 32, 10);
        sendFrame(CmdFrame);
    }

    /**
     * Echoes the request's function id from offsets 6-7 with a one-byte result; this class passes
     * 0x90 to accept and 0xFF to reject. Length 5 makes a 12-byte frame on the wire.
     */
    private void sendAck(byte[] buffer, int ret) {
        byte[] CmdFrame = new byte[8];
        CmdFrame[0] = (byte) 0x00;
        CmdFrame[1] = (byte) 0x05;
        CmdFrame[2] = (byte) 0x02;
        CmdFrame[3] = (byte) 0x75;
        CmdFrame[4] = buffer[6];
        CmdFrame[5] = buffer[7];
        CmdFrame[6] = (byte) ret;
        sendFrame(CmdFrame);
    }

    /**
     * Takes a payload whose first two bytes are its length. Writes 0x55 0xAA, copies length + 2
     * bytes, then appends their XOR (length bytes included) and 0x55 0xAA. Example: sendAck's
     * length 5 yields 2 + 7 + 1 + 2 = 12 bytes. Bytes past length + 2 are ignored, so callers may
     * pass oversized arrays.
     */
    private void sendFrame(byte[] data) {
        int checksum = 0;
        int data_len = LiveUrlManager.toUnsignedShort(data[0], data[1]);
        byte[] tmp = new byte[6 + data_len+1];

        tmp[0] = (byte) 0x55;
        tmp[1] = (byte) 0xAA;
        int i = 0;
        for (i = 0; i < data_len + 2; i++) {
            tmp[i + 2] = data[i];
            checksum ^= data[i];
        }
        tmp[i + 2] = (byte) checksum;
        tmp[i + 3] = (byte) 0x55;
        tmp[i + 4] = (byte) 0xAA;
        mPort.write(tmp);
    }

    /**
     * Blocking POST of the current meter version; a response containing "updateAddress" goes to
     * MESSAGE_UPDATE_DOWNLOAD, anything else ends the check. The eight-digit version splits 4 + 4,
     * so "00010002" sends firstCode 1 and secondCode 2.
     */
    private void checkUpdate() {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObj = new JSONObject();
        JSONObject deviceObj = new JSONObject();
        JSONArray deviceArray = new JSONArray();
        try {
            deviceObj.put("vendorMark", mBusinessCertificate);
            deviceObj.put("deviceType","02");
            deviceObj.put("hardCode",1);
            deviceObj.put("firstCode", Integer.valueOf(mDeviceVersion.substring(0, 4)));
            deviceObj.put("secondCode",Integer.valueOf(mDeviceVersion.substring(4)));
            deviceArray.put(deviceObj);
            jsonObj.put("isuNum",isuNum);
            jsonObj.put("deviceList",deviceArray);
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, jsonObj.toString());
            Request request = new Request.Builder().url(checkupdateUrl).post(body).build();
            Response response = client.newCall(request).execute();
            String resStr = response.body().string();
            Logger.error(TAG, "taximeter update response="+resStr);
            if(resStr.contains("updateAddress")){
                Message msg = Message.obtain();
                msg.what = MESSAGE_UPDATE_DOWNLOAD;
                msg.obj = resStr;
                handler.sendMessage(msg);
            }else {
                Logger.error(TAG, "taximeter device do not need update");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports 1 for success or 0 for failure with the plan id from the last update response and
     * the same 4 + 4 version split. It blocks on the caller's thread: the listener, a download
     * callback or the sender.
     */
    private void reportUpdateResult(int result) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObj = new JSONObject();
        JSONObject deviceObj = new JSONObject();
        JSONArray deviceArray = new JSONArray();
        try {
            deviceObj.put("vendorMark", mBusinessCertificate);
            deviceObj.put("deviceType","02");
            deviceObj.put("hardCode",1);
            deviceObj.put("firstCode", Integer.valueOf(mDeviceVersion.substring(0, 4)));
            deviceObj.put("secondCode",Integer.valueOf(mDeviceVersion.substring(4)));
            deviceObj.put("updateResult", result);
            deviceObj.put("planId", planId);
            deviceArray.put(deviceObj);
            jsonObj.put("isuNum",isuNum);
            jsonObj.put("timeStamp", System.currentTimeMillis());
            jsonObj.put("deviceList",deviceArray);
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, jsonObj.toString());
            Request request = new Request.Builder()
                    .url(reportUrl)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            String resStr = response.body().string();
            Logger.error(TAG, "taximeter update report="+resStr);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the update response and requires it to echo this terminal's isuNum. Then it downloads
     * the file asynchronously into the external cache dir, named by the URL's last path segment,
     * and posts MESSAGE_UPDATE_SEND with its path.
     */
    private class UpdateDownloadTask implements Runnable{
        private String jsonBody;
        public UpdateDownloadTask(String json) {
            jsonBody = json;
        }

        @Override
        public void run() {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(jsonBody);
                JSONArray deviceArray = jsonObj.getJSONArray("deviceList");
                JSONObject device = deviceArray.getJSONObject(0);
                String updateAddress = device.getString("updateAddress");
                // planId and pendingVersion are kept for reportUpdateResult and the 0x91 handler;
                // codes 1 and 2 rebuild the version as "00010002".
                planId = device.getInt("planId");
                int firstCode = device.getInt("firstCode");
                int secondCode = device.getInt("secondCode");
                pendingVersion = String.format("%04d%04d", firstCode, secondCode);
                if (jsonObj.getString("isuNum").equals(isuNum) && updateAddress.length() > 0) {
                    Logger.error(TAG, "taximeter update, url="+ updateAddress + "\n--updatePlanId=="+planId+"--mUpdateVer=="+pendingVersion);
                    //开启一个子线程，进行网路操作，等待有返回结果，使用异步请求
                    Uri uri = Uri.parse(updateAddress);
                    String fileName = uri.getLastPathSegment();
                    File externalCacheDir = context.getExternalCacheDir();
                    final File file = new File(externalCacheDir, fileName);
                    // An earlier copy with the same name is removed before downloading.
                    if (file.exists()) {
                        file.delete();
                    }
                    Request request = new Request.Builder().url(updateAddress).build();
                    OkHttpClient client = new OkHttpClient();
                    client.newCall(request).enqueue(new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            reportUpdateResult(0);
                            e.printStackTrace();
                            Logger.error(TAG, "taximeter download update file fail" + e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            InputStream is = null;
                            byte[] buf = new byte[2048];
                            int len = 0;
                            FileOutputStream fos = null;
                            try {
                                is = response.body().byteStream();
                                // A response outside 200-299 goes to the catch below and is
                                // reported as a failure.
                                if (!response.isSuccessful()) {
                                    throw new IOException("HTTP " + response.code());
                                }
                                fos = new FileOutputStream(file);
                                while ((len = is.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                }
                                // Flushed before MESSAGE_UPDATE_SEND is posted, so the sender
                                // reads the written data.
                                fos.flush();
                                Logger.error(TAG, "taximeter download update file success");
                                Message msg = Message.obtain();
                                msg.what = MESSAGE_UPDATE_SEND;
                                msg.obj = file.getAbsolutePath();
                                handler.sendMessage(msg);
                            } catch (Exception e) {
                                reportUpdateResult(0);
                                e.printStackTrace();
                                Logger.error(TAG, "taximeter download update file fail" + e.getMessage());
                            } finally {
                                if (is != null) {
                                    is.close();
                                }
                                if (fos != null) {
                                    fos.close();
                                }
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies platform parameters. 0xF006 schedules an update check that many seconds later, and
     * 0xF007 with at least six bytes sends device authorization. A non-empty 0x0092 replaces the
     * business certificate used in reports.
     */
    public final void handleParams(TerminalParamList terminalParamList) {
        int updateTime = terminalParamList.getInt(0xF006, -1);
        if(updateTime > 0){
            Logger.error(TAG, "taximeter try register at time=="+updateTime);
            handler.sendEmptyMessageDelayed(MESSAGE_UPDATE,updateTime*1000);
        }
        byte[] lockTime = terminalParamList.getBytes(0xF007, null);
        if(lockTime !=null && lockTime.length >= 6) {
            Logger.error(TAG, "taximeter lock time==" + toHexString(lockTime));
            sendDeviceAuth(lockTime);
        }
        String businessCert = terminalParamList.getString(0x0092, "");
        if(businessCert != null && !businessCert.isEmpty()){
            Logger.error(TAG, "mBusinessCertificate=="+businessCert);
            mBusinessCertificate = businessCert;
        }
    }

    /**
     * Three independent steps: a type 2 result sends a 0x1FF7 pay-result frame, a result of 0
     * shows failure text on the meter, and a non-empty URL goes out as a 0x1FF9 frame.
     */
    public final void handlePayEvent(ChargeResult chargeResult){
        if(chargeResult.type == 2) {
            int type = chargeResult.result;
            long time = chargeResult.index;
            int pay_type = chargeResult.extraId;
            byte payResult[] = new byte[16];
            payResult[0] = 0;
            payResult[1] = 9;
            payResult[2] = 2;
            payResult[3] = (byte) 0x75;

            payResult[4] = (byte) 0x1F;
            payResult[5] = (byte) 0xF7;
            // Byte 6 is 0xFE when result is 1 and extraId is 2, 0xFD for result 1 with another
            // extraId, and stays 0 otherwise.
            if(type == 1){
                payResult[6] = (byte) (pay_type == 2 ? 0xFE : 0xFD);
            }
            System.arraycopy(LiveUrlManager.longToBytes(time), 0, payResult, 7, 4);
            sendFrame(payResult);
        }

        // The texts mean QR code generation failed, payment failed and invoice failed for types
        // 1-3; any other type leaves the text empty, so sendText sends nothing.
        if(chargeResult.result == 0){
            String msg = "";
            switch (chargeResult.type){
                case 1:
                    msg = "支付二维码生成失败";
                    break;
                case 2:
                    msg = "支付失败";
                    break;
                case 3:
                    msg = "开票失败";
                    break;
            }
            sendText(msg);
        }

        if(chargeResult.url != null && chargeResult.url.length() > 0) {
            int type = chargeResult.type;
            long time = chargeResult.index;
            String url = chargeResult.url;
            final int MAX_URL_LENGTH = 1000;
            // URLs over 1000 characters are not sent. Length is URL length + 10; a 100-character
            // URL encoded one byte per character copies 112 bytes: header 0-6, index 7-10, URL
            // 11-110 and terminator 111.
            if (url.length() <= MAX_URL_LENGTH) {
                byte[] urlFrame = new byte[1024];
                int msg_length = url.length() + 10;
                urlFrame[0] = (byte) (msg_length >> 8);
                urlFrame[1] = (byte) msg_length;
                urlFrame[2] = 2;
                urlFrame[3] = (byte) 0x75;
                urlFrame[4] = (byte) 0x1F;
                urlFrame[5] = (byte) 0xF9;
                // 1 for type 1, 2 for every other type.
                urlFrame[6] = (byte) (type == 1 ? 1 : 2);
                System.arraycopy(LiveUrlManager.longToBytes(time), 0, urlFrame, 7, 4);
                byte[] bytes = LiveUrlManager.stringToBytes(url);
                System.arraycopy(bytes, 0, urlFrame, 11, bytes.length);
                urlFrame[bytes.length + 11] = 0;
                sendFrame(urlFrame);
            }
        }
    }

    /**
     * Ready means the primary client exists and reports state 2 or higher.
     */
    public static boolean isJt808Ready() {
        return (JT808.getInstance() != null && JT808.getInstance().getPrimaryClient() != null && JT808.getInstance().getPrimaryClient().getState() >= 2);
    }

    /**
     * Lowercase two-digit hex per byte, each followed by a space; null or empty input gives an
     * empty string.
     */
    private static String toHexString(byte[] b){
        StringBuilder sb = new StringBuilder("");
        if(b !=null && b.length>0){
            for(int i = 0; i<b.length;i++){
                String hex = Integer.toHexString(b[i] & 0xFF);
                if(hex.length()<2){
                    sb.append(0);
                }
                sb.append(hex+" ");
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Set by start; every sendFrame writes to it.
     */
    private SerialConnection mPort;
    private SerialConnection.DataListener dataListener;
    /**
     * Shared record: 0xE7 fills the start location, the 0xE8 family fills fare, mileage, extraData
     * and end location, and 0x1FF8 reads extraData back.
     */
    private OperationEvaluate taximeterStatus = new OperationEvaluate();
    Context context;
    /**
     * Terminal phone number from VendorConfig, empty until start or MESSAGE_DEVICE finds it;
     * update checks wait for it.
     */
    String isuNum = "";
    private int mHanziMode;
    /**
     * Zero-filled defaults with the lengths the frames use, replaced by 0xE1, 0xE4 and 0x1FFB
     * data.
     */
    private String mLicensePlateNum = "0000000";
    private String mDriverCertification = "0000000000000000000";
    private String mCompanyNum = "00000000";
    private String mTaximeterNum = "00000000";
    /**
     * Eight digits, split 4 + 4 by checkUpdate and reportUpdateResult.
     */
    private String mDeviceVersion = "00000000";
    private int mDeviceStatus;
    private boolean mRegistered;
    private long mLockTime;
    /**
     * Four digits, packed to two BCD bytes by sendDeviceAuth.
     */
    private String mCityNum = "4520";
    /**
     * Sent as vendorMark and set into identity and return reports; replaced by parameter 0x0092.
     */
    private String mBusinessCertificate = "4181818181818181";
    private int mStatusCode;
    static String devicePath = "/dev/ttyS2";
    private String checkupdateUrl = "http://cloud.example:10952/taxi-gateway/basic/terminalregisterinfo/register";
    private String reportUrl = "http://cloud.example:10952/taxi-gateway/basic/terminalupgradeinfo/report";
    /**
     * Version from the last update response, adopted on 0x91.
     */
    String pendingVersion;
    /**
     * Plan id from the last update response, 0 until one arrives.
     */
    int planId = 0;
    /**
     * Current firmware transfer thread, null until MESSAGE_UPDATE_SEND starts one.
     */
    private FirmwareSender firmwareSender;
}
