/*
 * Parses a vehicle control command whose first body byte is the command code. Any further bytes
 * are ignored, and toString prints the code in hex.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

public final class CarControlCommand extends BaseMessage {
    public int cmd;

    public CarControlCommand(JtMessage jtMessage) {
        super(jtMessage);
        this.cmd = new PacketReader(this.body).readByte();
    }

    public final String toString() {
        return super.toString() + String.format("\n  cmd:%x", new Object[]{Integer.valueOf(this.cmd)});
    }
}
