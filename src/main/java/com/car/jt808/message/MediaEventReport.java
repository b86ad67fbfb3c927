/*
 * Encodes a 0x0800 media event report, the id FileUploadMessage also sends: unsigned media id,
 * type, format, a zero byte where the event goes, then channel.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;

public final class MediaEventReport extends BaseMessage {

  public long mediaId;
  public int type = 0;
  public int format = 0;
  public int event = 0;
  public int channel;

  public MediaEventReport() {
    super(0x0800);
  }

  @Override
  public final void encodeBody(PacketWriter bw) {
    bw.writeUnsignedDword(mediaId);
    bw.writeByte(type);
    bw.writeByte(format);
    bw.writeByte(0);
    bw.writeByte(channel);
  }

  @Override
  public String toString() {
    return super.toString() +
            String.format("\n   id:%d,type:%d,fmt:%d,event:%d,channel:%d",
                          mediaId, type, format, 0, channel);
  }
}
