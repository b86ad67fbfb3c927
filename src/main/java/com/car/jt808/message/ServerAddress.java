/*
 * Decodes a received server address whose layout depends on static VendorConfig values, so those
 * must be set before construction.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.VendorConfig;

import java.util.Locale;

public final class ServerAddress extends BaseMessage {
	public String serverIp;
	public int tcpPort, udpPort;
	public int channel, type, bitStream;
	public int requestNum;

	public ServerAddress(JtMessage msg) {
		super(msg);
		PacketReader in = new PacketReader(body);
		// With client id 1008 the address is a fixed 64-byte string and both ports stay 0;
		// otherwise it is a length-prefixed string followed by two word ports.
		if (VendorConfig.clientId != 1008) {
			serverIp = in.readLengthPrefixedString();
			tcpPort = in.readWord();
			udpPort = in.readWord();
		} else {
			serverIp = in.readString(64);
		}
		channel = in.readByte();
		type = in.readByte();
		bitStream = in.readByte();
		// requestNum is read only for 905 versions 2019 or later that do not use client id 1003;
		// otherwise it stays 0.
		if (VendorConfig.is905 && VendorConfig.version905 >= 2019 && VendorConfig.clientId != 1003) {
			requestNum = in.readDword();
		}
	}

	/**
	 * Only types 2, 3 and 4 pass, so a type of 1 returns false.
	 */
	public final boolean isValidType() {
		return type == 2 || type == 3 || type == 4;
	}

	@Override
	public final String toString() {
		return super.toString() + String.format(Locale.getDefault(),
				"\n   serverIp:%s,tcpPort:%d,udpPort:%d,channel:%d,type:%d,bitStream:%d, requestNum:%d", serverIp,
				tcpPort, udpPort, channel, type, bitStream, requestNum);
	}
}
