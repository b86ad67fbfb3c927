/*
 * Builds a 0x1206 reply, the same id UploadUrlResponse uses. Its body layout depends on the vendor
 * settings read at encode time.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;
import com.car.jt808service.service.VendorConfig;

import java.util.Locale;

/**
 * 名字响应
 */
public final class NameResponse extends BaseMessage {
    /**
     * 请求消息流水号
     */
    private int reqSeq;

    /**
     * 执行结果（0x00 请求成功；0x01 失败）
     */
    private int result;

    /**
     * 服务名字
     */
    public String name;

    /**
     * 设备ID
     */
    public byte[] data = new byte[24];

    public NameResponse(final int seq, final int res) {
        super(0x1206);
        reqSeq = seq;
        result = res;
        name = "";
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Vendor 1001: the 24-byte data block, then the result. 905 from version 2019: the name in
        // a 32-byte zero-padded field, then the result. Otherwise: the sequence word and the
        // result, with the name appended length-prefixed only when non-empty, so the default empty
        // name gives a 3-byte body.
        if (VendorConfig.clientId == 1001) {
            writer.writeFixed(data, 24, 0x00)
                    .writeByte(result);
        } else if (VendorConfig.is905 && VendorConfig.version905 >= 2019) {
            // 905 特殊处理
            writer.writeString(name, 32, 0x00).writeByte(result);
        } else {
            writer.writeWord(reqSeq)
                    .writeByte(result);
            if (null != name && name.length() > 0) {
                writer.writeLengthPrefixed(name);
            }
        }
    }

    @Override
    public final String toString() {
        return (super.toString() + String.format(
                Locale.getDefault(),
                "\n   reqSeq:%d,result=%d,name=%s",
                reqSeq, result, name));
    }
}
