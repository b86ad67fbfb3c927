/*
 * Decodes a received channel close notice into a channel id, a command byte, a close type byte and
 * an optional bit stream byte.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

public final class ChannelCloseNotice extends BaseMessage {
	public int channelId, cmd;
	private int closeType;
	private int bitStream;

	public ChannelCloseNotice(JtMessage msg) {
		super(msg);
		PacketReader in = new PacketReader(body);
		channelId = in.readByte();
		cmd = in.readByte();
		closeType = in.readByte();
		// The bit stream byte is read only when exactly one byte is left, so a 3-byte body leaves
		// bitStream at 0.
		if (in.remaining() == 1) {
			bitStream = in.readByte();
		}
	}

	@Override
	public final String toString() {
		return super.toString() + String.format("\n   channelId:%d,cmd:%d,closeType:%d,bitStream:%d", channelId, cmd, closeType, bitStream);
	}
}
