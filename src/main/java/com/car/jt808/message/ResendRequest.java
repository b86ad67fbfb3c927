/*
 * Decodes an incoming request to resend parts of an earlier split message.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Arrays;
import java.util.Locale;

/**
 * 补传分包请求
 */
public final class ResendRequest extends BaseMessage {
    /**
     * 原始消息流水号
     */
    private int respReq;

    /**
     * 重传包总数
     */
    private int retryNum;

    /**
     * 重传包ID列表
     */
    private byte[] retryIds;

    public ResendRequest(final JtMessage request) {
        super(request);
        try {
            PacketReader reader = new PacketReader(body);
            // Body: the original sequence word, a count word, then two bytes per part id, kept as
            // raw bytes; a count of 3 reads 6 bytes. With a count of 0, retryIds stays null. A
            // short body is caught and printed, leaving the later fields at their defaults.
            respReq = reader.readWord();
            retryNum = reader.readWord();
            if (retryNum > 0) {

                retryIds = new byte[retryNum << 1];
                retryIds = reader.readBytes(retryNum << 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        return (super.toString() + String.format(Locale.getDefault(),
                "\n  respReq:%d,retryNum=%d,retryIds:%s",
                respReq, retryNum, Arrays.toString(retryIds)));
    }
}
