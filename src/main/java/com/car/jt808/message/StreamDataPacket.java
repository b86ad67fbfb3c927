/*
 * Builds one 0x6602 stream data frame around a chunk of media bytes. The caller sets the public
 * header fields and data before each encode, and the first packet of a stream gets an extra short
 * frame.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

/**
 * 0x6602	流数据
 */
public final class StreamDataPacket extends BaseMessage {
    /**
     * 协议序列号
     */
    public int sequence;

    /**
     * 每次+1
     */
    public int flag;

    /**
     * 媒体类型(0音频；1视频；2双向对讲)
     */
    public int mediaType;

    /**
     * 数据类型(0:I帧 1：B/P帧 2：Audio帧 3：透传数据)
     */
    public int dataType;

    /**
     * 数据总长度
     */
    public int dataLength;

    /**
     * 数据包序号
     */
    public int packetIndex;

    public byte[] data;

    /**
     * 设备ID
     */
    private byte[] deviceId;
    private byte frameHeader1 = (byte) 0x40;
    private byte frameHeader2 = (byte) 0x40;
    private byte frameTail1 = (byte) 0x23;
    private byte frameTail2 = (byte) 0x23;

    public StreamDataPacket(final byte[] devId) {
        super(0x6602);
        deviceId = new byte[6];
        // Copies the first 6 bytes of devId; an array shorter than 6 makes arraycopy throw.
        System.arraycopy(devId, 0, deviceId, 0, 6);
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Frame: two header bytes, the sequence dword, flag, media and data type bytes, the 6-byte
        // device id, length and index dwords, the data, and two tail bytes, 25 bytes around the
        // payload. data must not be null.
        writer.writeByte(frameHeader1)
                .writeByte(frameHeader2)
                .writeDword(sequence)
                .writeByte(flag)
                .writeByte(mediaType)
                .writeByte(dataType)
                .writeFixed(deviceId, 6, 0x00)
                .writeDword(dataLength)
                .writeDword(packetIndex)
                .writeBytes(data, 0, data.length);
        writer.writeByte(frameTail1)
                .writeByte(frameTail2);

        // 首包后追加一段 帧头 + 0x01 + 帧尾
        if (packetIndex == 0) {
            // When packetIndex is 0, a 5-byte frame follows: the header bytes, 0x01 and the tail
            // bytes. The first packet is therefore 30 bytes longer than its data.
            writer.writeByte(frameHeader1)
                    .writeByte(frameHeader2)
                    .writeByte(0x01);

            writer.writeByte(frameTail1)
                    .writeByte(frameTail2);
        }
    }

    @Override
    public final String toString() {
        return (super.toString());
    }
}
