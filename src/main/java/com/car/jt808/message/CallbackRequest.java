/*
 * Parses a callback request: one flags byte, then the rest of the body read as the phone number
 * string. toString prints the flags in hex.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

public final class CallbackRequest extends BaseMessage {
    private int flags;
    public String phoneNumber;

    public CallbackRequest(JtMessage jtMessage) {
        super(jtMessage);
        PacketReader pr = new PacketReader(body);
        flags = pr.readByte();
        // Reading remaining() lets the phone number take any length up to the end of the body.
        phoneNumber = pr.readString(pr.remaining());
    }

    @Override
    public final String toString() {
        return super.toString() + String.format("\n  flags:%x,phone=%s", flags, phoneNumber);
    }
}
