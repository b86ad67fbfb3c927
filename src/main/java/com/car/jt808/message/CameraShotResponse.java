/*
 * Builds the 0x805 reply to a camera capture command and echoes the request's sequence number. The
 * body is that sequence word and a result byte. On success (result 0) it is followed by a word
 * count and one unsigned dword per entry in idList, which the caller fills after construction.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;

import java.util.ArrayList;
import java.util.List;

public final class CameraShotResponse extends BaseMessage {
    private int result;
    public List<Long> idList;
    private int requestSeq;

    /**
     * result ends as 0, so encodeBody always writes the id list.
     */
    public CameraShotResponse(JtMessage jtMessage, int i) {
        super(0x805);
        this.result = 1;
        this.idList = new ArrayList<>();
        this.requestSeq = jtMessage.header.seq;
        this.result = 0;
    }

    @Override
    public final void encodeBody(PacketWriter packetWriter) {
        packetWriter.writeWord(this.requestSeq)
                .writeByte(this.result);
        if (this.result == 0) {
            packetWriter.writeWord(this.idList.size());
            for (Long longValue : this.idList) {
                // The long lets ids up to 0xFFFFFFFF be written unsigned.
                packetWriter.writeUnsignedDword(longValue.longValue());
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(super.toString());
        stringBuilder.append("\n   reqSeq:");
        stringBuilder.append(this.requestSeq);
        stringBuilder.append(",result:");
        stringBuilder.append(this.result);
        if (this.result == 0) {
            stringBuilder.append(",idlist:");
            for (Long longValue : this.idList) {
                stringBuilder.append(longValue.longValue());
                stringBuilder.append(",");
            }
            // Drops the trailing comma. With an empty idList it removes the colon of ",idlist:"
            // instead.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }
}
