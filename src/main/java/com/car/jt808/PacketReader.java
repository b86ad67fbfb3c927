/*
 * Sequential big-endian reader over a byte array, used by the decoder for headers and by message
 * code for bodies. Reads advance pos from 0 toward limit; a short read only logs a warning and
 * still advances, so remaining() can go negative.
 */
package com.car.jt808;

import app.util.BcdCodec;

import android.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PacketReader {
    private final byte[] data;
    private int pos;
    /**
     * Count of readable bytes from index 0; past it, reads still index the array directly.
     */
    private int limit;

    public PacketReader(byte[] data) {
        this(data, 0, data.length);
    }

    public PacketReader(byte[] data, int offset, int length) {
        this.data = data;
        this.pos = 0;
        this.limit = length;
    }

    public final int position() {
        return this.pos;
    }

    public final int remaining() {
        return this.limit - this.pos;
    }

    //读取一个字节
    public final int readByte() {
        this.checkRemaining("rb", 1);
        return this.data[this.pos++] & 255;
    }

    /**
     * Only logs; it never throws or stops the read, so callers check remaining() afterwards.
     */
    private void checkRemaining(String operation, int needed) {
        if (this.remaining() < needed) {
            Log.w("jt808Reader",
                    operation + " but no enough size left:" + this.remaining() + " < " + needed);
        }
    }

    //字节转Word（short）
    public final int readWord() {
        this.checkRemaining("rw", 2);
        // Big-endian: bytes 0x12 0x34 give 0x1234.
        int value = (this.data[this.pos] & 255) << 8;
        value += this.data[this.pos + 1] & 255;
        this.pos += 2;
        return value;
    }

    //字节转Dword（int）
    public final int readDword() {
        this.checkRemaining("rd", 4);
        int value = (this.data[this.pos] & 255) << 24;
        value += (this.data[this.pos + 1] & 255) << 16;
        value += (this.data[this.pos + 2] & 255) << 8;
        value += this.data[this.pos + 3] & 255;
        this.pos += 4;
        // A first byte of 0x80 or more makes the int negative, which is logged but still returned.
        if (value < 0) {
            Log.w("jt808Reader", "readDWord out-of-range: " + value);
        }

        return value;
    }

    //字节转无符号整数（long）
    public final long readUnsignedDword() {
        this.checkRemaining("rud", 4);
        long value = ((long) (this.data[this.pos] & 255)) << 24;
        value += ((long) (this.data[this.pos + 1] & 255)) << 16;
        value += ((long) (this.data[this.pos + 2] & 255)) << 8;
        value += (long) (this.data[this.pos + 3] & 255);
        this.pos += 4;
        if (value < 0L) {
            Log.w("jt808Reader", "readUnsignedDword out-of-range: " + value);
        }

        return value;
    }

    //读取byte[]
    public final byte[] readBytes(int length) {
        this.checkRemaining("rbs", length);
        byte[] bytes = new byte[length];
        System.arraycopy(this.data, this.pos, bytes, 0, length);
        this.pos += length;
        return bytes;
    }

    //字节转String
    public final String readString(int length) {
        this.checkRemaining("rs", length);//字节数要比一次读取的字节数大

        int trailingZeros;
        // Counts trailing zero bytes but keeps at least one byte: for length 5, "AB" plus three
        // zeros decodes as "AB", while three zeros decode as one NUL character.
        for (trailingZeros = 0; trailingZeros < length - 1 && this.data[this.pos + length - trailingZeros - 1] == 0; ++trailingZeros) {

        }

        String text = new String(this.data, this.pos, length - trailingZeros, Config.charset);
        // Advances by the full field length, padding included.
        this.pos += length;
        return text;
    }

    /**
     * A one-byte length, 0 to 255, precedes the text.
     */
    public final String readLengthPrefixedString() {
        //读取字节，转String
        return this.readString(this.readByte());
    }

    /**
     * Six BCD bytes become 12 hex digits parsed as yyMMddHHmmss with the shared format; a failed
     * parse returns null and the position still advances.
     */
    public final Date readBcdTimestamp() {
        this.checkRemaining("rbcdt", 6);
        byte[] bytes = new byte[6];
        System.arraycopy(this.data, this.pos, bytes, 0, 6);
        String text = BcdCodec.toHexString(bytes);
        Date date = Config.timestampFormat.parse(text, new ParsePosition(0));
        this.pos += 6;
        return date;
    }

    public final Date readBcdDate(int length, SimpleDateFormat format) {
        this.checkRemaining("rbcdt", 2);
        byte[] bytes = new byte[2];
        // Copies two BCD bytes whose four hex digits are parsed with the caller's format.
        System.arraycopy(this.data, this.pos, bytes, 0, 2);
        String text = BcdCodec.toHexString(bytes);
        Date date = format.parse(text, new ParsePosition(0));
        this.pos += 2;
        return date;
    }

}
