/*
 * Builds the terminal registration request. encodeBody writes province and city words, then
 * manufacturer, model and terminal id in fixed widths chosen by VendorConfig.version: 11, 30 and
 * 30 bytes from 2019 on, otherwise 5, 20 and 7. It then writes the plate colour byte, the plate
 * number, and optional extended or vendor fields.
 */
package com.car.jt808.message;

import pririmex.cn.live.LiveUrlManager;
import com.car.jt808.PacketWriter;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;
import com.car.log.SystemProps;

public final class TerminalRegister extends BaseMessage {
	public int province;
	public int city;
	public byte[] manufacturerId;
	public String model;
	public String terminalId;
	public byte[] terminalIdBytes;
	public int plateColor = 0;
	public String plateNumber;

	public String firmwareVersion;
	public String hardwareVersion;
	public byte [] deviceSn;


	public TerminalRegister() {
		super(0x100);
	}

	@Override
	public final void encodeBody(PacketWriter w) {
		// A null plate is replaced by "" in the field itself, so both branches below can test its
		// length.
		if( plateNumber == null )
			plateNumber = "";
		w.writeWord(province)
		.writeWord(city);

		if (VendorConfig.version >= 2019) {
			w.writeFixed(manufacturerId, 11, 0)
			.writeFixed(LiveUrlManager.padTo30Bytes(model.getBytes(), 30), 30, 0)
			.writeFixed(LiveUrlManager.padTo30Bytes(terminalId.getBytes(), 30), 30, 0);
		} else {
			w.writeFixed(manufacturerId, 5, 0)
			.writeString(model, 20, 0);

			// Client 1005 sends the id from the raw terminalIdBytes instead of the terminalId
			// string.
			if (VendorConfig.clientId == 1005) {
				w.writeFixed(terminalIdBytes, 7, 0);
			} else {
				w.writeString(terminalId, 7, 0);
			}
		}
		w.writeByte(plateColor);
		// 扩展注册格式：附带固件版本、硬件版本和设备序列号
		if (JT808.extendedRegistration) {
			// The extended form substitutes "123456" for an empty plate and stores it back in
			// plateNumber. It then writes the plate length-prefixed, followed by firmware,
			// hardware and the whole deviceSn array, which must be set.
			if( plateNumber.length() == 0 )
				plateNumber = "123456";
			w.writeLengthPrefixed(plateNumber);

			w.writeText(firmwareVersion);
			w.writeText(hardwareVersion);

			w.writeFixed(deviceSn,deviceSn.length, 0);

		} else {
			// The plain form also sends "123456" for an empty plate but leaves plateNumber as "".
			if( plateNumber.length() == 0 )
				w.writeText( "123456" );
			else
				w.writeText(plateNumber);

		}
		// With extraFlag 1, a 16-byte device id from the ro.device.id system property is appended,
		// falling back to a fixed value when the property is unset.
		if (VendorConfig.extraFlag == 1) {
			w.writeString(SystemProps.get("ro.device.id", "FFFFFFFFFFFFFFFF"), 16, 0);
		}
	}
	@Override
	public final String toString() {
		String man;
		try {
			// manufacturerId is decoded as GBK for display, and any failure, such as a null array,
			// prints N/A.
			man = new String(manufacturerId, MsgIdNames.gbkCharset);
		} catch (Exception e) {
			man = "N/A";
		}

		return super.toString()
		+ String
				.format("\n   province:%d,city:%d,manufacturer:%s,module:%s,id:%s,color:%d,license:%s",
						province, city, man, model, terminalId, plateColor,
						plateNumber);
	}
}
