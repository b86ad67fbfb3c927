/*
 * Builds the 0x4040 reply to a request, echoing the request's sequence word, then a count byte
 * fixed at 1 and the raw parameter bytes; paramCount is only printed by toString, which shows
 * params as one unsigned hex number.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;
import java.math.BigInteger;
import java.util.Locale;

//车辆信息响应

public final class CarInfoResp extends BaseMessage {
    public int paramCount;
    public byte[] params;
    private int reqSeq;

    public CarInfoResp(JtMessage msg) {
        super(0x4040);
        this.reqSeq = msg.header.seq;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        writer.writeWord(this.reqSeq);
        writer.writeByte(1);//param num
        writer.writeFixed(this.params, this.params.length, 0);
    }

    @Override
    public final String toString() {
        String str = super.toString();
        Locale locale = Locale.getDefault();
        // BigInteger with signum 1 reads params as unsigned and drops leading zero bytes, so
        // {0x00, 0x0A} prints as "a"; a null params throws here.
        String info = String.format(locale, "\n   reqSeq:%d paramNum:%d param:%s",
                this.reqSeq, this.paramCount, new BigInteger(1, this.params).toString(16));
        str += info;
        return str;
    }
}
