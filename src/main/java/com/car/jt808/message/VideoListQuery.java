/*
 * Parses a video-list query body of a channel byte and two BCD timestamps for the search range;
 * its header sequence is what VideoListReply echoes back.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import java.util.Date;

public final class VideoListQuery extends BaseMessage {
    public int channelId;
    public Date startTime;
    public Date endTime;

    public VideoListQuery(JtMessage msg) {
        super(msg);
        PacketReader r = new PacketReader(this.body);
        this.channelId = r.readByte();
        this.startTime = r.readBcdTimestamp();
        this.endTime = r.readBcdTimestamp();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\n   channelId:").append(this.channelId)
                .append(",startTime:").append(this.startTime)
                .append(",endTime:").append(this.endTime);
        return sb.toString();
    }
}
