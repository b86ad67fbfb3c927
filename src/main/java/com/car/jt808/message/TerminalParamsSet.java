/*
 * Builds a 0x0104 message carrying the request's sequence word and an owned parameter list,
 * created empty at construction and filled by the caller before encoding.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;

public final class TerminalParamsSet extends BaseMessage {
    public TerminalParamList params = new TerminalParamList();
    private int reqSeq;

    public TerminalParamsSet(JtMessage msg, boolean is7EEscape) {
        super(0x0104);
        // The constructor flag is copied into the list's extendedMode before any parameters are
        // added.
        this.params.extendedMode = is7EEscape;
        this.reqSeq = msg.header.seq;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        writer.writeWord(this.reqSeq);
        this.params.encode(writer);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\n   reqSeq:").append(this.reqSeq);
        sb.append(",params:").append(this.params.toString());
        return sb.toString();
    }
}
