/*
 * Parses an incoming alarm event body in fixed order: a dword alarm id, a BCD timestamp, then
 * channel, flags, type and level as single bytes. toString formats them with the default locale.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Date;
import java.util.Locale;

public final class AlarmEvent extends BaseMessage {
    public int alarmId;
    public Date time;
    public int channelId;
    public int flags;
    public int alarmType;
    public int alarmLevel;


    public AlarmEvent(JtMessage jtMessage) {
        super(jtMessage);
        PacketReader pr = new PacketReader(body);
        // The fields are read back to back with no length checks here, so the body must hold the
        // dword, the timestamp and four more bytes.
        alarmId = pr.readDword();
        time = pr.readBcdTimestamp();
        channelId = pr.readByte();
        flags = pr.readByte();
        alarmType = pr.readByte();
        alarmLevel = pr.readByte();
    }

    @Override
    public final String toString() {
        return super.toString() + String.format(Locale.getDefault(), "\n  alarmID:%d,time=%s,channelID=%d,flags=%d,alarmType=%d,alarmLevel=%d", alarmId, time.toString(), channelId, flags, alarmType, alarmLevel);
    }
}
