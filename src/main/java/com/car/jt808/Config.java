/*
 * Process-wide protocol settings that the header, encoder, reader and writer read on every call,
 * plus the XOR checksum used by both codec directions.
 */
package com.car.jt808;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

public final class Config {
    public static final Charset charset = Charset.forName("GBK");
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmss");
    public static int maxPacketBodyLen = 1023;
    public static int phoneBcdLen = 6;
    public static int versionFlag = 0;
    public static String timeZoneId = "";

    /**
     * XORs length bytes starting at offset and returns the result as 0..255; 0x01, 0x02, 0x04
     * gives 0x07.
     */
    final static int checksum(byte[] data, int offset, int length) {
        byte checksum = 0;

        for (int i = 0; i < length; ++i) {
            checksum ^= data[offset + i];
        }

        return checksum & 255;
    }

    public static void setMaxPacketBodyLen(int length) {
        // Stores one less than the given value, so 1024 becomes 1023.
        maxPacketBodyLen = length - 1;
    }

    public static void useExtendedProtocol(int first, int second) {
        versionFlag = 1;
        phoneBcdLen = 10;
    }

    public static void setTimeZoneId(String zoneId) {
        timeZoneId = zoneId;
    }
}
