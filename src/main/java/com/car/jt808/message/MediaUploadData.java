/*
 * Encodes a 0x0801 media upload: media id, type, format, event and channel, then the location body
 * from locationReport, then the raw file bytes. A load must succeed first, since encodeBody and
 * toString read data's length.
 */
package com.car.jt808.message;

import app.util.BcdCodec;
import android.util.Log;
import com.car.jt808.PacketWriter;

public final class MediaUploadData extends BaseMessage {

  public long mediaId;
  public int type = 0;
  public int format = 0;
  public int event = 0;
  public int channel;
  public LocationReport locationReport;
  private byte[] data;
  /** The file name given to the last load, for the listener's addFile. */
  public String path;

  public MediaUploadData() {
    super(0x0801);

    locationReport = new LocationReport();
  }

  /**
   * Reads the file with the toBcd flag set.
   */
  public boolean loadFile(String name) {
    return loadFile(name, true);
  }
  /**
   * Resets type and format to 0 before reading. path is recorded even when the read fails and data
   * becomes null.
   */
  public boolean loadFile(String name, boolean toBcd) {
    if (name != null && name.length() > 0) {
      type = 0;
      format = 0;
      path = name;
      data = BcdCodec.readFileBytes(name, toBcd);
      return data != null;
    }
    return false;
  }


  /**
   * type 2 marks video; format keeps its current value. BcdCodec.pruneCapturedMedia is called
   * after every load attempt.
   */
  public boolean loadVideoFile(String name) {
    if (name != null && name.length() > 0) {
      type = 2;
      path = name;
      // Read without BCD conversion.
      data = BcdCodec.readFileBytes(name, false);
      Log.d("jt808.MediaUploadData", "loadVideoFromFile: data.length=" + (data != null ? data.length : 0));
      BcdCodec.pruneCapturedMedia();
      return data != null;
    }
    return false;
  }

  @Override
  public final void encodeBody(PacketWriter bw) {
    bw.writeUnsignedDword(mediaId);
    bw.writeByte(type);
    bw.writeByte(format);
    bw.writeByte(event);
    bw.writeByte(channel);
    locationReport.location.encode(bw);
    bw.writeFixed(data, data.length, (byte)0);
  }

  @Override
  public String toString() {
    return super.toString() +
            String.format(
                    "\n   id:%d,type:%d,fmt:%d,event:%d,channel:%d,size:%d,\n    loc=%s",
                    mediaId, type, format, event, channel, data.length,
                    locationReport.location.toString());
  }
}
