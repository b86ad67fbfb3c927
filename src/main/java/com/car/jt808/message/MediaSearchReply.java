/*
 * Builds the 0x0802 reply listing stored picture files in one of two body layouts fixed at
 * construction. In request mode the body holds the request sequence, a file count, a reported
 * total and one ID per upload entry. Otherwise it holds the sequence, the count and, for each
 * picture entry, its ID, type, channel, a zero event byte and its location attributes. Callers
 * fill the entry lists and counters before encoding; toString prints both lists.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;
import com.car.jt808service.service.VendorConfig;
import java.util.ArrayList;
import java.util.Date;

public final class MediaSearchReply extends BaseMessage {
    public final ArrayList<PictureFileEntry> pictureEntries = new ArrayList<PictureFileEntry>(128);
    public final ArrayList<PictureFileEntry> uploadEntries = new ArrayList<PictureFileEntry>(32);
    public int reqSeq;
    public int fileCount;
    public int reportedTotal;
    /**
     * Set once in the constructor; selects which list and layout encodeBody writes.
     */
    private boolean isRequestMode = false;

    public MediaSearchReply(int reqSeq, boolean isRequest) {
        super(0x0802);
        this.reqSeq = reqSeq;
        this.isRequestMode = isRequest;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        if (this.isRequestMode) {
            writer.writeWord(this.reqSeq);
            // Client 1001 gets the count as is; every other client gets it shifted left by two, so
            // 3 files are written as 12.
            if (VendorConfig.clientId == 1001) {
                writer.writeDword(fileCount);
            } else {
                writer.writeDword(fileCount << 2);
            }
            writer.writeDword(this.reportedTotal);
            for (PictureFileEntry pic : uploadEntries) {
                writer.writeUnsignedDword(pic.pictureId);
            }
        } else {
            // fileCount is written as set, not derived from pictureEntries, so a caller that adds
            // entries also has to set the count to match.
            writer.writeWord(this.reqSeq).writeWord(this.fileCount);
            for (PictureFileEntry pic : pictureEntries) {
                writer.writeUnsignedDword(pic.pictureId);
                // Media type, channel, then the event byte, which is always 0; the entry's
                // eventType is not written.
                writer.writeByte(pic.fileType);
                writer.writeByte(pic.channel);
                writer.writeByte(0);//event type
                //attributes
                pic.attributes.location.encode(writer);
            }
        }

    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString())
                .append(",reqSeq:").append(this.reqSeq)
                .append(",files:").append(this.fileCount).append("\n");
        for (PictureFileEntry pic : uploadEntries) {
            sb.append("    ");
            pic.appendTo(sb).append("\n");
        }
        for (PictureFileEntry pic : pictureEntries) {
            sb.append("    ");
            pic.appendTo(sb).append("\n");
        }
        return sb.toString();
    }

    public static final class PictureFileEntry {
        /**
         * Each entry owns its own LocationReport, whose encode writes the attribute block right
         * after the event byte.
         */
        public final LocationReport attributes = new LocationReport();
        public long pictureId;
        public byte channel;
        public Date time;
        public int fileType;
        public long size;
        public String fileName;
        public int eventType = 0xff;

        /**
         * Appends a one-line summary to the caller's builder and returns that builder so calls
         * chain; type, event and location are not printed.
         */
        public final StringBuilder appendTo(StringBuilder sb) {
            sb.append("channel:").append(this.channel)
                    .append(",time:").append(this.time)
                    .append(",pictureId:").append(this.pictureId)
                    .append(",size:").append(this.size)
                    .append(",fileName:").append(this.fileName);
            return sb;
        }
    }
}
