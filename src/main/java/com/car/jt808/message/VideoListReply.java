/*
 * Builds the 0x1205 reply to a VideoListQuery: its sequence word, a dword count, then one record
 * per entry of channel byte, start and end BCD dates and unsigned dword size. Callers add entries
 * after construction; toString prints the same records.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;
import java.util.ArrayList;
import java.util.Date;

//query video file list response

public final class VideoListReply extends BaseMessage {
    public final ArrayList<VideoListEntry> entries = new ArrayList<VideoListEntry>(256);
    private int reqSeq;

    public VideoListReply(VideoListQuery trans) {
        super(0x1205);
        this.reqSeq = trans.header.seq;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // The count is taken from entries at encoding time, so it always matches the number of
        // records written.
        writer.writeWord(this.reqSeq).writeDword(this.entries.size());
        for (VideoListEntry file : this.entries) {
            writer.writeByte(file.channel);
            writer.writeBcdDate(file.startTime);
            writer.writeBcdDate(file.endTime);
            writer.writeUnsignedDword(file.size);
        }

    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("reqSeq:").append(this.reqSeq).append(",files:").append(this.entries.size()).append("\n");
        for (VideoListEntry file : this.entries) {
            sb.append("    ");
            sb.append("channel:").append(file.channel).append(",startTime:").append(file.startTime)
                    .append(",endTime:").append(file.endTime).append(",size:").append(file.size);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Plain holder; startTime and endTime go straight to writeBcdDate and size is written as an
     * unsigned dword.
     */
    public static final class VideoListEntry {
        public byte channel;
        public Date startTime;
        public Date endTime;
        public long size;
    }
}
