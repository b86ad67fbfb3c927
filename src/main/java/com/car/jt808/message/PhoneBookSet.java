/*
 * Decodes a phone book body: a count byte, then repeated entries of a flag byte and
 * zero-terminated name and phone strings until the body is used up.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import pririmex.cn.live.LiveUrlManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PhoneBookSet extends BaseMessage {
	private int totalNum;
	private List<PhoneEntry> phoneList = new ArrayList<>();

	public static final class PhoneEntry {
		public PhoneEntry(int flag, String name, String phone) {
		}
	}

	public PhoneBookSet(JtMessage msg) {
		super(msg);
		parse();
	}

	private void parse() {
		try {
			PacketReader in = new PacketReader(body);
			totalNum = in.readByte();
			// The loop is driven by the remaining bytes, not by totalNum, so the two may disagree.
			while (in.remaining() > 0) {
				int flag = in.readByte();
				String name = LiveUrlManager.readZeroTerminatedString(in);
				String phone = LiveUrlManager.readZeroTerminatedString(in);
				phoneList.add(new PhoneEntry(flag, name, phone));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final String toString() {
		StringBuilder info = new StringBuilder();
		info .append(super.toString()).append(String.format(Locale.getDefault(), "\n  totalNum:%d,phoneList=%s", totalNum, phoneList));
		return info.toString();
	}
}
