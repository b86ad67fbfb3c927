/*
 * Decodes a command byte followed by a string that takes up the rest of the body.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Locale;

public final class ParamsCommand extends BaseMessage {
	public int cmd;
	public boolean parseFailed = false;
	public String params;

	public ParamsCommand(final JtMessage msg) {
		super(msg);
		try {
			final PacketReader in = new PacketReader(body);
			cmd = in.readByte();
			params = in.readString(in.remaining());
		} catch (final Exception e) {
			e.printStackTrace();
			parseFailed = true;
		}
	}

	@Override
	public final String toString() {
		return super.toString() + String.format(Locale.getDefault(), "\n  cmd:%d,params=%s", cmd, params);
	}
}
