/*
 * Builds an outgoing 0x6601 media file notice from a file id given at construction and public
 * fields the caller fills before encoding.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

/**
 * 终端主动发送多媒体信息（0x6601）
 */
public final class MultimediaFileInfo extends BaseMessage {
    /**
     * 多媒体数据ID
     */
    private long fileId;

    /**
     * 多媒体类型（0x00:图像，0x01音频，0x02视频）
     */
    public int type;

    /**
     * 事件，0.平台命令，1.定时，2.紧急报警，3.延时录制，4.当日最后一个ACC（8位）
     */
    public int event;

    /**
     * 多媒体个数
     */
    public int length;

    /**
     * 多媒体下载url
     */
    public String path;

    /**
     * 定位信息
     */
    public LocationData location;

    public static int fileTypeImage = 1;

    public static int fileTypeVideo = 2;

    public static int fileTypeNone = 0;

    public MultimediaFileInfo(long fileId) {
        super(0x6601);
        this.fileId = fileId;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Body: the file id as an unsigned dword, type and event bytes, a length dword, the
        // length-prefixed path, then the encoded location. location must be set before both
        // encodeBody and toString, since both dereference it. Encoding may also set the over-speed
        // bit in that location.
        writer.writeUnsignedDword(fileId)
                .writeByte(type)
                .writeByte(event)
                .writeDword(length);

        writer.writeLengthPrefixed(path);

        location.encode(writer);
    }

    @Override
    public final String toString() {
        return (super.toString()
                + String.format("\n   id:%d,type=%d,event=%d,length=%d,path=%s,location=%s",
                fileId, type, event, length, path, location.toString()));
    }
}
