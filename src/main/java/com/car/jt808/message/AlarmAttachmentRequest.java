/*
 * Decodes an incoming alarm-attachment request from the message body into fields, reading strictly
 * in wire order through one PacketReader. The order is server address and ports, a 7-byte terminal
 * id, a BCD time, sequence, count and mode bytes, then a 32-byte serial. When JT808.extendedHeader
 * is set, extra bytes are consumed at two points so the later fields stay aligned.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.JT808;

import java.util.Date;

public final class AlarmAttachmentRequest extends BaseMessage {
    public String serverIp;
    public int tcpPort;
    private int udpPort;
    public String terminalId;
    public Date time;
    public int sequence;
    public int count;
    public int mode;
    public String serialNumber;

    public AlarmAttachmentRequest(JtMessage msg) {
        super(msg);
        PacketReader packetReader = new PacketReader(this.body);
        this.serverIp = packetReader.readLengthPrefixedString();
        this.tcpPort = packetReader.readWord();
        this.udpPort = packetReader.readWord();
        this.terminalId = packetReader.readString(7);
        // The 23 skipped bytes exist only in the extended layout; without this skip the timestamp
        // would be read from the wrong offset.
        if (JT808.extendedHeader) {
            packetReader.readBytes(23);
        }
        this.time = packetReader.readBcdTimestamp();
        this.sequence = packetReader.readByte();
        this.count = packetReader.readByte();
        this.mode = packetReader.readByte();
        // The extended layout adds one more byte before the serial.
        if (JT808.extendedHeader) {
            packetReader.readByte();
        }
        this.serialNumber = packetReader.readString(32);
        // Reads and discards 16 trailing bytes.
        packetReader.readString(16);
    }

    public final String toString() {
        return super.toString() + "\n   tid:" + this.terminalId + ",serial:" + this.serialNumber + ",ip:" + this.serverIp + ",tcpPort:" + this.tcpPort + ",udpPort:" + this.udpPort + "，time：" + this.time + "，seq:" + this.sequence + ",count:" + this.count;
    }
}
