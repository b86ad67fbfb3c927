/*
 * Builds an outgoing audio/video parameter message with id 0x1003 whose body is a fixed 10-byte
 * record. Every value is a field default except two kinds: the codec, which is copied from
 * VendorConfig.codec when the object is created, and the two public channel totals, which a caller
 * may change before encoding.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;
import com.car.jt808service.service.VendorConfig;

import java.util.Locale;

/**
 * 4099 音频参数
 */
public final class AudioCodecConfig extends BaseMessage {
    /**
     * 音频编码 1表示G.711A 2表示G.711U 3表示G.722 4表示G.723 5表示G.726
     * 6表示G.729 7表示PCM 8表示AAC
     */
    private int audioCodec = VendorConfig.codec;

    /**
     * 音频声道数 1表示1个声道
     */
    private int channels = 1;

    /**
     * 音频采样率 0表示8000
     */
    private int reserved = 0x00;

    /**
     * 音频位数 一般取1，表示16位
     */
    private int audioBitDepth = 0x01;

    /**
     * 音频帧长度 80,以20ms为单位
     */
    private int audioBitrate = 0x50;

    /**
     * 音视频包的发送间隔
     */
    private int videoFrameRate = 0x01;

    /**
     * 视频编码 1表示H261 2表示H263 3表示H264 4表示MPEG-4 5表示MPEG-1 6表示MPEG-2
     */
    private int videoCodec = 0x62;

    /**
     * 音频对应的通道总数
     */
    public int audioMaxChannels = 1;

    /**
     * 视频对应的通道总数
     */
    public int videoMaxChannels = 1;

    public AudioCodecConfig() {
        super(0x1003);
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // The fields are written in this fixed order. The bitrate field is the only two-byte
        // value, so its default 0x50 goes out as the word 80 and the body is 10 bytes in all.
        writer.writeByte(audioCodec)
                .writeByte(channels)
                .writeByte(reserved)
                .writeByte(audioBitDepth)
                .writeWord(audioBitrate)
                .writeByte(videoFrameRate)
                .writeByte(videoCodec)
                .writeByte(audioMaxChannels)
                .writeByte(videoMaxChannels);
    }

    @Override
    public final String toString() {
        return (super.toString() + String.format(Locale.getDefault(),
                "\n   audioCodec:%d,channels=%x,audioMaxChannels=%d,videoMaxChannels=%d",
                audioCodec, channels, audioMaxChannels, videoMaxChannels));
    }
}
