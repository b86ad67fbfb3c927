/*
 * Builds an outgoing reply that echoes a request sequence number; the body is that sequence as a
 * word, then the info value as a dword, which starts at 0 and may be set before encoding.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

/**
 * AckWithInfo
*/
public final class AckWithInfo extends BaseMessage {
    private int reqSeq;
    public int info;

    public AckWithInfo(int id, int reqSeq) {
        super(0x120f);
        this.reqSeq = reqSeq;
        info = 0;
    }

    @Override
    public final void encodeBody(PacketWriter w) {
        w.writeWord(reqSeq);
        w.writeDword(info);
    }

    @Override
    public final String toString() {
        return super.toString() + String.format("\n reqSeq=%d info:%x", reqSeq, info);
    }
}
