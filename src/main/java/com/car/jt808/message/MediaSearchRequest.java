/*
 * Decodes a media search request body into a channel, a start and end time, and either a reason
 * (905 layout) or a media type and event (other layout), with the layout chosen by the flag the
 * caller passes. Callers read the public fields, but only after checking parseFailed.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import java.util.Date;

public final class MediaSearchRequest extends BaseMessage {

    /**
     * Set when any read throws. Fields read before the failure keep their values and later ones
     * stay at their defaults, so a short body can leave startTime or endTime null.
     */
    public boolean parseFailed = false;
    public int channelId;
    public Date startTime;
    public Date endTime;
    /**
     * Filled only in the non-905 layout; with is905 it stays 0, just as reason stays 0 otherwise.
     */
    public int event;
    private int reason;
    private int mediaType;
    private boolean is905 = false;

    /**
     * The 905 layout starts with channel and reason; the other starts with media type, channel and
     * event. Both then carry two BCD timestamps.
     */
    public MediaSearchRequest(JtMessage msg, boolean is905) {
        super(msg);
        this.is905 = is905;
        try {
            PacketReader reader = new PacketReader(this.body);
            if (this.is905) {
                this.channelId = reader.readByte();
                this.reason = reader.readByte();
            } else {
                this.mediaType = reader.readByte();
                this.channelId = reader.readByte();
                this.event = reader.readByte();
            }
            this.startTime = reader.readBcdTimestamp();
            this.endTime = reader.readBcdTimestamp();
        } catch (Exception e) {
            e.printStackTrace();
            this.parseFailed = true;
        }

    }

    @Override
    public final String toString() {
        return super.toString() + "\n   channelId:" + channelId
                + ", reason:" + reason + ",startTime:" + startTime
                + ",endTime:" + endTime + ", is905=" + is905 + ", mediaType=" + mediaType + ", event=" + event;
    }
}
