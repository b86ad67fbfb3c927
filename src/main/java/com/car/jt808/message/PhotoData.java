/*
 * Parses a photo data chunk. The body holds a purpose byte, a dword picture id, a 19-byte
 * certificate number, a 10-byte name, and dwords for the total size and the start address. The
 * rest of the body is this chunk's data.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Locale;

public final class PhotoData extends BaseMessage {
    public int useFor;
    private long picId;
    private String certNo;
    private String name;
    private long size;
    public long startAddress;
    public byte[] data;

    public PhotoData(JtMessage jtMessage) {
        super(jtMessage);
        // A read error is printed and leaves later fields unset; toString then shows data.length 0.
        try {
            PacketReader pr = new PacketReader(this.body);
            useFor = pr.readByte();
            picId = pr.readDword();
            certNo = pr.readString(19);
            name = pr.readString(10);
            size = pr.readDword();
            startAddress = pr.readDword();
            // data is whatever follows the 42 header bytes (1 + 4 + 19 + 10 + 4 + 4).
            data = pr.readBytes(pr.remaining());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String toString() {
        return super.toString() + String.format(Locale.getDefault(), "\n  name:%s,certNo=%s,useFor=%d,picID:%d,size:%d,startAddress:%d,data.length:%d", name, certNo, useFor, picId, size, startAddress, data == null ? 0 : data.length);
    }
}
