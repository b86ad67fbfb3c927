/*
 * Builds the 0x0E22 reply to a request, echoing the request's sequence number.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 查询服务名（0x0E22）
 */
public final class NameListReply extends BaseMessage {
    /**
     * 请求消息流水号
     */
    private int reqSeq;

    public List<String> names = new ArrayList<>();

    public NameListReply(final JtMessage request) {
        super(0x0E22);
        this.reqSeq = request.header.seq;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Sequence word, name count word, then each name length-prefixed in list order. An empty
        // list gives a 4-byte body.
        writer.writeWord(reqSeq).writeWord(names.size());
        for (String name : names) {
            writer.writeLengthPrefixed(name);
        }
    }

    @Override
    public final String toString() {
        return (super.toString() + String.format(Locale.getDefault(),
                "\n   reqSeq:%d %s", reqSeq, names));
    }
}
