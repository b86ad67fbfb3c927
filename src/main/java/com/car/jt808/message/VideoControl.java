/*
 * Parses a playback control body of channel, command and ratio bytes, which may be followed by a
 * BCD timestamp.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Date;
import java.util.Locale;

public final class VideoControl extends BaseMessage {
	private int channel;
	public int cmd;
	public int ratio;
	public Date position = new Date();

	public VideoControl(JtMessage pkt) {
		super(pkt);

		PacketReader r = new PacketReader(body);
		channel = r.readByte();
		cmd = r.readByte();
		ratio = r.readByte();

		// The position is read only when exactly six bytes remain. Any other remainder leaves
		// position at the time the object was constructed.
		if (r.remaining() == 6)
			position = r.readBcdTimestamp();
	}

	@Override
	public final String toString() {
		return super.toString()
				+ String.format(
						Locale.getDefault(),
						"\n   channel:%d,cmd:%d,ratio:%d,position:%s",
						channel, cmd, ratio,  position.toString());
	}
}
