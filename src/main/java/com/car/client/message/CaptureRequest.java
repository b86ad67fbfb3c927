package com.car.client.message;

import com.car.jt808.JtMessage;
import com.car.jt808.message.BaseMessage;

/**
 * 0x5004 (vendor): starts a capture. MsgProcess answers 0x0001(0) first and then hands it to the
 * listener. The body is kept as received.
 */
public final class CaptureRequest extends BaseMessage {
    public CaptureRequest(JtMessage msg) {
        super(msg);
    }
}
