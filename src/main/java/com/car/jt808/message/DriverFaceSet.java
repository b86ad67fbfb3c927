/*
 * Decodes an incoming face list setting: a type byte, a count byte and that many face records,
 * each held as a FaceEntry in faces. Decoding runs once from the constructor, and toString reports
 * the count header together with whatever entries were decoded.
 */
package com.car.jt808.message;

import android.util.Log;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 人脸信息设置
 */
public final class DriverFaceSet extends BaseMessage {
    /**
     * 设置类型
     */
    public int type;
    public int faceNum;
    public List<FaceEntry> faces = new ArrayList<>();

    public DriverFaceSet(final JtMessage request) {
        super(request);
        decodeFaces();
    }

    private void decodeFaces() {
        try {
            PacketReader reader = new PacketReader(body);
            type = reader.readByte();
            faceNum = reader.readByte();
            // The loop trusts the count byte, so it runs at most 255 times. If the body ends
            // early, the exception is caught below and faces keeps only the entries completed
            // before it, so faces.size() can be smaller than faceNum.
            for (int i = faceNum; i > 0; --i) {
                FaceEntry entry = new FaceEntry();
                // Each record is an id string, a name string, a status byte, an image string and a
                // quality byte, with the strings length-prefixed. This order must match the
                // sender.
                entry.faceId = reader.readLengthPrefixedString();
                entry.faceName = reader.readLengthPrefixedString();
                entry.faceStatus = reader.readByte();
                entry.imageUrl = reader.readLengthPrefixedString();
                entry.faceQuality = reader.readByte();

                Log.d("DriverFaceSetMsg", "decode: " + entry);
                faces.add(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain holder for one decoded face record, filled field by field in decodeFaces.
     */
    public final static class FaceEntry {
        /**
         * 司机唯一ID
         */
        public String faceId;
        /**
         * 司机名字
         */
        public String faceName;
        /**
         * 状态下发
         */
        public int faceStatus;
        /**
         * 图片信息
         */
        public String imageUrl;
        /**
         * 人脸质量
         */
        public int faceQuality;

        @Override
        public final String toString() {
            return ("[" + faceId
                    + "," + faceName
                    + "," + faceStatus
                    + "," + imageUrl
                    + "," + faceQuality + "]");
        }
    }

    @Override
    public final String toString() {
        return (super.toString() + String.format(Locale.getDefault(),
                "\n  type:%d,faceNum=%d,%s", type, faceNum, faces));
    }
}
