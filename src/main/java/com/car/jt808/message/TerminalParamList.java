/*
 * Holds terminal parameters keyed by id and moves them to and from the wire. In normal mode decode
 * reads a count-prefixed list; in extended mode it reads parameters until the reader is empty.
 * Either way it drops entries that TerminalParam.decode rejects. encode writes the map back in the
 * matching form. The methods synchronize on the list, and a later put for the same id replaces the
 * earlier entry.
 */
package com.car.jt808.message;

import android.util.Log;

import com.car.jt808.PacketReader;
import com.car.jt808.PacketWriter;
import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 终端参数列表消息
 *
 */
public final class TerminalParamList {
	public final HashMap<Integer, TerminalParam> params = new HashMap<Integer, TerminalParam>();

	// 扩展模式下参数列表不带参数个数
	public boolean extendedMode = VendorConfig.is905;

	/**
	 * The value stored must suit typeOf for the id. encode picks numValue, bytesValue or strValue
	 * by the id's kind, not by which put method was called.
	 */
	public final synchronized void putInt(int paramId, int value) {
		TerminalParam p = new TerminalParam();
		p.paramId = paramId;
		p.numValue = value;

		params.put(paramId, p);
	}

	public final synchronized void putString(int paramId, String value) {
		TerminalParam p = new TerminalParam();
		p.paramId = paramId;
		// A null string is stored as "" so encode can always take its bytes.
		p.strValue = value == null ? "" : value;

		params.put(paramId, p);
	}

	public final synchronized void putBytes(int paramId, byte[] value) {
		TerminalParam p = new TerminalParam();
		p.paramId = paramId;
		p.bytesValue = value;

		params.put(paramId, p);
	}

	public final synchronized byte[] getBytes(int paramId, byte [] defaultValue) {
		TerminalParam p = params.get(paramId);

		if (p == null)
			return defaultValue;

		// A present entry without bytes yields a one-byte zero array rather than the default.
		return p.bytesValue != null ? p.bytesValue : new byte[1];
	}

	private synchronized void put(TerminalParam param) {
		params.put(param.paramId, param);
	}

	// 参数不存在时返回默认值
	public final synchronized int getInt(int paramId, int defaultValue) {
		TerminalParam p = params.get(paramId);

		if (p == null)
			return defaultValue;

		// An entry stored through putString or putBytes returns numValue 0 here.
		return p.numValue;
	}

	public final synchronized String getString(int paramId, String defaultValue) {
		TerminalParam p = params.get(paramId);

		if (p == null)
			return defaultValue;

		// Returns null for an entry present without a string, such as one stored by putInt.
		return p.strValue;
	}

	/**
	 * Copies every entry of the argument into this list, replacing entries with the same id, and
	 * returns how many were copied. The TerminalParam objects themselves are shared between the
	 * two lists.
	 */
	public final synchronized int mergeFrom(TerminalParamList dst) {
		int i = 0;

		//  TerminalParam, one by one
		for (Map.Entry<Integer, TerminalParam> e : dst.params.entrySet()) {
			put(e.getValue());
			i++;
		}

		return i;

	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();

		synchronized (this) {
			// Entries print in HashMap iteration order, not id order.
			for (Map.Entry<Integer, TerminalParam> e : params.entrySet()) {
				sb.append("\n     ");
				sb.append(e.getValue().toString());
			}
		}

		return sb.toString();
	}

	public final synchronized void decode(PacketReader r) {
		if (!extendedMode) {
			// Normal mode starts with a one-byte count. Entries that decode to null are skipped
			// but their bytes are still consumed, so later entries stay aligned.
			int paramCount = r.readByte();
			Logger.warn("jt808TermParamList", "total param count:" + paramCount);

			for (int i = 0; i < paramCount; i++) {
				TerminalParam p = TerminalParam.decode(r, extendedMode);
				if (p != null) {
					put(p);

					Logger.error("jt808TermParamList",
							"add param:" + p.toString());
				}
			}
		} else {
			// Extended mode has no count, so parsing stops only when the reader is empty. The list
			// must therefore end the body.
			while (r.remaining() > 0) {
				TerminalParam p = TerminalParam.decode(r, extendedMode);
				if (p != null) {
					put(p);
					Logger.error("jt808TermParamList",
							"add param:" + p.toString());
				}
			}
		}
	}

	public final synchronized void encode(PacketWriter w) {
		if (!extendedMode)
			w.writeByte(params.size());

		for (Map.Entry<Integer, TerminalParam> e : params.entrySet()) {
			TerminalParam p = e.getValue();

			Log.d("jt808TermParamList","encode: TerminalParam id=" + p.paramId);

			// Setting extended here makes typeOf use the same mode as the id width written on the
			// next line.
			p.extended = extendedMode;
			if (extendedMode) w.writeWord(p.paramId); else w.writeDword(p.paramId);

			switch (TerminalParam.typeOf(p.paramId, p.extended)) {
			case TerminalParam.PARAM_TYPE_BYTE:
				// Each numeric kind writes its width as the length byte and then the value. For
				// example, a word parameter becomes length 2 followed by two bytes.
				w.writeByte(TerminalParam.PARAM_TYPE_BYTE).writeByte(p.numValue);
				break;
			case TerminalParam.PARAM_TYPE_WORD:
				w.writeByte(TerminalParam.PARAM_TYPE_WORD).writeWord(p.numValue);
				break;
			case TerminalParam.PARAM_TYPE_DWORD:
				w.writeByte(TerminalParam.PARAM_TYPE_DWORD).writeDword(p.numValue);
				break;
			case TerminalParam.PARAM_TYPE_BIN6:
			case 5:
				// Raw values use their actual array length, which may differ from 5 or 6.
				w.writeByte(p.bytesValue.length).writeFixed(p.bytesValue, p.bytesValue.length, 0);
				break;
			case TerminalParam.PARAM_TYPE_STRING:
				// Strings are encoded with the GBK charset, and the length byte counts encoded
				// bytes rather than characters.
				byte[] data = p.strValue.getBytes(MsgIdNames.gbkCharset);

				w.writeByte(data.length).writeFixed(data, data.length, 0);
				break;
			default:
				// An id with no known kind under the current mode and vendor settings stops
				// encoding with an exception, and any entries already written remain in the
				// writer.
				throw new RuntimeException("Unsupport param id:" + p.paramId + ",type:" + TerminalParam.typeOf(p.paramId,p.extended));
			}
		}
	}

}
