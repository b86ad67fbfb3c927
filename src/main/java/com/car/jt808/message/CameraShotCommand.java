/*
 * Parses a camera capture command made of a channel byte, cmd and time words, a save flag, a
 * resolution byte and five further single bytes. A read failure is printed and recorded in
 * parseFailed instead of being thrown. Fields after the failure stay 0, so parseFailed lets a
 * caller tell a complete parse from a partial one.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

public final class CameraShotCommand extends BaseMessage {
    public boolean parseFailed = false;
    public int channel;
    public int cmd;
    public int time;
    public int saveFlag;
    private int resolution;
    private int others1;
    private int others2;
    private int others3;
    private int others4;
    private int others5;

    public CameraShotCommand(JtMessage jtMessage) {
        super(jtMessage);
        try {
            PacketReader pr = new PacketReader(body);
            channel = pr.readByte();
            cmd = pr.readWord();
            time = pr.readWord();
            saveFlag = pr.readByte();
            resolution = pr.readByte();
            others1 = pr.readByte();
            others2 = pr.readByte();
            others3 = pr.readByte();
            others4 = pr.readByte();
            others5 = pr.readByte();
        } catch (Exception e) {
            e.printStackTrace();
            parseFailed = true;
        }
    }

    @Override
    public final String toString() {
        return super.toString() + String.format("\n   channel:%d,cmd=0x%x,time=%d,saveFlag=%d,resolution=%d,others(%d/%d/%d/%d/%d)", channel, cmd, time, saveFlag, resolution, others1, others2, others3, others4, others5);
    }
}
