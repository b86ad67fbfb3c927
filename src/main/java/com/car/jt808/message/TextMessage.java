/*
 * Parses a text message whose body always starts with a flags byte. With VendorConfig.extraFlag 1
 * a type byte and a dword id follow; otherwise the rest of the body is the message text.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.VendorConfig;

public final class TextMessage extends BaseMessage {
    public int type;
    public int id;
    public int flags;
    public String message = "";

    public boolean extended = VendorConfig.is905;

    public TextMessage(JtMessage pkt) {
        super(pkt);
        parse();
    }

    public TextMessage(JtMessage pkt, boolean extended) {
        super(pkt);
        this.extended = extended;
        parse();
    }

    private void parse() {
        PacketReader r = new PacketReader(body);
        flags = r.readByte();

        // Under extraFlag 1 the message stays "", and in the other layout type and id stay 0.
        if (VendorConfig.extraFlag == 1) {
            type = r.readByte();
            id = r.readDword();

        } else {
            message = r.readString(r.remaining());
        }
    }

    @Override
    public final String toString() {
        // extraFlag is checked again here, so the printed fields match what the constructor filled
        // only while that setting is unchanged.
        if (VendorConfig.extraFlag == 1) {
            return super.toString()
                    + String.format(//
                    "\n  flags:%x,type=%x,id=%d", //
                    flags, type, id);
        } else {
            return super.toString()
                    + String.format(//
                    "\n  flags:%x,message=%s", //
                    flags, message);
        }
    }
}
