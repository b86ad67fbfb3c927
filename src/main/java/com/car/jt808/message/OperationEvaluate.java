/*
 * An outgoing message 0x0B05 holding start and end positions, ids, fare, mileage and extra bytes,
 * which encodeBody writes in a fixed order.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;
import pririmex.cn.live.LiveUrlManager;

public final class OperationEvaluate extends BaseMessage {
	public LocationReport startLocation = new LocationReport(), endLocation = new LocationReport();
	public byte[] mileage = new byte[3];
	public long operationId;
	private long evaluateId;
	private int evaluateType;
	private int evaluateExtra;
	public int fare;
	private long callOrderId;
	public byte[] extraData;

	public OperationEvaluate() {
		super(0x0B05);
	}

	/**
	 * Copies the field values, but the location objects and byte arrays are shared with ore, so
	 * later changes to their contents affect both messages.
	 */
	public OperationEvaluate(final OperationEvaluate ore) {
		super(0x0B05);
		startLocation = ore.startLocation;
		endLocation = ore.endLocation;
		operationId = ore.operationId;
		evaluateId = ore.evaluateId;
		evaluateType = ore.evaluateType;
		evaluateExtra = ore.evaluateExtra;
		fare = ore.fare;
		callOrderId = ore.callOrderId;
		mileage = ore.mileage;
		extraData = ore.extraData;
	}

	@Override
	public final void encodeBody(final PacketWriter out) {
		// The order matters: both encoded locations come first, then operationId, evaluateId,
		// evaluateType, evaluateExtra, fare and callOrderId, then mileage and extraData.
		startLocation.location.encode(out);
		endLocation.location.encode(out);
		out.writeUnsignedDword(operationId).writeUnsignedDword(evaluateId).writeByte(evaluateType).writeWord(
				evaluateExtra).writeWord(fare).writeUnsignedDword(callOrderId);
		out.writeFixed(mileage, mileage.length, 0);
		// extraData starts null and its length is read here and in toString, so it must be set
		// before either runs.
		out.writeFixed(extraData, extraData.length, 0);
	}

	@Override
	public final String toString() {
		return super.toString() + String.format("\n   operationId:%d,evaluateId:%d,evaluateType:%d,evaluateExtra:%d,"
				+ "fare:%d,callOrderId:%d, mileage:%s,size:%d,"
				+ "\n  sloc=%s\n eloc=%s\n ",operationId ,evaluateId ,evaluateType ,evaluateExtra ,fare ,callOrderId, LiveUrlManager.toHexDump(mileage), extraData.length, startLocation.location.toString(), endLocation.location.toString());
	}
}
