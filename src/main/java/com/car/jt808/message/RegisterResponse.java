/*
 * Parses the registration reply: the echoed sequence word, a result byte, and an auth code whose
 * source depends on VendorConfig.extraFlag.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.VendorConfig;

import java.util.Locale;

/**
终端注册应答
 */
public final class RegisterResponse extends BaseMessage {
	public int result;
	public String authCode = "";
	private static final String[] resultNames = { "OK", "CarRegistered", "NoSuchCar", "TerminalRegistered", "NoSuchTerminal",
			"RESULT_CAR_TERM_NOT_MATCH", "RESULT_ALREADY_REGISTERED", "RESULT_EXCEPTION" };

	private int respSeq;
	public RegisterResponse(JtMessage pkt) {
		super(pkt);

		PacketReader r = new PacketReader(body);
		respSeq = r.readWord();
		result = r.readByte();
		// Unless extraFlag is 1, every remaining byte belongs to the auth code, and an empty
		// remainder gives "".
		if (VendorConfig.extraFlag != 1) {
			if (r.remaining() > 0)
				authCode = r.readString(r.remaining());
			else
				authCode = "";
		} else {
			// With extraFlag 1 no code is read. Results 0 and 6 set the placeholder "none", and
			// other results keep the empty default.
			if (result == 0 || result == 6) {
				authCode = "none";
			}
		}
	}

	@Override
	public final String toString() {
		// resultNames has eight entries, so results 0 to 7 get a name and anything else prints
		// unknown. For example, result 6 prints "6 RESULT_ALREADY_REGISTERED".
		return super.toString()
				+ String.format(
						Locale.getDefault(),
						"\n   respSeq:%d,result=%x %s,authCode=%s",
						respSeq, result, "" + (result >= 0 && result <= 7 ? resultNames[result] : "unknown"), authCode);
	}
}
