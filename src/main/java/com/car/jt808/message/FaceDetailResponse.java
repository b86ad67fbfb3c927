/*
 * Builds the reply, id 0x0E11, to a DriverFaceSet. The request's sequence number, face count and
 * setting type are copied in the constructor, while the caller fills result, index and faceId for
 * the face being reported.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

import java.util.Locale;

/**
 * 人脸信息上报(上报详细人脸信息)
 */
public final class FaceDetailResponse extends BaseMessage {
    /**
     * 请求消息流水号
     */
    private int reqSeq;

    public int result;
    private int total;
    public int index;
    public String faceId;
    private int type;

    public FaceDetailResponse(final DriverFaceSet faceSet) {
        super(0x0E11);
        this.reqSeq = faceSet.header.seq;
        this.total = faceSet.faceNum;
        this.type = faceSet.type;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Body: the sequence word, the result, total and index bytes, the length-prefixed face id,
        // and the type byte last.
        writer.writeWord(reqSeq)
                .writeByte(result)
                .writeByte(total)
                .writeByte(index)
                .writeLengthPrefixed(faceId);
        writer.writeByte(type);
    }

    @Override
    public final String toString() {
        return super.toString() + String.format(Locale.getDefault(),
                "\n   reqSeq:%d result:%d total:%d,index:%d,faceId:%s,type:%d",
                reqSeq, result, total, index, faceId, type);
    }
}
