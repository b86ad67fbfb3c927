/*
 * Parses a playback request whose layout depends on vendor settings. It holds a server address,
 * optional ports, six one-byte fields and BCD start and end timestamps, followed by a dword
 * request count for 905 configurations from 2019 on. longFormat only chooses which labels toString
 * prints. It is true for message id 0x9509, for the client 1008 layout, or when the 905 flag is
 * set.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.VendorConfig;

import java.util.Date;
import java.util.Locale;

/**
 * PlaybackRequest
 */
public final class PlaybackRequest extends BaseMessage {
    public String serverIp;
    public int tcpPort;
    public int udpPort;
    public int channel;
    public int type;
    public int storageType;//存储器类型
    public Date startTime;
    public Date endTime;
    public int requestNum;//请求回放的次数
    public int bitStream;
    private int sendType;
    private int fastForwardBack;
    private boolean longFormat = VendorConfig.is905;

    public PlaybackRequest(JtMessage pkt) {
        super(pkt);

        if (pkt.header.msgId == 0x9509) {
            longFormat = true;
        }
        PacketReader r = new PacketReader(body);

        // 客户1008的请求格式：服务器地址为64字节定长字符串，不带端口
        if (VendorConfig.clientId == 1008) {
            longFormat = true;
            // The 64-byte fixed address carries no ports, so tcpPort and udpPort stay 0.
            serverIp = r.readString(64);
        } else {
            serverIp = r.readLengthPrefixedString();

            // The two port words follow the length-prefixed address, TCP first.
            tcpPort = r.readWord();
            udpPort = r.readWord();
        }

        // Six single-byte fields follow in this fixed order: channel, type, bit stream, storage,
        // send type, fast forward/back. Then come start and end BCD timestamps.
        channel = r.readByte();
        type = r.readByte();
        bitStream = r.readByte();
        //存储器类型
        storageType = r.readByte();
        sendType = r.readByte();
        fastForwardBack = r.readByte();

        // The timestamps are read after all six single-byte fields, so reordering any read above
        // shifts both dates.
        startTime = r.readBcdTimestamp();
        endTime = r.readBcdTimestamp();


        // The count is read only when both conditions hold. Otherwise requestNum keeps 0 and any
        // trailing bytes are left unread.
        if (VendorConfig.is905 && VendorConfig.version905 >= 2019) {
            requestNum = r.readDword();
        }
    }

    @Override
    public final String toString() {

        String msg = "";

        if (longFormat) {
            msg += super.toString()
                    + String.format(
                    Locale.getDefault(),
                    "\n   serverIp:%s,tcpPort:%d,udpPort:%d,channel:%d,type:%d,storageType:%d,sendType:%d," +
                            "fastForwardBack:%d,bitStream:%d,requestNum:%d,startTime:%s,endTime:%s",
                    serverIp, tcpPort, udpPort, channel, type, storageType, sendType, fastForwardBack, bitStream, requestNum,
                    startTime.toString(), endTime.toString());
        } else {
            // The short form labels sendType and fastForwardBack as replayMode and ratio and
            // prints bitStream before storageType. The values are the same as in the long form.
            msg += super.toString()
                    + String.format(
                    Locale.getDefault(),
                    "\n   serverIp:%s,tcpPort:%d,udpPort:%d,channel:%d,type:%d,bitStream:%d,storageType:%d,replayMode:%d,ratio:%d," +
                            "requestNum:%d,startTime:%s,endTime:%s",
                    serverIp, tcpPort, udpPort, channel, type, bitStream, storageType, sendType, fastForwardBack, requestNum,
                    startTime.toString(), endTime.toString());
        }

        return msg;
    }

}
