/*
 * Builds reply 0x1205, which echoes a request's sequence number and lists files; encodeBody writes
 * the sequence, the file count, then each FileInfo's fixed layout.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;

import java.util.ArrayList;
import java.util.Date;

public final class ResourceListReply extends BaseMessage {
	public int reqSeq;
	/**
	 * Callers fill this list before encoding; 256 is only the initial capacity.
	 */
	public final ArrayList<FileInfo> files = new ArrayList<>(256);

	public ResourceListReply(JtMessage msg) {
		super(0x1205);
		this.reqSeq = msg.header.seq;
	}

	public static final class FileInfo {
		public byte channel;
		public Date startTime, endTime;
		public long size;
		public int fileType = 1, fileFlag = 1;

		public final void write(final PacketWriter out) {
			out.writeByte(channel);
			out.writeBcdDate(startTime);
			out.writeBcdDate(endTime);

			// The 8-byte flag field is always zero, written low byte first: shifts of 0, 8, up to
			// 56 bits each yield 0.
			long flags = 0;
			for (int i = 0; i < 8; i++) {
				out.writeByte((int) (flags >> (i << 3)) & 0xff);
			}
			// One zero byte follows, then fileType and fileFlag, which both default to 1, then the
			// size.
			out.writeByte(0);
			out.writeByte(fileType);
			out.writeByte(fileFlag);
			out.writeUnsignedDword(size);
		}

		public final StringBuilder appendTo(final StringBuilder buf) {
			buf.append("channel:").append(channel).
			append(",startTime:").append(startTime).
			append(",endTime:").append(endTime).
			append(",size:").append(size);
			return buf;
		}
	}

	@Override
	public final void encodeBody(PacketWriter out) {
		// The count comes from files.size(), so an empty list writes a count of 0 and no entries.
		out.writeWord(reqSeq).writeDword(files.size());
		for (FileInfo fi : files) {
			fi.write(out);
		}
	}

	@Override
	public final String toString() {
		final StringBuilder buf = new StringBuilder();
		buf.append(super.toString());
		buf.append("reqSeq:").append(reqSeq).append(",").append("files:").append(files.size()).append("\n");
		for (FileInfo fi : files) {
			buf.append("    ");
			fi.appendTo(buf).append("\n");
		}
		return buf.toString();
	}
}
