/*
 * Builds the terminal authentication message 0x0102 from an auth code, device identity strings and
 * optional extra data.
 */
package com.car.jt808.message;

import android.util.Log;

import com.car.jt808.PacketWriter;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;
import com.car.log.SystemProps;
import app.util.BcdCodec;

public final class TerminalAuth extends BaseMessage {
	public String authCode;
	public String imei, softVersion;
	public byte[] extraBytes;
	public String extraString;

	public TerminalAuth(String authCode) {
		super(0x0102);
		this.authCode = authCode;
		// When auth is enabled the passed code is replaced: terminalId and the device serial are
		// concatenated, parsed as hex into bytes and formatted back into a hex string.
		if(VendorConfig.authEnabled){
			this.authCode = BcdCodec.toHexString(BcdCodec.hexToBytes(JT808.getInstance().getConfig().terminalId+JT808.getInstance().getDeviceSerial()));
		}
		this.imei = VendorConfig.telnumRaw;
		// Each property defaults to "", so with neither one set the version is "_".
		this.softVersion = SystemProps.get("ro.product.model", "") + "_" + SystemProps.get(
				"ro.product.fw_ver", "");
	}

	@Override
	public final void encodeBody(PacketWriter out) {
		byte[] b = authCode.getBytes(MsgIdNames.gbkCharset);
		Log.d("TerminalAuthMsg","encodeBody: authCode length="+b.length);
		// From version 2019 the body is a length byte, the GBK code, a 15-byte IMEI, a 20-byte
		// version field and optional extra info; earlier versions send only the code bytes.
		if (VendorConfig.version >= 2019) {
			// The prefix is the GBK byte count, not the character count.
			out.writeByte(b.length);
			out.writeFixed(b, b.length, 0);
			final byte[] ui = imei.getBytes();
			out.writeFixed(ui, 15, 0);
			out.writeFixed(softVersion.getBytes(), 20, 0);
			// With extra info on, extraString and extraBytes must be non-null, because
			// extraBytes.length is read.
			if (JT808.withExtraAuthInfo) {
				out.writeText(extraString);
				out.writeFixed(extraBytes, extraBytes.length, 0);
			}
		} else {
			out.writeFixed(b, b.length, 0);
		}
	}

	@Override
	public final String toString() {
		return super.toString() + "\n   authCode:" + authCode + " imei:" + imei + " softVersion:" + softVersion;	
	}
}
