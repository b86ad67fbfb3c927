/*
 * Parses a body holding a length-prefixed URL followed by a one-byte channel id; the URL's length
 * fixes where the channel byte sits.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Locale;

public final class UrlMessage extends BaseMessage {
	public String url;
	public int channelId;

	public UrlMessage(JtMessage pkt) {
		super(pkt);

		PacketReader r = new PacketReader(body);
		url = r.readLengthPrefixedString();
		channelId = r.readByte();
	}

	@Override
	public final String toString() {
		return super.toString()
				+ String.format(Locale.getDefault(), "\n   url:%s, channelId:%d",
						url, channelId);
	}

}
