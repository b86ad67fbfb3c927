/*
 * Decodes an incoming file upload instruction into fields in one pass in the constructor.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

/**
 * 多媒体文件信息上传
 */
public final class FileUploadInfo extends BaseMessage {
    public int id;
    public int type;
    public int event;
    public String ip;
    public int port;
    private int offset;
    private int end;
    public String path;

    public FileUploadInfo(final JtMessage message) {
        super(message);
        PacketReader reader = new PacketReader(body);
        // Wire order: dword id, type and event bytes, length-prefixed ip, port word, offset and
        // end dwords, length-prefixed path. offset and end are kept private and appear only in
        // toString.
        id = reader.readDword();
        type = reader.readByte();
        event = reader.readByte();
        ip = reader.readLengthPrefixedString();
        port = reader.readWord();
        offset = reader.readDword();
        end = reader.readDword();
        path = reader.readLengthPrefixedString();
    }

    @Override
    public final String toString() {
        return (super.toString()
                + "\n   id:" + id
                + ",type:" + type
                + ",event:" + event
                + ",ip:" + ip
                + ",port:" + port
                + ",offset:" + offset
                + ",end:" + end
                + ",path:" + path);
    }
}
