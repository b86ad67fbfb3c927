/*
 * Decodes an incoming body into a display switch byte, a display time word and all remaining bytes
 * as secret data; toString prints the three values.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import java.util.Arrays;
import java.util.Locale;

public final class DisplaySecretInfo extends BaseMessage {
    private int displaySwitch;
    private int displayTime;
    private byte[] secretData;

    public DisplaySecretInfo(JtMessage msg) {
        super(msg);
        // Any read failure is printed and swallowed, so fields read before it keep their values
        // and the rest stay 0 or null.
        try {
            PacketReader r = new PacketReader(this.body);
            this.displaySwitch = r.readByte();
            this.displayTime = r.readWord();
            this.secretData = r.readBytes(r.remaining());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        return super.toString() + String.format(Locale.getDefault(),
                "\n  displaySwitch:%d,displayTime:%s,secretData:%s", this.displaySwitch, this.displayTime, Arrays.toString(this.secretData));
    }
}
