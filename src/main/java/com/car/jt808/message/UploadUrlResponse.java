/*
 * Builds the 0x1206 reply carrying an upload server address, echoing the request sequence number
 * and a result code.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

/**
 * 上传服务器地址响应（0x1206）
 */
public final class UploadUrlResponse extends BaseMessage {
    /**
     * 请求消息流水号
     */
    private int reqSeq;

    /**
     * 执行结果（0x00 请求成功；0x01 失败）
     */
    private int result;

    /**
     * 图片上传服务器地址
     */
    public String url;

    public UploadUrlResponse(final int seq, final int res) {
        super(0x1206);
        reqSeq = seq;
        result = res;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        writer.writeWord(reqSeq)
                .writeByte(result);

        // The url is sent length-prefixed only on success (result 0), so url must be set before
        // encoding a successful reply. A failure reply is 3 bytes.
        if (result == 0x00) {
            writer.writeLengthPrefixed(url);
        }
    }

    @Override
    public final String toString() {
        return (super.toString() + String.format(
                "\n   reqSeq:%d,result=%d,url=%s", reqSeq, result, url));
    }
}
