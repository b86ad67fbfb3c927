/*
 * Builds an outgoing file list reply from entries copied out of a ResourceListReply. Callers fill
 * it with addFiles and set reqSeq, then encodeBody writes the sequence, a zero byte and a dword
 * count. One record per file follows, carrying channel, BCD start and end times, an eight-byte
 * checksum, size and a length-prefixed name.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

import java.util.ArrayList;
import java.util.Date;

public final class FileListMessage extends BaseMessage {
    public int reqSeq;
    private ArrayList<FileInfo> files = new ArrayList<FileInfo>(256);

    public FileListMessage(int msgId) {
        super(0x1505);
    }

    @Override
    public final void encodeBody(PacketWriter w) {
        // The count is taken from files.size(), so it matches the number of records the loop below
        // writes.
        w.writeWord(reqSeq) //
                .writeByte(0) //
                .writeDword(files.size()); //
        for (FileInfo info : files) {
            w.writeByte(info.channel);
            w.writeBcdDate(info.startTime);
            w.writeBcdDate(info.endTime);

            // Writes the 64-bit checksum least significant byte first, using shifts 0, 8, ... 56.
            // For example, checksum 0x0102 becomes 02 01 followed by six zero bytes.
            for (int i = 0; i < 8; i++) {
                w.writeByte((int) (info.checksum >> (i << 3)) & 0xFF);
            }

            w.writeUnsignedDword(info.fileSize);
            // The length byte is the name's character count. Names from addFiles are decimal index
            // strings such as "0" or "12".
            w.writeByte(info.fileName.length());
            w.writeText(info.fileName);
        }
    }

    /**
     * Appends one entry per reply file, keeping channel, times and size and setting checksum to 0.
     * Each entry is named by a running index that restarts at 0 on every call, so a second call
     * produces the names "0", "1"... again.
     */
    public final void addFiles(ArrayList<ResourceListReply.FileInfo> replyFiles) {
        int i = 0;
        for (ResourceListReply.FileInfo info : replyFiles) {
            files.add(
                new FileInfo(
                    info.channel,
                    info.startTime,
                    info.endTime,
                    0,
                    0,
                    info.fileType,
                    info.fileFlag,
                    info.size,
                    String.valueOf(i++)
                )
            );
        }
    }

    /**
     * Per-file record. The constructor's alarms, fileType and fileFlag arguments are not stored.
     */
    public static final class FileInfo {

        public byte channel;
        public Date startTime;
        public Date endTime;
        long checksum;
        public long fileSize;

        public String fileName;


        public FileInfo(byte channel, Date startTime, Date endTime, long checksum, int alarms, int fileType,
                        int fileFlag , long size, String name) {
            this.channel = channel;
            this.startTime = startTime;
            this.endTime = endTime;
            this.checksum = checksum;
            this.fileSize = size;
            this.fileName = name;

        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());

        sb.append(",reqSeq:").append(reqSeq)
                .append(",files:").append(this.files.size()).append("\n");

        for (FileInfo info : this.files) {
            sb.append("    ");
            sb.append("channel:").append(info.channel) //
                    .append(",startTime:").append(info.startTime) //
                    .append(",endTime:").append(info.endTime) //
                    .append(",size:").append(info.fileSize);

            sb.append("\n");
        }

        return sb.toString();
    }
}
