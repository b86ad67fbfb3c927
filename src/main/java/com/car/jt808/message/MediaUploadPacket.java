/*
 * Encodes a 0x0F01 media upload header: media id, two zero bytes where type and format go, event,
 * channel and the location body, then EMPTY_NAME. toString likewise prints 0 for type and format.
 */
package com.car.jt808.message;

import android.annotation.SuppressLint;
import com.car.jt808.PacketWriter;

public final class MediaUploadPacket extends BaseMessage {

  public long mediaId;
  public int type = 0;
  public int format = 0;
  public int event;
  public int channel = 0;
  public final LocationReport locationReport;
  /**
   * Public and static, so one value is shared by every packet; its character count is passed as
   * the byte count.
   */
  public static String EMPTY_NAME = "";

  public MediaUploadPacket() {
    super(0x0F01);
    locationReport = new LocationReport();
  }

  @Override
  public final void encodeBody(PacketWriter bw) {
    bw.writeUnsignedDword(mediaId);
    bw.writeByte(0);
    bw.writeByte(0);
    bw.writeByte(event);
    bw.writeByte(channel);
    locationReport.location.encode(bw);
    bw.writeString(EMPTY_NAME, EMPTY_NAME.length() /* byteCount */, (byte)0);
  }

  @SuppressLint("DefaultLocale")
  @Override
  public String toString() {
    return super.toString() +
            String.format("\n   id:%d,type:%d,fmt:%d,event:%d,channel:%d,size:%d,\n    loc=%s",
                          mediaId, 0, 0, event, channel, EMPTY_NAME.length(),
                          locationReport.location.toString());
  }
}
