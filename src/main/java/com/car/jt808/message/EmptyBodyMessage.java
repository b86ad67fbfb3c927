/*
 * An outgoing message with id 0x0003 whose body is encoded as zero bytes.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

public final class EmptyBodyMessage extends BaseMessage {
	public EmptyBodyMessage() {
		super(0x0003);
	}

	@Override
	public final void encodeBody(PacketWriter out) {
	}
}
