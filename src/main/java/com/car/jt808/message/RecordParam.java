/*
 * Parses a recording command body of four fixed fields in five bytes: a start byte, a two-byte
 * duration, a save flag byte and a sample byte.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

/**
 * Message: RecordParam
 */
public final class RecordParam extends BaseMessage {
    public int start;
    public int duration;
    public int saveFlag;
    private int sample;

    public RecordParam(JtMessage pkt) {
        super(pkt);

        PacketReader r = new PacketReader(body);
        start = r.readByte();
        duration = r.readWord();
        saveFlag = r.readByte();
        sample = r.readByte();

    }

    @Override
    public final String toString() {
        return super.toString() + String.format("\n\t\tstart=%d, duration=%d, saveFlag=%d, sample=%d", start ,duration,
                saveFlag,sample);
    }

}
