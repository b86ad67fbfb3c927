/*
 * Builds the 0x0104 reply to a parameter query: the query's sequence word followed by whatever the
 * attached parameter list encodes.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;

public final class TerminalParamsResp extends BaseMessage {
    public TerminalParamList params;
    private int reqSeq;

    public TerminalParamsResp(JtMessage query) {
        super(0x0104);
        this.reqSeq = query.header.seq;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        writer.writeWord(this.reqSeq);
        // params starts null and has to be assigned before encoding; only toString handles null.
        this.params.encode(writer);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\n   reqSeq:").append(this.reqSeq);
        sb.append(",params:").append(this.params == null ? "null" : this.params.toString());
        return sb.toString();
    }
}
