/*
 * Parses a received body into a TerminalParamList, logging and swallowing any decode failure.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.VendorConfig;

public final class SetParamsCommand extends BaseMessage {
	/**
	 * Filled by parse during construction; after a failure it holds whatever decode stored before
	 * throwing.
	 */
	public final TerminalParamList params = new TerminalParamList();

	public SetParamsCommand(JtMessage msg) {
		super(msg);
		final boolean jt905 = VendorConfig.is905;
		parse();
	}

	public SetParamsCommand(JtMessage msg, boolean isCanbusDeviceParams) {
		super(msg);
		final boolean jt905 = VendorConfig.is905;
		parse();
	}

	/**
	 * Both constructors call this once, after super has set body.
	 */
	private void parse() {
		PacketReader in = new PacketReader(body);
		try {
			params.decode(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final String toString() {
		final StringBuilder info = new StringBuilder();
		info.append(super.toString());
		info.append(",params:").append(params.toString());
		return info.toString();
	}
}
