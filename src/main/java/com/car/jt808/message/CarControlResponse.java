/*
 * Builds the 0x500 reply to a vehicle control command. It carries the caller-supplied request
 * sequence number as a word and the result as a byte.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

public final class CarControlResponse extends BaseMessage {
    private int respSeq;
    private int result;

    public CarControlResponse(int replySn, int result) {
        super(0x500);
        this.respSeq = replySn;
        this.result = result;
    }

    @Override
    public final void encodeBody(PacketWriter packetWriter) {
        packetWriter.writeWord(this.respSeq).writeByte(this.result);
    }

    public final String toString() {
        return super.toString() + String.format("\n   respSeq:%d,result=%x", this.respSeq, this.result);
    }
}
