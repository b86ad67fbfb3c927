/*
 * Parses the reply to a file upload. The body holds a name-length byte and that many bytes of
 * name, a type byte and a result byte, then a count of slices to resend with an offset and length
 * for each. All fields are private and surface only through toString.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FileUploadResult extends BaseMessage {
    private int nameLength;
    private String fileName;
    private int fileType;
    private int result;
    private int retryAmount;
    private List<FileSlice> retryInfo;

    public FileUploadResult(JtMessage msg) {
        super(msg);
        PacketReader packetReader = new PacketReader(this.body);
        this.nameLength = packetReader.readByte();
        this.fileName = packetReader.readString(this.nameLength);
        this.fileType = packetReader.readByte();
        this.result = packetReader.readByte();
        // retryAmount entries follow, each an offset dword and a length dword; zero yields an
        // empty list. Values above Integer.MAX_VALUE come out negative.
        this.retryAmount = packetReader.readByte();
        // The count is copied so that retryAmount keeps the announced value for toString while i
        // counts down. Each of the retryAmount entries must be present in the body, 8 bytes
        // apiece.
        int i = this.retryAmount;
        this.retryInfo = new ArrayList<>();
        while (i > 0) {
            FileSlice fileSlice = new FileSlice();
            fileSlice.offset = packetReader.readDword();
            fileSlice.length = packetReader.readDword();
            this.retryInfo.add(fileSlice);
            i--;
        }
    }

    public final String toString() {
        return super.toString() + String.format(Locale.getDefault(), "\n   fileName:%s,type:%d,result:%d,retryAmount:%d,retryInfo:%s", new Object[]{this.fileName, Integer.valueOf(this.fileType), Integer.valueOf(this.result), Integer.valueOf(this.retryAmount), this.retryInfo});
    }

    public static final class FileSlice {
        public int offset;
        public int length;

        /**
         * super here is Object.toString, so each slice prints its class name and hash before the
         * offset and length.
         */
        public final String toString() {
            return super.toString() + " offset=" + this.offset + " len=" + this.length;
        }
    }
}
