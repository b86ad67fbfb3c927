/*
 * Builds the reply to an upload request: the echoed request sequence word, a result byte and, on
 * success, two strings.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

/**
 * UploadResult - 上传文件结果消息
 */
public final class UploadResult extends BaseMessage {
    private int reqSeq;// 应答流水号(中心下发)
    public int result;// 结果(0：成功)
    public String serialNum;
    public String fileName; // 文件名称

    public UploadResult(int seq) {
        super(0x1101);
        this.reqSeq = seq;
    }

    @Override
    public final void encodeBody(PacketWriter w) {
        //应答流水号
        w.writeWord(reqSeq);
        //结果
        w.writeByte(result);

        // 上传成功则返回上传文件相关信息
        if (result == 0) {
            // Only a zero result carries the serial number and file name, each length-prefixed. A
            // failure body is just three bytes: the sequence word and the result byte.
            w.writeLengthPrefixed(serialNum);

            // 文件名称
            w.writeLengthPrefixed(fileName);
        }

    }

    @Override
    public final String toString() {
        return super.toString() + String.format("\n   reqSeq:%d,result=%d,serialnum=%s,file=%s",
        		reqSeq, result, serialNum, fileName);
    }
}
