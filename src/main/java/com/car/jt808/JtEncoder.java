/*
 * Turns a message into one or more escaped, delimited packages joined in one byte array. The
 * message writes its body into bodyBuffer, which is cut into chunks of at most
 * Config.maxPacketBodyLen bytes. Each chunk gets a header, the chunk and an XOR checksum in
 * packetBuffer, then is escaped into outBuffer between 0x7E delimiters. The message's own header
 * is updated in place.
 */
package com.car.jt808;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class JtEncoder {
    private String tag = "jt808_Encoder";
    private final PacketWriter packetBuffer;
    private PacketWriter bodyBuffer;
    private PacketWriter outBuffer;
    /**
     * Set once at class load when either player binary exists; while false, encode returns null
     * for every message.
     */
    private static boolean playerPresent;

    static {
        File playerFile = new File("/system/bin/prl_player");
        File ffplayerFile = new File("/system/bin/ffplayer");
        if (playerFile.exists() || ffplayerFile.exists()) {
            playerPresent = true;
        }

    }

    public JtEncoder() {
        this.packetBuffer = new PacketWriter(1088);
        this.bodyBuffer = new PacketWriter(1088);
        this.outBuffer = new PacketWriter(1088);
    }

    private synchronized byte[] encodeMessage(JtMessage message) {
        if (!playerPresent) {
            return null;
        } else {
            this.bodyBuffer.getStream().reset();
            this.outBuffer.getStream().reset();
            this.packetBuffer.getStream().reset();
            message.encodeBody(this.bodyBuffer);
            //最大分包长度，默认1023
            int packages = this.bodyBuffer.size() / Config.maxPacketBodyLen;
            if (this.bodyBuffer.size() % Config.maxPacketBodyLen > 0) {
                ++packages;
            }
            //计算最少包裹数
            if (packages == 0) {
                packages = 1;
            }

            JtHeader header;
            if (packages > 1) {
                header = message.header;
                // 0x2000 marks the header as multi-package so the total and package number words
                // get written.
                header.attributes |= 8192;
                message.header.totalPackages = packages;
                Log.i(this.tag, String
                        .format("body size:%d, need %d packages", new Object[]{Integer.valueOf(this.bodyBuffer
                                .size()), Integer.valueOf(packages)}));
            }

            int packageNo = 1;
            int offset = 0;

            byte[] result;
            while (packageNo <= packages) {
                int length = this.bodyBuffer.size() - offset;
                if (length > Config.maxPacketBodyLen) {
                    length = Config.maxPacketBodyLen;
                }


                header = message.header;
                if (length <= Config.maxPacketBodyLen) {
                    // The low 10 bits carry the chunk length; attributes 0x2000 with a 454-byte
                    // chunk become 0x21C6.
                    header.attributes = header.attributes & -1024 | length;
                    message.header.packageNo = packageNo;
                    if (packages > 1) {
                        // Each package after the first takes the next sequence number, and the
                        // increment stays in the message header.
                        if (packageNo >= 2) {
                            ++message.header.seq;
                        }

                        Log.d(this.tag, "  pkg #" + packageNo + ":" + message.header.toString());
                    }

                    this.packetBuffer.getStream().reset();

                    JtHeader packetHeader = message.header;
                    PacketWriter writer = this.packetBuffer;
                    // 0x4000 flags the extended layout, which adds a version byte and a longer
                    // phone BCD field.
                    if (Config.versionFlag > 0) {
                        packetHeader.attributes |= 0x4000;
                    }

                    writer.writeWord(packetHeader.msgId).writeWord(packetHeader.attributes);
                    int flag = Config.versionFlag;//标志位，默认0
                    if (flag > 0) {
                        writer.writeByte(flag);
                    }

                    // The phone BCD is zero-padded or cut to Config.phoneBcdLen bytes.
                    writer.writeFixed(packetHeader.phoneBcd, Config.phoneBcdLen, 0).writeWord(packetHeader.seq);
                    if (packetHeader.isMultiPackage()) {
                        writer.writeWord(packetHeader.totalPackages).writeWord(packetHeader.packageNo);
                    }

                    this.packetBuffer.writeBytes(this.bodyBuffer.getBuffer(), offset, length);

                    // The checksum covers header and body before escaping, matching how the
                    // decoder checks the unescaped frame.
                    int checksum = Config.checksum(this.packetBuffer.getBuffer(), 0, this.packetBuffer.size());
                    this.packetBuffer.writeByte(checksum);

                    // Packages are appended one after another, each inside its own pair of
                    // delimiters.
                    this.outBuffer.writeByte(126);
                    writeEscaped(this.packetBuffer.getBuffer(), 0, this.packetBuffer.size(), this.outBuffer.getStream());
                    this.outBuffer.writeByte(126);
                    ++packageNo;
                    offset += length;
                } else {
                    throw new RuntimeException("Msg length over: " + length);
                }
            }

            result = this.outBuffer.toByteArray();
            // Body and output buffers that grew past 65536 bytes are replaced so they do not keep
            // the memory; the result was already copied.
            if (this.outBuffer.getBuffer().length > 65536) {
                this.outBuffer = new PacketWriter(1088);
            }

            if (this.bodyBuffer.getBuffer().length > 65536) {
                this.bodyBuffer = new PacketWriter(1088);
            }

            return result;
        }
    }

    /**
     * Writes length bytes to out, replacing 0x7E by 0x7D 0x02 and 0x7D by 0x7D 0x01, the inverse
     * of the decoder's unescaping.
     */
    private static void writeEscaped(byte[] data, int offset, int length, ByteArrayOutputStream out) {
        for (int i = 0; i < length; ++i) {
            byte b = data[i];
            if (b == '~') {
                out.write(125);
                out.write(2);
            } else if (b == '}') {
                out.write(125);
                out.write(1);
            } else {
                out.write(b);
            }
        }

    }

    public final synchronized byte[] encode(JtMessage message) {
        return this.encodeMessage(message);
    }
}
