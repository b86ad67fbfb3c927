package com.car.canbus;

public final class CanFrame {
	/**
	 * can frame id
	 */
	public long id;

	/**
	 * data section length.
	 */
	private int dlc;
	/** frame data */
	public byte[] data;

	public CanFrame(long id, int dlc, byte[] data) {
		this.id = id;
		this.dlc = dlc;
		if (data == null)
			this.data = new byte[8];
		else
			this.data = data;
	}

	/** creates a frame with empty data */
	public CanFrame(long id, int dlc) {
		this(id, dlc, null);
	}

	/** a copy with its own data array */
	CanFrame copy() {
		return new CanFrame(id, dlc, data == null ? null : data.clone());
	}

	/**
	 * print bytes to hex string
	 * 
	 * @param data
	 *            the buffer
	 */
	private static String toHex(byte[] data) {
		String result = null;
		if (data != null) {
			int size = data.length;
			int offset = 0;
			String h = "";
			int len = size;
			if (data != null) {
				for (int i = offset; i < offset + len; i++) {
					String temp = Integer.toHexString(data[i] & 0xFF);
					if (temp.length() == 1) {
						temp = "0" + temp;
					}
					h = h + temp.toUpperCase();
				}
			}
			result = h;
		}

		return result;
	}

	@Override
	public String toString() {
		String s = "";
		if ((id & 0xffffffff80000000L) > 0) {
			s += String.format("", id);
		} else {
			s += String.format("",
					id);
		}
		s += "" + dlc + ", data=" + toHex(data);
		return s;
	}

}
