/*
 * Builds the 0x1209 registration sent before a live or playback media stream. The two constructors
 * differ only in their source request and in videoType, which is 0 for live and 1 for playback.
 * encodeBody assembles the terminal identifier, the colour id, a 16-byte device name and four
 * channel bytes.
 */
package com.car.jt808.message;

import android.util.Log;

import app.util.BcdCodec;

import com.car.jt808.PacketWriter;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;

import java.util.Locale;

/**
 * DeviceId	终端ID	BYTE[16]
 * videoType	音视频类型	BYTE
 * 00: 实时
 * 01: 回放
 */
public final class LiveChannelRegistration extends BaseMessage {
    private int mediaType;
    private int channelNo;
    private int streamType;

    /**
     * 0: 实时 1: 回放
     */
    private int videoType;
    private String deviceId;
    private String simNumber;

    public LiveChannelRegistration(final ServerAddress request, String simBcd) {
        super(0x1209);
        // The request's channel goes into mediaType and its bitStream into channelNo, and these
        // are written in that order.
        mediaType = request.channel;
        channelNo = request.bitStream;
        streamType = request.type;//0:av 1:video 2:audio
        videoType = 0;
        simNumber = BcdCodec.toHexString(request.header.phoneBcd);
        deviceId = simBcd;
    }

    /**
     * Playback registration, video type 1. The channel number comes from the request's bit stream,
     * as in the live form.
     */
    public LiveChannelRegistration(final PlaybackRequest request, String sim) {
        super(0x1209);
        mediaType = request.channel;
        channelNo = request.bitStream;
        streamType = request.type;//0:av 1:video 2:audio
        videoType = 1;
        simNumber = BcdCodec.toHexString(request.header.phoneBcd);
        deviceId = sim;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // The device name comes from the running JT808 instance, or from the fixed fallback when
        // there is no instance or the name is empty. It is GBK-encoded, then truncated or
        // zero-padded to exactly 16 bytes.
        byte[] deviceIdBytes = new byte[16];
        String id = "";
        if (null != JT808.getInstance()) id = JT808.getInstance().getDeviceName();
        if (id.isEmpty()) id = "测12345";
        byte[] idBytes = id.getBytes(MsgIdNames.gbkCharset);
        System.arraycopy(idBytes, 0, deviceIdBytes, 0, Math.min(idBytes.length, deviceIdBytes.length));

        // Pads the hex string on the right with zeros to 14 digits so it packs into 7 BCD bytes;
        // for example, a 6-byte phone BCD gives 12 digits and two zeros are added. The field
        // itself is changed, so a second encode does not pad again.
        if(simNumber.length() < 14) {
            simNumber += "00000000000000".substring(simNumber.length());
            Log.d("jt808LiveChannelRegiste", "encodeBody: mTelNum=" + simNumber);
        }
        byte[] sim = BcdCodec.hexToBytes(simNumber);

        // Vendors 1003 and 1012 use the 7 padded BCD bytes as the identifier. All others write the
        // deviceId text as given, and its length is not fixed.
        if (VendorConfig.clientId == 1003 || VendorConfig.clientId == 1012) {
            // 使用手机号BCD作为终端标识
            writer.writeFixed(sim, sim.length, 0x00);
        } else {
            writer.writeText(deviceId);
        }
        writer.writeByte(VendorConfig.colorId)
                .writeFixed(deviceIdBytes, 16, 0x00)
                .writeByte(mediaType)
                .writeByte(channelNo)
                .writeByte(streamType)
                .writeByte(videoType);
    }

    @Override
    public final String toString() {
        return (super.toString()
                + String.format(Locale.getDefault(),
                "\n   videoType:%d(0:live 1:replay)", videoType));
    }
}
