/*
 * Builds an outgoing 0x1210 attachment-list message. Callers fill the public fields, and in the
 * newer mode the attachments list, before encodeBody serializes them. VendorConfig.newAttachUpMode
 * decides whether the body carries one name/length pair per AttachmentEntry or a single name and
 * length. In the newer mode, encodeBody also appends each file's name and computed size to
 * attachLog, which toString prints, so those sizes appear only after encoding.
 */
package com.car.jt808.message;

import app.util.BcdCodec;
import com.car.jt808.PacketWriter;
import com.car.jt808service.service.VendorConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AlarmAttachmentUpload extends BaseMessage {
    public String terminalId;
    public String subTerminalId;
    public Date time;
    public int category;
    public int level;
    public String serialNumber;
    public int attachCount;
    public String name;
    public int length;
    public List<AttachmentEntry> attachments = new ArrayList<>();

    /**
     * Only encodeBody appends to this buffer and nothing clears it, so encoding the same object
     * twice lists each file twice.
     */
    private StringBuffer attachLog = new StringBuffer();

    public AlarmAttachmentUpload() {
        super(0x1210);
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Both terminal ids are fixed 7-byte fields padded with 0, followed by the BCD time.
        writer.writeString(terminalId, 7, 0)
                .writeString(subTerminalId, 7, 0)
                .writeBcdDate(time);
        // The byte between category and level is always written as 0.
        writer.writeByte(category)
                .writeByte(0)
                .writeByte(level);
        // The serial is a fixed 32-byte field, and a zero byte precedes attachCount. attachCount
        // is written as set by the caller, not taken from attachments.size().
        writer.writeString(serialNumber, 32, 0)
                .writeByte(0)
                .writeByte(attachCount);

        if (VendorConfig.newAttachUpMode) {
            for (AttachmentEntry entry : attachments) {
                writer.writeLengthPrefixed(entry.fileName);
                int fileSize;
                // For .bin files the size comes from fileLength counted in 64-byte blocks, so
                // fileLength 10 gives 640. Any other file is read fully from filePath just to
                // count its bytes.
                if (entry.fileName.contains(".bin")) {
                    fileSize = entry.fileLength * 64;
                } else {
                    fileSize = BcdCodec.readFileBytes(entry.filePath, false).length;
                }
                writer.writeDword(fileSize);
                attachLog.append("\n").append(entry.fileName).append(" length=").append(fileSize).append(",");
            }
        } else {
            // In the older layout only name and length are written, and the attachments list is
            // not used.
            writer.writeLengthPrefixed(name);
            writer.writeDword(length);
        }
    }

    @Override
    public final String toString() {
        if (VendorConfig.newAttachUpMode) {
            return super.toString() + "\n   tid:" + terminalId + ",serial:" + serialNumber + ",subtid:" + subTerminalId + ",name:" + name + ",length:" + length + ",alarmAttachInfoStr:" + attachLog;
        } else {
            return super.toString() + "\n   tid:" + terminalId + ",serial:" + serialNumber + ",subtid:" + subTerminalId + ",\nname:" + name + ",length:" + length;
        }
    }

    /**
     * One file reported in the newer mode; encodeBody reads only fileName, fileLength and
     * filePath.
     */
    public static final class AttachmentEntry {
        public String fileName;
        public int fileLength;
        public String filePath;
        public int blockCount;
        public String checksum;
        public String signature;
        public int version;
        public boolean isSigned;

        /**
         * The name argument goes into checksum. fileName is the name of the file at path, and
         * fileLength is the block count (the 64-byte blocks of a .bin), 0 here.
         */
        public AttachmentEntry(String path, String name, String sign, int v, boolean isSign) {
            filePath = path;
            fileName = new java.io.File(path).getName();
            checksum = name;
            signature = sign;
            version = v;
            isSigned = isSign;
        }

        /**
         * Same as the other constructor, but stores count as both blockCount and fileLength, so a
         * .bin entry reports count × 64 bytes.
         */
        public AttachmentEntry(String path, String name, String sign, int v, boolean isSign, int count) {
            filePath = path;
            fileName = new java.io.File(path).getName();
            checksum = name;
            signature = sign;
            version = v;
            isSigned = isSign;
            blockCount = count;
            fileLength = count;
        }
    }
}
