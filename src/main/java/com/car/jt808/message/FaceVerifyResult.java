/*
 * Builds an outgoing face comparison result, id 0x0E10, from public fields the caller sets before
 * encoding.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

import java.util.Locale;

/**
 * 人脸比对结果照片上传
 */
public final class FaceVerifyResult extends BaseMessage {
    public int result;
    public int threshold;
    public int similarity;
    public int type;
    public String faceId = "";
    public LocationData location;
    public byte[] faceData = new byte[1];

    public FaceVerifyResult() {
        super(0x0E10);
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Layout: result, threshold, a similarity word, type, a one-byte face id length followed
        // by the text, the encoded location and a zero byte. location must be assigned first
        // because encodeBody calls it directly.
        writer.writeByte(result)
                .writeByte(threshold)
                .writeWord(similarity)
                .writeByte(type)
                .writeByte(faceId.length())
                .writeText(faceId);

        location.encode(writer);
        writer.writeByte(0);

        // The image bytes are appended without a length field, and only for results 0 and 1, so
        // they run to the end of the body. The default faceData is one byte.
        if ((result == 0)|| (result == 1)) {
            writer.writeFixed(faceData, faceData.length, 0);
        }
    }

    @Override
    public final String toString() {
        return super.toString() + String.format(Locale.getDefault(),
                "\n   result:%d,threshold:%d,similarity:%d,type:%d,faceId:%s,data len:%d",
                result, threshold, similarity, type, faceId, faceData.length);
    }
}
