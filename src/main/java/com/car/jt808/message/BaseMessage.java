/*
 * Base for the message types. It names each message through MsgIdNames, using the given id when
 * building a message or the parsed header's msgId when wrapping a received JtMessage.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;

public class BaseMessage extends JtMessage {

    public BaseMessage(int id) {
        super(id, MsgIdNames.nameOf(id));
    }

    public BaseMessage(JtMessage msg) {
        super(msg);
        header.msgName = MsgIdNames.nameOf(header.msgId);
    }
}
