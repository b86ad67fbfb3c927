/*
 * Builds a 0x1211 message describing one file: a length-prefixed name, a type byte and a dword
 * length, all set by the caller before encodeBody.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

public final class FileInfoRequest extends BaseMessage {
    public String fileName;
    public int fileType;
    public int fileLength;

    public FileInfoRequest() {
        super(0x1211);
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        writer.writeLengthPrefixed(this.fileName);
        writer.writeByte(this.fileType);
        writer.writeDword(this.fileLength);
    }

    @Override
    public final String toString() {
        return super.toString() + "\n   name:" + fileName + ", type:" + fileType + ",length:" + fileLength;
    }
}
