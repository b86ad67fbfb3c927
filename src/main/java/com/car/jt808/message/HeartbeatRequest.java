/*
 * Outgoing heartbeat with message id 0x0002; encodeBody writes nothing, so the body is empty.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

/**
 * 0x0002	终端心跳消息体为空
 */
public final class HeartbeatRequest extends BaseMessage {
    public HeartbeatRequest() {
        super(0x0002);
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
    }
}
