/*
 * Parses a charge result whose layout depends on the type given by the caller. The body is a
 * result byte, an extra id byte only for type 2, three raw money bytes and an unsigned dword
 * index. Only when result is 1 does a word-length-prefixed URL follow; otherwise url stays empty.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import pririmex.cn.live.LiveUrlManager;

public final class ChargeResult extends BaseMessage {
    public int result = -1;
    public String url = "";
    public int type;
    public int extraId;
    private byte[] moneyBytes;
    public long index;

    public ChargeResult(int type, JtMessage jtMessage) {
        super(jtMessage);
        this.type = type;
        PacketReader pr = new PacketReader(this.body);
        result = pr.readByte();
        // Skipping this byte for any type other than 2 would shift money and index by one.
        if (this.type == 2) extraId = pr.readByte();
        moneyBytes = pr.readBytes(3);
        index = pr.readUnsignedDword();
        if (result == 1)
            url = pr.readString(pr.readWord());

    }

    public final String toString() {
        return super.toString() + "\n   type:" + type + ", res:" + result
                + ", money:" + LiveUrlManager.toHexDump(moneyBytes) + ", index:" + index + ",url:" + url;
    }
}
