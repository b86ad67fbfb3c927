/*
 * Builds message 0x0B04, a trip record with a location, a certificate, times, mileage, money and
 * reserved byte fields. The setters copy slices from fixed offsets of one source record, and
 * encodeBody writes the fields in a fixed order followed by a trailing zero byte.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;
import pririmex.cn.live.LiveUrlManager;

public final class VehicleReturnInfo extends BaseMessage {
	public final LocationReport location = new LocationReport();
	public String certificate = "0000000000000000";
	private byte[] driverCertification = new byte[19];
	private byte[] licensePlateNum = new byte[9];
	private byte reservedA[] = new byte[2];
	private byte[] upTime = new byte[6];
	private byte[] downTime = new byte[6];
	private byte[] mileage = new byte[3];
	private byte[] oMileage = new byte[3];
	private byte[] reservedB = new byte[4];
	private byte[] reservedC = new byte[2];
	private byte[] reservedD = new byte[4];
	private byte[] reservedE = new byte[2];
	private byte[] reservedF = new byte[3];
	private byte[] money = new byte[3];
	private byte[] reservedG = new byte[3];
	private byte[] reservedH = new byte[2];
	private byte[] reservedI = new byte[2];
	private byte[] reservedJ = new byte[4];

	public VehicleReturnInfo() {
		super(0x0B04);
	}

	public final void setDriverCertification(byte[] b, int begin, int size) {
		// Copies bytes 20 to 38; 39 is the smallest length that holds them, and null or shorter
		// input leaves the field as it was.
		if (b == null || b.length < (39)) return;
		System.arraycopy(b, (16 + 4), driverCertification, 0, Math.min(driverCertification.length, 19));
	}

	public final void setLicensePlateNum(byte[] b, int begin, int size) {
		// Copies bytes 9 to 15 into the first 7 of the 9 bytes.
		if (b == null || b.length < (16)) return;
		System.arraycopy(b, 9, licensePlateNum, 0, Math.min(7, licensePlateNum.length));
	}

	public final void setUpTime(byte[] b, int begin) {
		// Copies bytes 39 to 44.
		if (b == null || b.length < 45) return;
		System.arraycopy(b, 39, upTime, 0, upTime.length);
	}

	public final void setDownTime(byte[] b, int begin) {
		// Copies bytes 45 to 50, right after the up time.
		if (b == null || b.length < 51) return;
		System.arraycopy(b, 45, downTime, 0, downTime.length);
	}

	public final void setMileage(byte[] b, int begin, int size) {
		if (b == null || b.length < (4)) return;
		// Math.min(3, 4) gives 3, so bytes 0 to 2 are copied, even though a length of 4 is
		// required.
		System.arraycopy(b, 0, mileage, 0, Math.min(mileage.length, 4));
	}

	public final void setOMileage(byte[] b, int begin, int size) {
		if (b == null || b.length < 59) return;
		// Copies bytes 55 to 57; in these setters, taking the minimum with 4 keeps each copy to
		// the field's own size.
		System.arraycopy(b, 55, oMileage, 0, Math.min(oMileage.length, 4));
	}

	public final void setReservedC(byte[] b, int begin, int size) {
		if (b == null || b.length < 63) return;
		// Copies bytes 59 and 60.
		System.arraycopy(b, 59, reservedC, 0, Math.min(reservedC.length, 4));
	}

	public final void setReservedF(byte[] b, int begin, int size) {
		if (b == null || b.length < 67) return;
		// Copies bytes 63 to 65.
		System.arraycopy(b, 63, reservedF, 0, Math.min(reservedF.length, 4));
	}

	public final void setMoney(byte[] b, int begin, int size) {
		if (b == null || b.length < 75) return;
		// Copies bytes 71 to 73.
		System.arraycopy(b, 71, money, 0, Math.min(money.length, 4));
	}

	public final void setReservedJ(byte[] b, int begin, int size) {
		if (b == null || b.length < 79) return;
		// Copies bytes 75 to 78, the full 4-byte field.
		System.arraycopy(b, 75, reservedJ, 0, Math.min(
				reservedJ.length, 4));
	}

	@Override
	public final void encodeBody(PacketWriter out) {
		location.location.encode(out);
		out.writeText(certificate);
		out.writeFixed(driverCertification, driverCertification.length, 0);
		// The width passed for the plate is 6.
		out.writeFixed(licensePlateNum, 6, 0);
		out.writeFixed(reservedA, reservedA.length, 0);
		out.writeFixed(upTime, upTime.length, 0);
		out.writeFixed(downTime, downTime.length, 0);
		out.writeFixed(mileage, mileage.length, 0);
		out.writeFixed(oMileage, oMileage.length, 0);
		out.writeFixed(reservedE, reservedE.length, 0);
		out.writeFixed(reservedF, reservedF.length, 0);
		out.writeFixed(money, money.length, 0);
		out.writeFixed(reservedG, reservedG.length, 0);
		out.writeFixed(reservedH, reservedH.length, 0);
		out.writeFixed(reservedC, reservedC.length, 0);
		out.writeFixed(reservedD, reservedD.length, 0);
		out.writeFixed(reservedB, reservedB.length, 0);
		out.writeFixed(reservedI, reservedI.length, 0);
		out.writeFixed(reservedJ, reservedJ.length, 0);
		out.writeByte(0);
	}

	@Override
	public final String toString() {
		return super.toString() + String.format("\n mCertificate:%s, driverCertification:%s," + "licensePlateNum:%s,"
				+ "upTime:%s,downTime:%s,money:%s,"
				+ "mileage:%s,o_mileage:%s,\n loc=%s\n ", certificate,
				LiveUrlManager.readString(driverCertification, 0, driverCertification.length),
				LiveUrlManager.readString(licensePlateNum, 0, licensePlateNum.length),
				LiveUrlManager.toHexDump(upTime), LiveUrlManager.toHexDump(downTime),
				LiveUrlManager.toHexDump(money), LiveUrlManager.toHexDump(mileage),
				LiveUrlManager.toHexDump(oMileage), location.location.toString());
	}
}
