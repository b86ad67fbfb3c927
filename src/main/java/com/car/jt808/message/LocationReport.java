/*
 * Builds the body of a location report: an optional reply sequence word, one LocationData, then
 * TLV extras. Each ExtraInfo subclass writes a one-byte id and a one-byte length, then a body
 * whose byte count must equal that length. Extras come from two lists: the per-report one filled
 * by addExtra, and the static FIXED_EXTRA_INFO shared by every report and by LocationBatch, which
 * is locked on the list itself while read.
 */
package com.car.jt808.message;

import app.util.BcdCodec;
import com.car.jt808.PacketWriter;
import com.car.jt808service.service.VendorConfig;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Location report message. It uses ID 0x0200 by default, or 0x0201 when built with a reply
 * sequence, which then puts one extra word in front of the body.
 */
public final class LocationReport extends BaseMessage {

  public final LocationData location = new LocationData();
  /**
   * Null until the first addExtra; it stays null for clientId 1005, so those reports carry only
   * the fixed extras.
   */
  public ArrayList<ExtraInfo> extras;
  /**
   * Written after the per-report extras of every report; iteration here and in LocationBatch holds
   * this list's monitor.
   */
  public static final ArrayList<StringExtraInfo> FIXED_EXTRA_INFO = new ArrayList<>(2);
  /**
   * Integer.MAX_VALUE means no leading reply word. Only the 0x0201 constructor replaces it.
   */
  private int replySeq = Integer.MAX_VALUE;

  public LocationReport() {
    super(0x0200);
  }

  public LocationReport(int replySeq) {
    super(0x0201);
    this.replySeq = replySeq;
  }

  /**
   * Dropped silently for clientId 1005. Nothing checks for repeats, so adding the same id twice
   * writes it twice.
   */
  public void addExtra(ExtraInfo extra) {
    if (VendorConfig.clientId == 1005) {
      return;
    }
    if (extras == null) {
      extras = new ArrayList<ExtraInfo>();
    }
    extras.add(extra);
  }

  @Override
  public final void encodeBody(PacketWriter bw) {
    // Wire order: optional reply sequence word, location body, this report's extras, then the
    // shared fixed extras.
    if (replySeq != Integer.MAX_VALUE) {
      // Present only for 0x0201 reports, ahead of the location body.
      bw.writeWord(replySeq);
    }
    location.encode(bw);
    if (extras != null) {
      for (ExtraInfo extra : extras) {
        extra.writeWithHeader(bw);
      }
    }
    // Locked so another thread cannot change the shared list while it is walked, which on an
    // ArrayList could throw ConcurrentModificationException.
    synchronized (FIXED_EXTRA_INFO) {
      for (ExtraInfo entry :  FIXED_EXTRA_INFO) {
        entry.writeWithHeader(bw);
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.toString());
    sb.append("\n   ").append(location.toString());
    if (extras != null) {
      sb.append("\n   Extras: ");
      for (ExtraInfo extra : extras) {
        sb.append("\n     ").append(extra.toString());
      }
    }
    synchronized (FIXED_EXTRA_INFO) {
      if (!FIXED_EXTRA_INFO.isEmpty()) {
        sb.append("\n   sFixedExtraInfo: ");
        for (ExtraInfo entry : FIXED_EXTRA_INFO) {
          sb.append("\n     ").append(entry.toString());
        }
      }
    }
    return sb.toString();
  }

  /**
   * Base for TLV extras. writeWithHeader writes the declared length as a single byte before
   * writeBody and never checks it against what writeBody emits, so each subclass must keep the two
   * equal or every later field shifts.
   */
  public static abstract class ExtraInfo {

    /**
     * Not final so StringExtraInfo can set it after encoding its text.
     */
    int length;
    private final int id;

    ExtraInfo(int id, int contentLen) {
      this.id = id;
      length = contentLen;
    }

    abstract void writeBody(PacketWriter bw);

    final void writeWithHeader(PacketWriter bw) {
      bw.writeByte(id);
      bw.writeByte(length);
      writeBody(bw);
    }

    @Override
    public String toString() {
      Locale locale = Locale.getDefault();
      String idName;
      // Names are for the log only; ids not listed, such as 0x11, 0x12 or 0x64, print as
      // (unknown).
      switch (id) {
        case 0x01:
          idName = "(里程)";
          break;
        case 3:
          idName = "(速度)";
          break;
        case 0x17: idName = "(dvrStatusExtraInfo)"; break;
        case 0x14:
          idName = "(1078存储单元故障报警)";
          break;
        case 0x31:
          idName = "(定位卫星数)";
          break;
        case 0x30:
          idName = "(无线通信网络信号强度)";
          break;
        case 0xef:
          idName = "(通天星扩展 录像状态)";
          break;
        default:
          idName = "(unknown)";
          break;
      }
      return String.format(locale, "id:0x%X%s,length:%d", id, idName, length);
    }
  }

  public static final class ByteExtraInfo extends ExtraInfo {

    private int mByte;

    /**
     * The value is written as one byte under a fixed length of 1.
     */
    public ByteExtraInfo(int type, int value) {
      super(type, 1 /* length */);
      this.mByte = value;
    }

    @Override
    final void writeBody(PacketWriter bw) {
      bw.writeByte(mByte);
    }

    @Override
    public String toString() {
      return super.toString() + ",byte=" + mByte;
    }
  }

  public static final class BytesExtraInfo extends ExtraInfo {

    private byte[] bytes;

    public BytesExtraInfo(int type, byte[] bytes) {
      // The length is taken from the array at construction, and a null array throws here. The
      // array is kept, not copied, so later edits to its contents change what is sent.
      super(type, bytes.length);
      this.bytes = bytes;
    }

    @Override
    final void writeBody(PacketWriter bw) {
      bw.writeFixed(bytes, bytes.length, (byte)0);
    }

    @Override
    public String toString() {
      String superStr = super.toString();
      byte[] bytes = this.bytes;
      // Dumps the bytes as hex into an in-memory stream and appends that text.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(out);
      BcdCodec.dumpHex(bytes, 0, bytes.length, ps);
      return superStr + ",bytes=" + out.toString();
    }
  }

  public static final class WordExtraInfo extends ExtraInfo {

    private int mWord;

    /**
     * The value is written as a two-byte word.
     */
    public WordExtraInfo(int type, int value) {
      super(type, 2 /* length*/);
      mWord = value;
    }

    @Override
    final void writeBody(PacketWriter bw) {
      bw.writeWord(mWord);
    }

    @Override
    public String toString() {
      return super.toString() + ",word=" + mWord;
    }
  }

  public static final class DwordExtraInfo extends ExtraInfo {

    private int mDword;

    /**
     * The value is written as a four-byte dword.
     */
    public DwordExtraInfo(int type, int dword) {
      super(type, 4 /* length */);
      mDword = dword;
    }

    @Override
    final void writeBody(PacketWriter bw) {
      bw.writeDword(mDword);
    }

    @Override
    public String toString() {
      return super.toString() + ",dword=" + mDword;
    }
  }

  public static final class StringExtraInfo extends ExtraInfo {

    private byte[] bytes;

    public StringExtraInfo(int type, String str) {
      super(type, /* length */ 0);
      // Encoded with GBK. length is set after super because the bytes exist only then. For
      // example, "ab" gives 2 bytes, so encodedLength returns 4. A null str throws.
      bytes = str.getBytes(MsgIdNames.gbkCharset);
      length = bytes.length;
    }

    @Override
    final void writeBody(PacketWriter bw) {
      bw.writeFixed(bytes, bytes.length, (byte)0);
    }

    @Override
    public String toString() {
      return super.toString() + ",str=" + new String(bytes, MsgIdNames.gbkCharset);
    }

    /**
     * Header plus body size; LocationBatch sums this over the fixed extras to size one batch
     * entry.
     */
    public int encodedLength() {
      return 2 /* ExtraInfo header */ + bytes.length;
    }
  }

  public static final class OverspeedExtraInfo extends ExtraInfo {

    private int overspeed = 0;
    private int speed = 0;

    /**
     * Declares 1 byte; with overspeed 0, writeBody writes just that zero byte.
     */
    public OverspeedExtraInfo() {
      super(0x11, /* length */ 1);
    }

    /**
     * This form declares 5 bytes, the overspeed byte plus the speed dword, when overspeed is
     * nonzero, and 1 byte otherwise, as writeBody adds the dword only then.
     */
    public OverspeedExtraInfo(int overspeed, int speed) {
      // For example, overspeed 1 with speed 60 gives length 5: the byte 1, then 60 as a dword.
      super(0x11, /* length */ overspeed != 0 ? 1 + 4 : 1);
      this.overspeed = overspeed;
      this.speed = speed;
    }

    @Override
    final void writeBody(PacketWriter bw) {
      bw.writeByte(overspeed);
      if (overspeed != 0) {
        bw.writeDword(speed);
      }
    }

    @Override
    public String toString() {
      // Prints no values, only that an overspeed extra is present.
      return super.toString() + ",overspeed!";
    }
  }

  public static final class DvrStatusExtraInfo extends ExtraInfo {

    private int dvrStatus;

    public DvrStatusExtraInfo(int dvrStatus) {
      // Uses id 0xef and writes the status as one byte.
      super(0xef, /* length */ 1);
      this.dvrStatus = dvrStatus;
    }

    @Override
    final void writeBody(PacketWriter bw) {
      bw.writeByte(dvrStatus);
    }

    @Override
    public String toString() {
      return super.toString() + ",DVRStatus=" + dvrStatus;
    }
  }

  public static final class RegionExtraInfo extends ExtraInfo {

    public int region;
    public long id;
    public int direction;

    public RegionExtraInfo() {
      // 6 bytes: region byte, unsigned dword id, direction byte.
      super(0x12, /* length */ 1 + 4 + 1);
    }

    @Override
    final void writeBody(PacketWriter bw) {
      bw.writeByte(region);
      bw.writeUnsignedDword(id);
      bw.writeByte(direction);
    }

    @Override
    public String toString() {
      return super.toString() + ",Region:" + region + ",id:" + id + ",direction:" + direction;
    }
  }

  public static final class SatelliteLocAlarmExtraInfo extends ExtraInfo {

    public int alarmId;
    public int status;
    public int alarmType;
    public int speed;
    public int odometer;
    public int altitude;
    public Date locationTime;
    public int alarmCount;
    public String alarmNo;
    public Date alarmTime;
    public int seq;
    public int reserved;

    public SatelliteLocAlarmExtraInfo() {
      // 68 counts 56 fixed bytes plus the two BCD dates, so it matches writeBody only if
      // writeBcdDate writes 6 bytes each.
      super(0x71, /* length */ 68);
    }

    @Override
    final void writeBody(PacketWriter bw) {
      // alarmType comes before status here, with reserved gaps of 1, 3, 23 and 2 zero bytes.
      bw.writeDword(alarmId);
      bw.writeByte(0); //reserved 1 byte
      bw.writeByte(alarmType);
      bw.writeFixed(new byte[3], 3, (byte)0);//reserved
      bw.writeByte(status);
      bw.writeWord(speed);
      bw.writeDword(odometer);
      bw.writeDword(altitude);
      bw.writeBcdDate(locationTime);
      bw.writeWord(alarmCount);
      // alarmNo fills a fixed 7-byte field padded with zero.
      bw.writeString(alarmNo, 7, (byte)0);
      bw.writeFixed(new byte[23], 23, (byte)0);//reserved
      bw.writeBcdDate(alarmTime);
      bw.writeByte(seq);
      bw.writeByte(reserved);
      bw.writeFixed(new byte[2], 2, (byte)0);//reserved
    }

    @Override
    public String toString() {
      return super.toString() + ",SatelliteLocAlarmExtraInfo=" + alarmTime + ", seq=" + seq + ", type=" + alarmType;
    }
  }

  public static final class CarCustomAlarmExtraInfo extends ExtraInfo {

    public int alarmId;
    public int alarmType;
    public int alarmLevel;
    public int status;
    public int reserved1;
    public int speed;
    public int odometer;
    public int altitude;
    public Date locationTime;
    public int alarmCount;
    public String alarmNo;
    public Date alarmTime;
    public int seq;
    public int reserved2;
    public int reserved3;

    public CarCustomAlarmExtraInfo() {
      // 42 counts 30 fixed bytes plus two BCD dates at 6 bytes each.
      super(0x70, 42);
    }

    @Override
    final void writeBody(PacketWriter bw) {
      // Unlike the other alarm extras, alarmLevel comes before alarmType here, and reserved1 is
      // written from its field.
      bw.writeDword(alarmId);
      bw.writeByte(alarmLevel);
      bw.writeByte(alarmType);
      bw.writeByte(status);
      bw.writeByte(reserved1);
      bw.writeWord(speed);
      bw.writeDword(odometer);
      bw.writeDword(altitude);
      bw.writeBcdDate(locationTime);
      bw.writeWord(alarmCount);
      bw.writeString(alarmNo, 7, (byte)0);
      bw.writeBcdDate(alarmTime);
      bw.writeByte(seq);
      bw.writeByte(reserved2);
      bw.writeByte(0);//reserved
    }

    @Override
    public String toString() {
      return super.toString() + ",CarCustomAlarmExtraInfo=" + alarmTime + ", seq=" + seq + ", type=" + alarmType;
    }
  }

  public static final class AdasWarnStatusExtraInfo extends ExtraInfo {

    public int alarmId;
    public int status;
    public int alarmType;
    public int alarmLevel;
    public int speed;
    public int odometer;
    public int altitude;
    public Date locationTime;
    public int alarmCount;
    public String alarmNo;
    public Date alarmTime;
    public int seq;
    public int reserved;

    public AdasWarnStatusExtraInfo() {
      // 4 + 24 + 19 = 47, which is 35 fixed bytes plus two BCD dates if each takes 6 bytes.
      super(0x64, 4+24+19);
    }

    @Override
    final void writeBody(PacketWriter bw) {
      // Five zero bytes separate status from alarmLevel in this layout.
      bw.writeDword(alarmId);
      bw.writeByte(0); //reserved 1 byte
      bw.writeByte(alarmType);
      bw.writeByte(status);
      bw.writeByte(0);//reserved
      bw.writeByte(0);
      bw.writeByte(0);
      bw.writeByte(0);
      bw.writeByte(0);
      bw.writeByte(alarmLevel);
      bw.writeWord(speed);
      bw.writeDword(odometer);
      bw.writeDword(altitude);
      bw.writeBcdDate(locationTime);
      bw.writeWord(alarmCount);
      bw.writeString(alarmNo, 7, (byte)0);
      bw.writeBcdDate(alarmTime);
      bw.writeByte(seq);
      bw.writeByte(reserved);
      bw.writeByte(0);//reserved
    }

    @Override
    public String toString() {
      return super.toString() + ",AdasWarnStatusExtraInfo=" + alarmTime + "," + seq;
    }
  }

  public static final class DmsWarnStatusExtraInfo extends ExtraInfo {

    public int alarmId;
    public int status;
    public int alarmType;
    public int alarmLevel;
    public int speed;
    public int odometer;
    public int altitude;
    public Date locationTime;
    public int alarmCount;
    public String alarmNo;
    public Date alarmTime;
    public int seq;
    public int reserved;

    public DmsWarnStatusExtraInfo() {
      // Same 47-byte layout as AdasWarnStatusExtraInfo, under id 0x65.
      super(0x65, 47);
    }

    @Override
    final void writeBody(PacketWriter bw) {
      bw.writeDword(alarmId);
      bw.writeByte(0); //reserved 1 byte
      bw.writeByte(alarmType);
      bw.writeByte(status);
      bw.writeByte(0);//reserved
      bw.writeByte(0);
      bw.writeByte(0);
      bw.writeByte(0);
      bw.writeByte(0);
      bw.writeByte(alarmLevel);
      bw.writeWord(speed);
      bw.writeDword(odometer);
      bw.writeDword(altitude);
      bw.writeBcdDate(locationTime);
      bw.writeWord(alarmCount);
      bw.writeString(alarmNo, 7, (byte)0);
      bw.writeBcdDate(alarmTime);
      bw.writeByte(seq);
      bw.writeByte(reserved);
      bw.writeByte(0);//reserved
    }

    @Override
    public String toString() {
      return super.toString() + ",DmsWarnStatusExtraInfo=" + alarmTime + ", seq=" + seq + ", type=" + alarmType;
    }
  }
}
