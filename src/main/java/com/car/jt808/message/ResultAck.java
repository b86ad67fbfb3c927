/*
 * Builds the 0x0505 reply to a received message, copying that message's sequence number and id.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;

import java.util.Locale;

/**
 * 0x0505	终端应答
 */
public final class ResultAck extends BaseMessage {
    private int replySeq;
    private int reqMsgId;

    public ResultAck(final JtMessage reply) {
        super(0x0505);
        replySeq = reply.header.seq;
        reqMsgId = reply.header.msgId;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Body: the sequence word and the message id word, followed by 19 zero bytes, 23 bytes in
        // total.
        writer.writeWord(replySeq)
                .writeWord(reqMsgId);

        // 19 字节补零
        int writeSiz = 19;
        while (writeSiz > 0) {
            writer.writeByte(0);
            writeSiz--;
        }
    }

    @Override
    public final String toString() {
        // reqMsgId also appears as a name looked up through MsgIdNames.nameOf.
        return (super.toString() + String.format(Locale.getDefault(),
                "%d, reqMsgId=%#03x/%s",
                replySeq, reqMsgId, MsgIdNames.nameOf(reqMsgId)));
    }
}
