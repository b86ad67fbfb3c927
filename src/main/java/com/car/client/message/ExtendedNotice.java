package com.car.client.message;

import com.car.jt808.JtMessage;
import com.car.jt808.message.BaseMessage;

/**
 * 0x8E10 (vendor): it is only logged. The body is kept as received.
 */
public final class ExtendedNotice extends BaseMessage {
    public ExtendedNotice(JtMessage msg) {
        super(msg);
    }
}
