/*
 * Reads frames from a stream and turns them into messages. readFrame collects the bytes between
 * two 0x7E delimiters, undoes 0x7D escapes and checks the trailing XOR checksum. readMessage then
 * parses the header and copies the body out. When the multi-package bit is set, readMessage keeps
 * reading frames into the same shared buffer and joins their bodies, so decode is synchronized.
 */
package com.car.jt808;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class JtDecoder {
    private String tag = "jt808_Decoder";
    /**
     * Reused for every frame, so each body is copied out before the next readFrame overwrites it.
     */
    private final JtBuffer buffer = new JtBuffer(1088);

    /**
     * Returns true when a frame with a matching checksum was read, leaving the unescaped bytes in
     * frame with the checksum last; returns false on a bad escape, an oversize frame or a checksum
     * mismatch.
     */
    private boolean readFrame(InputStream stream, JtBuffer frame) throws IOException {
        frame.reset();

        //读取标识开头
        int value = stream.read();
        if (value == 126) {
            while (true) {
                value = stream.read();
                if (value == 126) {
                    if (frame.size() != 0) {
                        // The last collected byte is the checksum, so it is left out of the XOR.
                        int calculated = Config.checksum(frame.getBuffer(), 0, frame.size() - 1);
                        int received = frame.getBuffer()[frame.size() - 1] & 255; //取最后一个字节
                        if (calculated != received) {
                            Log.e(this.tag, "Wrong checksum: " + calculated + " != " + received);
                            frame.dump(System.out);
                            return false;
                        }
                        return true;
                    }

                    Log.e(this.tag, "No package data avaliable between 2 delimiter byte!");
                    return true;
                }

                // Once more than 2048 bytes are collected and another non-delimiter byte arrives,
                // the frame is rejected.
                if (frame.size() > 2048) {
                    Log.e(this.tag, "Too big package length:" + frame.size());
                    frame.dump(System.out);
                    return false;
                }

                // 0x7D 0x02 stands for 0x7E and 0x7D 0x01 for 0x7D; any other follow byte fails
                // the frame.
                if (value == 125) {
                    value = stream.read();
                    if (value == 2) {
                        frame.write(126);
                    } else {
                        if (value != 1) {
                            Log.e(this.tag,
                                    "Bad escape char after 0x7d:" + String.format("%x", new Object[]{Integer
                                            .valueOf(value)}));
                            frame.dump(System.out);
                            return false;
                        }

                        frame.write(125);
                    }
                } else {
                    frame.write(value);
                }
            }
        } else {
            // read() returns -1 at end of stream; any other non-delimiter first byte is reported
            // as a bad delimiter, and no bytes are skipped to look for one.
            if (value == -1) {
                Log.e(this.tag, "Connection broken :" + String.format("%x",
                        new Object[]{Integer.valueOf(value)}));
            } else {
                Log.e(this.tag, "Bad Delimiter byte :" + String.format("%x",
                        new Object[]{Integer.valueOf(value)}));
            }

            return false;
        }
    }


    /**
     * Returns null on any frame or header failure; a joined message keeps the first frame's
     * header, including its package count.
     */
    private synchronized JtMessage readMessage(InputStream stream) throws IOException {
        if (this.readFrame(stream, this.buffer)) {
            //解析消息头
            JtHeader header = new JtHeader();
            JtMessage message = new JtMessage(header);

            // Length size()-1 keeps the checksum byte out of the reader's range.
            PacketReader reader = new PacketReader(this.buffer.getBuffer(), 0, this.buffer.size() - 1);
            header.readFrom(reader);
            // The reader only logs short reads, so a negative remainder is how a frame too short
            // for its header is caught.
            if (reader.remaining() < 0) {
                Log.e(this.tag, "Package too short for header, length:" + this.buffer.size());
                return null;
            }
            if (header.isMultiPackage()) {
                //合并分包
                Log.i(this.tag, "msg has multiple packages:" + header.toString());
                // Bodies are appended in frame order, each starting where its own header ended.
                ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(8192);
                bodyStream.write(this.buffer.getBuffer(), reader.position(), reader.remaining());
                int packageNo = 2;
                JtHeader nextHeader = new JtHeader();
                // Each follow-up frame must carry the same msgId and the next package number; with
                // totalPackages 3 the loop expects 2 then 3 and fails on anything else.
                while (packageNo <= header.totalPackages) {
                    if (!this.readFrame(stream, this.buffer)) {
                        return null;
                    }

                    reader = new PacketReader(this.buffer.getBuffer(), 0, this.buffer.size() - 1);
                    nextHeader.readFrom(reader);
                    if (reader.remaining() < 0) {
                        Log.e(this.tag, "Package too short for header, length:" + this.buffer.size());
                        return null;
                    }
                    if (nextHeader.msgId != header.msgId) {
                        Log.e(this.tag,
                                "Bad msgId:" + nextHeader.msgId + ", expect:" + header.msgId);
                        return null;
                    }

                    if (nextHeader.packageNo != packageNo) {
                        Log.e(this.tag,
                                "Bad package number:" + nextHeader.packageNo + ", expect:" + packageNo);
                        return null;
                    }

                    bodyStream.write(this.buffer.getBuffer(), reader.position(), reader.remaining());
                    ++packageNo;
                }

                message.body = bodyStream.toByteArray();
                return message;
            } else {
                //读取消息体
                message.body = new byte[reader.remaining()];
                System.arraycopy(this.buffer.getBuffer(), reader.position(), message.body, 0,
                        message.body.length);
                return message;
            }
        } else {
            return null;
        }
    }

    public final synchronized JtMessage decode(InputStream stream) throws IOException {
        return this.readMessage(stream);
    }
}
