/*
 * Builds a 0x1212 message with the same body layout as the 0x1211 file message: a length-prefixed
 * file name, a type byte and a dword length, filled in by the caller.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

public final class FileInfoUpload extends BaseMessage {
    public String fileName;
    public int fileType;
    public int fileLength;

    public FileInfoUpload() {
        super(0x1212);
    }

    @Override
    public final void encodeBody(PacketWriter packetWriter) {
        packetWriter.writeLengthPrefixed(this.fileName);
        packetWriter.writeByte(this.fileType).writeDword(this.fileLength);
    }

    public final String toString() {
        return super.toString() + "\n   name:" + this.fileName + ", type:" + this.fileType + ",len:" + this.fileLength;
    }
}
