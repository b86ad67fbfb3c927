/*
 * Carries opaque pass-through data as one type byte followed by raw bytes. It is either built for
 * sending as message 0x900 or parsed from a received message. When encoding, a null data writes
 * only the type byte.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808.PacketWriter;

public final class TransparentData extends BaseMessage {
    public int type;
    public byte[] data;

    public TransparentData() {
        super(0x900);
    }

    @Override
    public final void encodeBody(PacketWriter packetWriter) {
        packetWriter.writeByte(this.type);
        if (this.data != null) {
            packetWriter.writeFixed(this.data, this.data.length, 0);
        }
    }

    public TransparentData(JtMessage jtMessage) {
        super(jtMessage);
        this.type = new PacketReader(this.body).readByte();
        // Everything after the type byte is copied as data, so a one-byte body gives an empty
        // array.
        this.data = new byte[(this.body.length - 1)];
        System.arraycopy(this.body, 1, this.data, 0, this.data.length);
    }

    public final String toString() {
        return super.toString() + "\n   type:" + this.type + ",data size:" + (this.data == null ? "null" : Integer.valueOf(this.data.length));
    }
}
