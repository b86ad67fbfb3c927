package com.car.client.message;

import com.car.jt808.JtMessage;
import com.car.jt808.message.BaseMessage;

/**
 * 0x6602 (vendor): it reaches the listener only, and nothing is answered. The body is kept as
 * received.
 */
public final class HeartbeatReply extends BaseMessage {
    public HeartbeatReply(JtMessage msg) {
        super(msg);
    }
}
