/*
 * Decodes a video resource query whose field order depends on the message id. For 0x9505 the type
 * bytes and the channel come before the flags and times; for any other id the channel and times
 * come first.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Date;

public final class VideoResourceInfo extends BaseMessage {
	private int messageId;
	public int channelId;
	public Date startTime, endTime;
	private long flags;
	private int avType, streamType, storageType;

	public VideoResourceInfo(JtMessage msg) {
		super(msg);
		messageId = msg.header.msgId;
		final PacketReader in = new PacketReader(body);
		if (messageId == 0x9505) {
			avType = in.readByte();
			streamType = in.readByte();
			storageType = in.readByte();
			channelId = in.readByte();
			for (int i = 0; i < 8; i++) {
				final long b = in.readByte();
				// Byte i lands at bit 8*i, so bytes 01 02 followed by zeros give 1 + 0x200 = 513.
				flags |= b << (i << 3);
			}
			startTime = in.readBcdTimestamp();
			endTime = in.readBcdTimestamp();
		} else {
			channelId = in.readByte();
			startTime = in.readBcdTimestamp();
			endTime = in.readBcdTimestamp();
			// The 8 flag bytes are assembled low byte first, the same way as in the 0x9505 branch.
			for (int i = 0; i < 8; i++) {
				final long b = in.readByte();
				flags |= b << (i << 3);
			}
			avType = in.readByte();
			streamType = in.readByte();
			storageType = in.readByte();
		}
	}

	@Override
	public final String toString() {
		return super.toString() + "\n   channelId:" + channelId + ",startTime:" + startTime + ",endTime:" + endTime + ",flags:" + flags + ",avType:" + avType + ",streamType:" + streamType + ",storageType:" + storageType;
	}
}
