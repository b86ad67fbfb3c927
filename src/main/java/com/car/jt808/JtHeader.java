/*
 * Holds one frame's header fields; readFrom parses them from a PacketReader in wire order, and the
 * encoder writes the same fields in the same order. Bit 0x2000 of attributes decides whether the
 * total and package number words are present, while Config.versionFlag and Config.phoneBcdLen
 * decide the rest of the layout.
 */
package com.car.jt808;

public final class JtHeader {
    public int msgId;
    public String msgName = "";
    /**
     * Sized from Config.phoneBcdLen at construction; readFrom replaces the array.
     */
    public byte[] phoneBcd = new byte[Config.phoneBcdLen];
    /**
     * Low 10 bits hold the body length and bit 0x2000 the multi-package flag; the encoder also
     * sets bit 0x4000 in extended mode.
     */
    public int attributes;
    public int totalPackages;
    public int packageNo;
    public int seq;

    public JtHeader() {
    }

    /**
     * Consumes 12 bytes with the 6-byte phone field, 4 more with the package words; extended mode
     * adds a discarded version byte and 4 more phone bytes.
     */
    public void readFrom(PacketReader reader) {
        this.msgId = reader.readWord();
        this.attributes = reader.readWord();
        if (Config.versionFlag > 0) {
            reader.readByte();
        }

        this.phoneBcd = reader.readBytes(Config.phoneBcdLen);
        this.seq = reader.readWord();
        if ((this.attributes & 8192) != 0) {
            this.totalPackages = reader.readWord();
            this.packageNo = reader.readWord();
        }

    }

    public boolean isMultiPackage() {
        return (this.attributes & 8192) != 0;
    }

    @Override
    public final String toString() {
        String text = String.format("id(0x%X/%s),bcd(%02x%02x%02x%02x%02x%02x),attr=0x%X/%d,seq=%d",
                new Object[]{Integer.valueOf(this.msgId), this.msgName, Byte
                .valueOf(this.phoneBcd[0]), Byte.valueOf(this.phoneBcd[1]), Byte.valueOf(this
                .phoneBcd[2]), Byte.valueOf(this.phoneBcd[3]), Byte.valueOf(this.phoneBcd[4])
                , Byte.valueOf(this.phoneBcd[5]), Integer.valueOf(this.attributes), Integer
                .valueOf(this.attributes), Integer.valueOf(this.seq)});
        // With a 10-byte phone field all ten bytes are shown; attributes appear in both hex and
        // decimal.
        if (Config.phoneBcdLen == 10) {
            text = String.format("id(0x%X/%s),bcd(%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x),attr=0x%X/" +
                            "%d,seq=%d",
                    new Object[]{Integer.valueOf(this.msgId), this.msgName, Byte
                            .valueOf(this.phoneBcd[0]), Byte.valueOf(this.phoneBcd[1]), Byte
                            .valueOf(this.phoneBcd[2]), Byte.valueOf(this.phoneBcd[3]), Byte
                            .valueOf(this.phoneBcd[4]), Byte.valueOf(this.phoneBcd[5]), Byte
                            .valueOf(this.phoneBcd[6]), Byte.valueOf(this.phoneBcd[7]), Byte
                            .valueOf(this.phoneBcd[8]), Byte.valueOf(this.phoneBcd[9]), Integer
                            .valueOf(this.attributes), Integer.valueOf(this.attributes), Integer
                            .valueOf(this.seq)});
        }

        if (this.isMultiPackage()) {
            text = text + String
                    .format(",total:%d,number:%d", new Object[]{Integer.valueOf(this.totalPackages), Integer
                            .valueOf(this.packageNo)});
        }

        return text;
    }
}
