/*
 * Parses a text-to-speech request: a play-count byte, an interval byte, then a 250-byte text read
 * into ttsMsg. A read error is printed and leaves the fields not yet read unset, with ttsMsg null.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Locale;

public final class TtsPlayRequest extends BaseMessage {
    private int playTimes;
    private int playInterval;
    public String ttsMsg;

    public TtsPlayRequest(JtMessage jtMessage) {
        super(jtMessage);
        try {
            PacketReader pr = new PacketReader(this.body);
            playTimes = pr.readByte();
            playInterval = pr.readByte();
            ttsMsg = pr.readString(250);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        return super.toString() + String.format(Locale.getDefault(), "\n  playTimes:%d,playInterval=%d,ttsMsg=%s", playTimes, playInterval, ttsMsg);
    }
}
