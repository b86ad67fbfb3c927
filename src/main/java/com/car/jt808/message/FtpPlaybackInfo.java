/*
 * Decodes an incoming FTP playback task. It holds the server and credentials, a file path, the
 * channel and time range, a 64-bit flag set, four one-byte options and, for one vendor id, 24
 * trailing bytes. Everything is parsed in the constructor from the inherited body, strictly in
 * wire order.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.VendorConfig;

import java.util.Date;

/**
 * FTP播放信息
 */
public final class FtpPlaybackInfo extends BaseMessage {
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
    public String ftpServer;

    public int port;

    /**
     * ftp user
     */
    public String userName;

    /**
     * ftp pwd
     */
    public String password;

    /**
     * 文件路径
     */
    public String path;

    /**
     * report flags (64bit)
     */
    public long flags;

    /**
     * 音视频资源类型
     */
    private int type;

    /**
     * 码流类型
     */
    private int stream;

    /**
     * 存储器类型
     */
    private int storage;

    /**
     * 任务执行条件
     */
    private int condition;

    /**
     * 附加数据（24字节）
     */
    public byte[] extra;

    public FtpPlaybackInfo(final JtMessage request) {
        super(request);
        PacketReader reader = new PacketReader(body);
        // Unlike ChannelPlaybackInfo, this body opens with the server strings and port, and the
        // channel and times come after the path.
        ftpServer = reader.readLengthPrefixedString();
        port = reader.readWord();
        userName = reader.readLengthPrefixedString();
        password = reader.readLengthPrefixedString();

        path = reader.readLengthPrefixedString();
        channelId = reader.readByte();
        startTime = reader.readBcdTimestamp();
        endTime = reader.readBcdTimestamp();

        // Eight bytes build flags lowest byte first, with byte i shifted left by i*8. For example,
        // bytes 00 02 followed by six zero bytes give 0x200.
        for (int i = 0; i < 8; i++) {
            flags |= ((long) reader.readByte()) << (i << 3);
        }

        type = reader.readByte();
        stream = reader.readByte();
        storage = reader.readByte();
        condition = reader.readByte();

        // 特定客户端附加数据
        if (VendorConfig.clientId == 1001) {
            // Only vendor 1001 sends these bytes. For any other client, extra stays null, so code
            // that reads extra must handle null.
            extra = reader.readBytes(24);
        }
    }

    @Override
    public final String toString() {
        return (super.toString()
                + "\n   channelId:" + channelId
                + ",startTime:" + startTime
                + ",endTime:" + endTime
                + ",ftpserver:" + ftpServer
                + ",port:" + port
                + ",name=" + userName + ", pwd=" + password
                + ",path=" + path
                + ",flags=" + String.format("0x%x", flags)
                + ",type=" + type
                + ",stream=" + stream
                + ",storage=" + storage
                + ",condition=" + condition);
    }
}
