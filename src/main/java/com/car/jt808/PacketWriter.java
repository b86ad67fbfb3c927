/*
 * Builds big-endian binary fields into a growable JtBuffer; methods returning this can be chained.
 * Range checks only log, and the low bytes of the value are written anyway. Strings use
 * Config.charset, and getBuffer exposes the backing array, valid up to size(), so the encoder can
 * checksum in place.
 */
package com.car.jt808;

import app.util.BcdCodec;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.TimeZone;

public final class PacketWriter {
    /**
     * Staging bytes for numeric writes, overwritten by every call.
     */
    private final byte[] scratch = new byte[4];
    private final JtBuffer out;

    public PacketWriter(int size) {
        this.out = new JtBuffer(size);
    }

    /**
     * Big-endian: 0x01020304 fills dest with 0x01, 0x02, 0x03, 0x04.
     */
    public static void putDword(int value, byte[] dest, int offset) {
        dest[offset] = (byte) (value >> 24);
        dest[offset + 1] = (byte) (value >>> 16);
        dest[offset + 2] = (byte) (value >>> 8);
        dest[offset + 3] = (byte) value;
    }

    public final PacketWriter writeByte(int value) {
        if (value < 0 || value > 255) {
            Log.w("jt808Writer", "writeByte out-of-range: " + value);
        }

        // Only the low 8 bits are kept, so 300 is written as 0x2C.
        this.scratch[0] = (byte) value;
        this.writeBytes(this.scratch, 0, 1);
        return this;
    }

    public final PacketWriter writeWord(int value) {
        if (value < 0 || value > '\uffff') {
            Log.w("jt808Writer", "writeWord out-of-range: " + value);
        }

        //取高八位
        this.scratch[0] = (byte) (value >>> 8);
        //取低八位
        this.scratch[1] = (byte) value;
        this.writeBytes(this.scratch, 0, 2);
        return this;
    }

    public final PacketWriter writeSignedWord(int value) {
        if (value < -32768 || value > '翿') {
            Log.w("jt808Writer", "writeSignedWord out-of-range: " + value);
        }

        // Keeps the low 16 bits in two's complement, so -2 becomes 0xFF 0xFE.
        this.scratch[0] = (byte) (value >>> 8);
        this.scratch[1] = (byte) value;
        this.writeBytes(this.scratch, 0, 2);
        return this;
    }

    public final PacketWriter writeDword(int value) {
        if (value < 0 || value > 2147483647) {
            Log.w("jt808Writer", "writeDword out-of-range: " + value);
        }

        putDword(value, this.scratch, 0);
        this.writeBytes(this.scratch, 0, 4);
        return this;
    }

    public final PacketWriter writeUnsignedDword(long value) {
        if (value < 0L || value > 4294967295L) {
            Log.w("jt808Writer", "writeUnsignedDword out-of-range: " + value);
        }

        // Low 32 bits, big-endian; 0xFFFFFFFF becomes four 0xFF bytes.
        this.scratch[0] = (byte) ((int) (value >>> 24));
        this.scratch[1] = (byte) ((int) (value >>> 16));
        this.scratch[2] = (byte) ((int) (value >>> 8));
        this.scratch[3] = (byte) ((int) (255L & value));
        this.writeBytes(this.scratch, 0, 4);
        return this;
    }

    public final PacketWriter writeString(String value, int length, int padding) {
        // Zero-pads or truncates the encoded bytes to exactly length.
        return this.writeFixed(value.getBytes(Config.charset), length, 0);
    }

    public final PacketWriter writeText(String value) {
        byte[] bytes = value.getBytes(Config.charset);
        this.writeBytes(bytes, 0, bytes.length);
        return this;
    }

    public final void writeLengthPrefixed(String value) {
        byte[] bytes = value.getBytes(Config.charset);
        // The length byte comes first; a length over 255 is logged and only its low 8 bits are
        // written.
        this.writeByte(bytes.length);
        this.writeBytes(bytes, 0, bytes.length);
    }

    /**
     * Writes exactly length bytes: 3 bytes into a 6-byte field give the 3 bytes then 3 padding
     * bytes, while 8 bytes are cut to their first 6 with a warning.
     */
    public final PacketWriter writeFixed(byte[] value, int length, int padding) {
        int written = value.length;
        if (value.length > length) {
            Log.w("jt808Writer", "value<" + new String(value, Config.charset) + "> length:" + value
                    .length + ">" + length);
            written = length;
        }

        this.writeBytes(value, 0, written);

        for (int i = written; i < length; ++i) {
            this.out.write(padding);
        }

        return this;
    }

    public final void writeBytes(byte[] bytes, int offset, int length) {
        this.out.write(bytes, offset, length);
    }

    public final void writeBcdDate(Date date) {
        // Setting the zone on the shared format also affects later timestamp parsing by the
        // reader.
        if (Config.timeZoneId.length() > 0) {
            Config.timestampFormat.setTimeZone(TimeZone.getTimeZone(Config.timeZoneId));
        }

        String text = Config.timestampFormat.format(date);
        // yyMMddHHmmss gives 12 digits that pack into 6 BCD bytes.
        this.writeFixed(BcdCodec.hexToBytes(text), 6, 0);
    }

    public final byte[] getBuffer() {
        return this.out.getBuffer();
    }

    public final ByteArrayOutputStream getStream() {
        return this.out;
    }

    public final byte[] toByteArray() {
        return this.out.toByteArray();
    }

    public final int size() {
        return this.out.size();
    }
}
