/*
 * Parses two 3-byte version values, a base and an increment, kept as raw bytes and printed with
 * Arrays.toString, for example [1, 2, 3]. A read error is printed and leaves the unread arrays
 * null, which toString shows as "null".
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Arrays;
import java.util.Locale;

public final class VersionInfo extends BaseMessage {
    private byte[] baseVer;
    private byte[] incrementVer;

    public VersionInfo(JtMessage jtMessage) {
        super(jtMessage);
        try {
            PacketReader packetReader = new PacketReader(this.body);
            this.baseVer = packetReader.readBytes(3);
            this.incrementVer = packetReader.readBytes(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String toString() {
        return super.toString() + String.format(Locale.getDefault(), "\n  baseVer:%s,incrementVer=%s", new Object[]{Arrays.toString(this.baseVer), Arrays.toString(this.incrementVer)});
    }
}
