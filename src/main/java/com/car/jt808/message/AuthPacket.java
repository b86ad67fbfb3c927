/*
 * Packs device identity and version numbers into a fixed 64-byte block that ends in a checksum
 * byte. The first eight bytes are zero, followed by four 4-byte ids, three 2-byte version parts, a
 * 6-byte BCD time formatted by JT808.timeFormat, and zero padding up to the checksum.
 */
package com.car.jt808.message;

import app.util.BcdCodec;
import pririmex.cn.live.LiveUrlManager;
import com.car.jt808service.service.JT808;

import java.util.Date;

public final class AuthPacket {
    public int manufacturer;
    public int model;
    public int hardwareId;
    public int firmwareId;
    public int majorVer;
    public int minorVer;
    public int buildNo;
    public Date time;

    public final byte[] toBytes() {
        byte[] block = new byte[64];
        System.arraycopy(LiveUrlManager.intToBytes(0x0), 0, block, 0, 4);
        System.arraycopy(LiveUrlManager.intToBytes(0x0), 0, block, 4, 4);
        System.arraycopy(LiveUrlManager.intToBytes(manufacturer), 0, block, 8, 4);
        System.arraycopy(LiveUrlManager.intToBytes(model), 0, block, 12, 4);
        System.arraycopy(LiveUrlManager.intToBytes(hardwareId), 0, block, 16, 4);
        System.arraycopy(LiveUrlManager.intToBytes(firmwareId), 0, block, 20, 4);
        System.arraycopy(LiveUrlManager.shortToBytes(majorVer), 0, block, 24, 2);
        System.arraycopy(LiveUrlManager.shortToBytes(minorVer), 0, block, 26, 2);
        System.arraycopy(LiveUrlManager.shortToBytes(buildNo), 0, block, 28, 2);
        System.arraycopy(BcdCodec.hexToBytes(JT808.timeFormat.format(this.time)), 0, block, 30, 6);
        System.arraycopy(new byte[27], 0, block, 36, 27);
        // The checksum is the low 8 bits of the signed sum of bytes 0 to 62, so a byte 0xFF adds
        // -1. For example, bytes summing to 300 give (byte) 300 = 44.
        int sum = 0;
        for (int i = 0; i < block.length - 1; i++) {
            sum += block[i];
        }
        block[block.length - 1] = (byte) sum;
        return block;
    }
}
