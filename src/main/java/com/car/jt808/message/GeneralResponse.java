/*
 * Builds a reply of id 0x0001 that echoes a received message's sequence number and id, together
 * with a result code.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;

import java.util.Locale;

public final class GeneralResponse extends BaseMessage {
	private int reqSeq, reqMsgId, result;

	public GeneralResponse(JtMessage msg, int result) {
		super(0x0001);
		reqSeq = msg.header.seq;
		reqMsgId = msg.header.msgId;
		this.result = result;
	}

	@Override
	public final void encodeBody(PacketWriter out) {
		// The body order is request sequence, then request id, then one result byte.
		out.writeWord(reqSeq).writeWord(reqMsgId).writeByte(result);
	}

	@Override
	public final String toString() {
		return super.toString() + String.format(Locale.getDefault(), " reqSeq=%d, reqMsgId=%#03x/%s, result=%d", reqSeq, reqMsgId,
				MsgIdNames.nameOf(reqMsgId), result);
	}
}
