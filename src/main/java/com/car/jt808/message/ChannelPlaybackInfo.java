/*
 * Decodes an incoming playback request into public fields, all parsed in the constructor from the
 * inherited body. The body is a channel byte, two BCD timestamps and four length-prefixed strings.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Date;

/**
 * 视频播放控制2（视频回放）
 */
public final class ChannelPlaybackInfo extends BaseMessage {
    /**
     * 视频逻辑通道
     */
    public int channelId;

    /**
     * yymmddhhmmss (BCD) 日期
     */
    public Date startTime;

    /**
     * yymmddhhmmss (BCD) 日期
     */
    public Date endTime;

    /**
     * 上报视频服务器地址-URL格式
     */
    public String endpoint;

    /**
     * ak
     */
    public String key;

    /**
     * sk
     */
    public String backupKey;

    /**
     * ftp-user
     */
    public String ftpUser;

    public ChannelPlaybackInfo(final JtMessage request) {
        super(request);
        PacketReader reader = new PacketReader(body);
        channelId = reader.readByte();
        startTime = reader.readBcdTimestamp();
        endTime = reader.readBcdTimestamp();

        // The four strings are read in wire order: endpoint, key, ftpUser, backupKey. This differs
        // from the order the fields are declared in, and swapping these reads would put each value
        // in the wrong field.
        endpoint = reader.readLengthPrefixedString();
        key = reader.readLengthPrefixedString();
        ftpUser = reader.readLengthPrefixedString();
        backupKey = reader.readLengthPrefixedString();
    }

    @Override
    public final String toString() {
        // ftpUser is not included in this text.
        return (super.toString()
                + "\n   channelId:" + channelId
                + ",startTime:" + startTime
                + ",endTime:" + endTime
                + "ep:" + endpoint
                + ",key:" + key
                + ",bk=" + backupKey);
    }
}
