/*
 * Decodes a received packet loss report made of a channel id byte and a loss byte.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Locale;

public final class PacketLossReport extends BaseMessage {
	private int channelId, packetLoss;

	public PacketLossReport(JtMessage msg) {
		super(msg);
		PacketReader in = new PacketReader(body);
		channelId = in.readByte();
		// The loss value is kept raw in hundredths, as the toString label shows, so 25 means 0.25.
		packetLoss = in.readByte();
	}

	@Override
	public final String toString() {
		return super.toString() + String.format(Locale.getDefault(), "\n   channelId:%d,packetLoss:%d(need x0.01)",
				channelId, packetLoss);
	}
}
