/*
 * Builds message 0x0B03 from a location, a certificate string and byte fields that the setters
 * copy from fixed offsets of a source record.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;
import pririmex.cn.live.LiveUrlManager;

public final class VehicleIdentityReport extends BaseMessage {
	public final LocationReport location = new LocationReport();
	/**
	 * Holds sixteen '0' characters until a caller sets it.
	 */
	public String certificate = "0000000000000000";
	private byte[] driverCertification = new byte[19];
	private byte[] licensePlateNum = new byte[9];
	private byte[] upTime = new byte[6];

	public VehicleIdentityReport() {
		super(0x0B03);
	}

	public final void setDriverCertification(byte[] b, int begin, int size) {
		// Copies bytes 20 to 38; 39 is the smallest length that holds them, and shorter or null
		// input leaves the field unchanged.
		if (b == null || b.length < (39)) return;
		System.arraycopy(b, (16 + 4), driverCertification, 0, Math.min(driverCertification.length, 19));
	}

	public final void setLicensePlateNum(byte[] b, int begin, int size) {
		if (b == null || b.length < (16)) return;
		// Copies bytes 9 to 15 into the first 7 of the 9-byte field.
		System.arraycopy(b, 9, licensePlateNum, 0, Math.min(7, licensePlateNum.length));
	}

	public final void setUpTime(byte[] b, int begin) {
		if (b == null || b.length < (16 + 29)) return;
		// Copies bytes 39 to 44, so the source needs at least 45 bytes.
		System.arraycopy(b, 39, upTime, 0, upTime.length);
	}

	@Override
	public final void encodeBody(PacketWriter out) {
		location.location.encode(out);
		out.writeText(certificate);
		out.writeFixed(driverCertification, driverCertification.length, 0);
		// Only a width of 6 is passed for the plate field.
		out.writeFixed(licensePlateNum, 6, 0);
		out.writeFixed(upTime, upTime.length, 0);
	}

	@Override
	public final String toString() {
		return super.toString() + String.format("\n   certificate:%s," + "driverCertification:%s,licensePlateNum:%s,"
				+ "upTime:%s,\n loc=%s\n ", certificate,
				LiveUrlManager.readString(driverCertification, 0, driverCertification.length),
				LiveUrlManager.readString(licensePlateNum, 0, licensePlateNum.length),
				LiveUrlManager.toHexDump(upTime), location.location.toString());
	}
}
