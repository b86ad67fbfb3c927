/*
 * Parses a type byte and a two-byte BCD year-month into startTime, then derives endTime as exactly
 * one calendar month later.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * DateRangeMessage
 *
 */
public final class DateRangeMessage extends BaseMessage {
    private int type;
    public Date startTime;
    public Date endTime;

    public DateRangeMessage(JtMessage pkt) {
        super(pkt);

        PacketReader r = new PacketReader(body);
        type = r.readByte();
        startTime = r.readBcdDate(2, new SimpleDateFormat("yyMM"));

        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);
        // yyMM parsing sets the day to the first at midnight, so the end is midnight on the first
        // of the next month. Calendar carries December over into January of the following year.
        cal.add(Calendar.MONTH, 1);
        endTime = cal.getTime();
    }

    @Override
    public final String toString() {
        return super.toString()
                + String.format("\n  type:%x, startTime:%s, endTime: %s", type, startTime.toString(), endTime.toString());
    }

}
