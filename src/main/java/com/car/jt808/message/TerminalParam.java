/*
 * Describes one terminal parameter and converts it between wire form and fields. typeOf maps an
 * id, the extended flag and vendor settings to a value kind: 1, 2 or 4 for fixed-width numbers, 5
 * or 6 for raw bytes, 99 for strings, and 0 when unknown. decode reads the id, a length byte and
 * the value, storing the value in numValue, bytesValue or strValue according to that kind.
 * TerminalParamList uses the same kinds when it encodes.
 */
package com.car.jt808.message;

import app.util.BcdCodec;
import pririmex.cn.live.LiveUrlManager;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;

import java.util.Arrays;
import java.util.Locale;

/**
 * 终端参数项
 *
 */
public final class TerminalParam {
	public int paramId;
	public String strValue;
	public int numValue;
	public byte[] bytesValue;

	public boolean extended = false;

	/**
	 * Each numeric kind equals its wire width in bytes. This lets decode compare the length byte
	 * directly with the kind, and lets the list encoder write the kind as the length.
	 */
	static final int PARAM_TYPE_BYTE = 1, PARAM_TYPE_WORD = 2,
			PARAM_TYPE_DWORD = 4, PARAM_TYPE_STRING = 99, PARAM_TYPE_BIN6 = 6,
			PARAM_TYPE_BIN5 = 5;


	/**
	 * 返回终端参数项的数据类型，无法识别时返回0
	 */
	public static int typeOf(int paramId, boolean extended) {
		// Checks run top to bottom and the first match wins, so a later, wider range only covers
		// ids that earlier checks did not claim.
		if (paramId > 0 && paramId <= 0x07)
			return PARAM_TYPE_DWORD;

		if (paramId == 0x08)
			return PARAM_TYPE_WORD;

		if (0x09 <= paramId && paramId <= 0x0d)
			return PARAM_TYPE_STRING;
		if (0x10 <= paramId && paramId <= 0x17)
			return PARAM_TYPE_STRING;

		if (0x19 == paramId) {
			return PARAM_TYPE_DWORD;
		}
		// This check sits before the wider 0x18..0x30 dword range, so 0x1a to 0x1f return 0 while
		// 0x18 and 0x20 to 0x30 stay dwords.
		if (0x1a <= paramId && paramId <= 0x1f) {
			return 0;
		}
		if (0x18 <= paramId && paramId <= 0x30) {
			return PARAM_TYPE_DWORD;
		}
		if (0x40 <= paramId && paramId <= 0x44) {
			return PARAM_TYPE_STRING;
		}
		if (0x45 <= paramId && paramId <= 0x47) {
			return PARAM_TYPE_DWORD;
		}
		if (0x48 <= paramId && paramId <= 0x49) {
			return PARAM_TYPE_STRING;
		}
		if (0x4a == paramId)
		{
			return extended ? PARAM_TYPE_STRING : 0;
		}
		if (0x4b == paramId)
		{
			return extended ? PARAM_TYPE_BYTE : 0;
		}
		if (0x50 <= paramId && paramId <= 0x5a) {
			return PARAM_TYPE_DWORD;
		}
		if (0x5b <= paramId && paramId <= 0x5e) {
			return PARAM_TYPE_WORD;
		}

		// 0x75 and 0x76 are six raw bytes and 0x77 to 0x7c are unknown. The rest of 0x64..0x80
		// (0x64 to 0x74 and 0x7d to 0x80) falls to dword.
		if (0x75 == paramId || 0x76 == paramId) {
			return PARAM_TYPE_BIN6;
		}
		if (0x75 <= paramId && paramId <= 0x7c) {
			return 0;
		}
		if (0x64 <= paramId && paramId <= 0x80)
		{
			return PARAM_TYPE_DWORD;
		}
		if (0x81 == paramId || 0x82 == paramId)
		{
			return PARAM_TYPE_WORD;
		}
		// 0x0f is typed here rather than with the low ids. Gaps such as 0x0e, 0x31 to 0x3f and
		// 0x5f to 0x63 fall through to 0.
		if (0x0f == paramId || 0x83 == paramId)
		{
			return PARAM_TYPE_STRING;
		}
		if (0x84 == paramId)
		{
			return PARAM_TYPE_BYTE;
		}

		// 以下参数只在扩展模式下有效
		if (0x90 == paramId) {
			return extended ? PARAM_TYPE_BIN6 : 0;
		}
		if (0x91 == paramId) {
			return extended ? PARAM_TYPE_BIN5 : 0;
		}
		// In extended mode 0x94 is six raw bytes and 0x92, 0x93, 0x95, 0x96 and 0x97 are strings.
		// Without the extended flag all six ids come back as 0.
		if (0x92 <= paramId && paramId <= 0x97 && extended) {
			return 0x94 == paramId ? PARAM_TYPE_BIN6 : PARAM_TYPE_STRING;
		}

		// 特定客户的参数
		if (VendorConfig.clientId == 1001) {
			// For client 1001, 0xf006 is a byte and 0xf007 is six raw bytes. Under client 20001
			// the same ids are a byte and a word.
			if (0xf006 == paramId)
			{
				return PARAM_TYPE_BYTE;
			} else if (0xf007 == paramId)
			{
				return PARAM_TYPE_BIN6;
			}
		}
		// These two ids are six raw bytes for every client.
		if (0xf364 == paramId || 0xf365 == paramId) {
			return PARAM_TYPE_BIN6;
		}
		// For client 20001, ids outside the four lists below continue on to the shared checks that
		// follow.
		if (VendorConfig.clientId == 20001) {
			if (0xf001 == paramId || 0xf00a == paramId) {
				return PARAM_TYPE_BIN6;
			}
			else if (0xf002 == paramId || 0xf003 == paramId || 0xf004 == paramId || 0xf006 == paramId || 0xf00c == paramId) {
				return PARAM_TYPE_BYTE;
			}
			else if (0xf007 == paramId || 0xf008 == paramId || 0xf009 == paramId || 0xf00b == paramId || 0xf00d == paramId) {
				return PARAM_TYPE_WORD;
			}
			else if (0xf101 == paramId || 0xf102 == paramId || 0xf105 == paramId) {
				return PARAM_TYPE_STRING;
			}
		}
		// 0xfff1 and 0xff01 through 0xff0b are raw bytes for every client and mode.
		if (0xfff1 == paramId || (paramId >= 0xff01 && paramId <= 0xff0B)) {
			return PARAM_TYPE_BIN6;
		}
		return 0;
	}

	/**
	 * Returns null for an unknown kind, or for a numeric kind whose length byte differs from its
	 * width. In both cases the len value bytes are still consumed, so the reader stays aligned on
	 * the next parameter. For example, a dword id sent with length 2 is logged, its two bytes are
	 * dumped, and null is returned.
	 */
	public static TerminalParam decode(PacketReader r, boolean extended) {
		TerminalParam p = new TerminalParam();
		p.extended = extended;

		// Normal mode uses four-byte ids and extended mode two-byte ids, and typeOf is called with
		// the same flag.
		if (!extended)
			p.paramId = r.readDword();
		else
			p.paramId = r.readWord();

		int type = typeOf(p.paramId, extended);
		int len = r.readByte();

		Logger.error("jt808TerminalParam", String.format(Locale.getDefault(),  
				"    param id=0x%X,type=%d,len:%d", p.paramId, type, len));

		switch (type) {
		case PARAM_TYPE_DWORD:
		case PARAM_TYPE_WORD:
		case PARAM_TYPE_BYTE:
			if (len != type) {
				Logger.info("jt808TerminalParam",
						String.format(
								"bad param length: id:0x%X,len=%d,expected:%d",
								p.paramId, len, type));
				byte[] dump = r.readBytes(len);
				BcdCodec.dumpHex(dump, 0, dump.length, null);

				return null;
			}

			if (type == PARAM_TYPE_BYTE)
				p.numValue = r.readByte();
			if (type == PARAM_TYPE_WORD)
				p.numValue = r.readWord();
			if (type == PARAM_TYPE_DWORD)
				p.numValue = r.readDword();

			break;

		// Kinds 5 and 6 copy len raw bytes, so the actual size comes from the wire, not from the
		// kind.
		case 5:
		case PARAM_TYPE_BIN6:
			p.bytesValue = r.readBytes(len);
			break;

		case PARAM_TYPE_STRING:
			p.strValue = r.readString(len);
			break;

		default:
			Logger.info("jt808TerminalParam",
					String.format("unknown terminal param,id:0x%X,type:%d,len=%d",
							p.paramId, type, len));

			byte[] dump = r.readBytes(len);
			BcdCodec.dumpHex(dump, 0, dump.length, null);

			return null;
		}

		return p;
	}

	@Override 
	public final String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("id:").append(String.format("0x%X", paramId)).append(",");

		// The kind is recomputed from the id and flag rather than stored, so the printed form
		// follows the current vendor settings.
		int type = typeOf(paramId, extended);
		switch (type) {
		case PARAM_TYPE_DWORD:
			sb.append("dword:").append(numValue);
			break;
		case PARAM_TYPE_WORD:
			sb.append("word:").append(numValue);
			break;
		case PARAM_TYPE_BYTE:
			sb.append("byte:").append(numValue);
			break;
		case PARAM_TYPE_BIN6:
			sb.append("byte[]:").append(Arrays.toString(bytesValue));
			break;
		case PARAM_TYPE_BIN5:
			sb.append("Length5:0x").append(LiveUrlManager.toHexDump(bytesValue));
			break;
		case PARAM_TYPE_STRING:
			sb.append("str:").append(strValue);
			break;
		default:
			// Unknown kinds print both numValue and strValue, since either may have been set.
			sb.append("unknown:").append(numValue).append("|").append(strValue);
			break;
		}

		return sb.toString();
	}

	/**
	 * 行车视频录像分辨率
	 *
	 * @param value
	 * 1 :352 × 288,
	 * 3 :720 * 480,
	 * 6 :1280 * 720,
	 * 7 :1920 * 1080
	 */
	public static String getResolution( int value ){

		// Returns "" for any code not listed, including 2, 4 and 5.
		String result = "";

		switch( value ){
			case 1:
				result = "352x288";
				break;
			case 3:
				result = "720x480";
				break;
			case 6:
				result = "1280x720";
				break;
			case 7:
				result = "1920x1080";
				break;
		}

		return result;

	}

	/**
	 *  视频分辨率扩展
	 *
	 * @param value
	 * 1: 352 × 288
	 * 2: 704 * 288
	 * 3: 704 * 576
	 * 4: 640 * 480
	 * 5: 1280 * 720
	 * 6: 1920 * 1080
	 */
	public static String getResolutionExt( int value ){
		// Codes outside 1 to 6 return "". Note that 6 means 1920x1080 here, while getResolution
		// uses 7 for that size.
		String result = "";

		switch( value ){
			case 1:
				result = "352x288";
				break;
			case 2:
				result = "704x288";
				break;
			case 3:
				result = "704x576";
				break;
			case 4:
				result = "640x480";
				break;
			case 5:
				result = "1280x720";
				break;
			case 6:
				result = "1920x1080";
				break;
		}

		return result;
	}

}
