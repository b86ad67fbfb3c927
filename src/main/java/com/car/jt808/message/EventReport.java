/*
 * Outgoing event report, message id 0x0301, whose body is the single event id byte given to the
 * constructor.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

/**
 * 0x0301	事件报告
 */
public final class EventReport extends BaseMessage {
    /**
     * 事件ID(8位)
     */
    private int eventId;

    public EventReport(int eventId) {
        super(0x0301);
        this.eventId = eventId;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        writer.writeByte(eventId);
    }

    @Override
    public final String toString() {
        return (super.toString()
                + "\n   eventID:" + eventId);
    }
}
