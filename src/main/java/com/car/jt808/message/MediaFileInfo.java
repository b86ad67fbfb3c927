/*
 * Parses an incoming media-file body in one of two layouts chosen by the is905 flag passed in. The
 * 905 layout is a type byte, an unsigned dword media ID, then either a start-address dword or a
 * channel byte depending on VendorConfig.clientId. The other layout is type, channel and event
 * bytes, two BCD timestamps and a delete-flag byte. toString prints the fields of whichever layout
 * was parsed.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.VendorConfig;
import java.util.Date;

public final class MediaFileInfo extends BaseMessage {
    public long mediaId;
    //媒体类型
    public int mediaType;
    public int channelId;
    public Date startTime;
    public Date endTime;
    public int event;
    private int delFlag;
    /**
     * Kept after parsing so toString prints the same layout that was read.
     */
    private boolean is905 = false;
    private long startAddress;


    public MediaFileInfo(JtMessage msg, boolean is905) {
        super(msg);
        this.is905 = is905;
        PacketReader reader = new PacketReader(this.body);
        if (this.is905) {
            this.mediaType = reader.readByte();
            this.mediaId = reader.readUnsignedDword();
            // Only client 1006 sends a start address in place of the channel byte, so for it
            // channelId stays 0.
            if (VendorConfig.clientId == 1006) {
                this.startAddress = reader.readUnsignedDword();
            } else {
                this.channelId = reader.readByte();
            }
        } else {
            this.mediaType = reader.readByte();
            this.channelId = reader.readByte();
            this.event = reader.readByte();
            this.startTime = reader.readBcdTimestamp();
            this.endTime = reader.readBcdTimestamp();
            this.delFlag = reader.readByte();
        }
    }

    @Override
    public final String toString() {
        if (this.is905) {
            return super.toString() + "\n   type:" + mediaType + ",mediaId:" + mediaId + ", startAddress:" + startAddress
                    + ",channelId:" + channelId;
        } else {
            return super.toString() + "\n   channelId:" + channelId
                    + ", type:" + mediaType + ",mediaId:" + mediaId + ", is905:" + is905
                    + ", event:" + event + ", startTime=" + startTime + ", endTime=" + endTime + ", delFlag=" + delFlag;
        }
    }
}
