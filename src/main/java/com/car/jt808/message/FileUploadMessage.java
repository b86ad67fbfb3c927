/*
 * Prepares a file for upload as a series of 0x0800 messages of up to 512 bytes each. setContent
 * reads the file into fileData, leaving the first 128 bytes empty unless JT808.noUploadHeader is
 * set. The caller then fills the public fields and calls splitIntoChunks, which writes a header
 * into those 128 bytes and returns new messages, each with its own slice, offset and the total
 * size. encodeBody writes chunkData, which only splitIntoChunks sets, on the chunks it creates.
 */
package com.car.jt808.message;

import app.util.BcdCodec;
import pririmex.cn.live.LiveUrlManager;
import com.car.jt808.Config;
import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;
import com.car.serialport.TaximeterManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class FileUploadMessage extends BaseMessage {

  /**
   * Byte position of this chunk within fileData; on the source message splitIntoChunks reuses it
   * as a running cursor.
   */
  private long offset = 0;
  private long totalSize = 0;
  /**
   * Length of this chunk's slice; it goes on the wire only for clientId 1008.
   */
  private long chunkSize = 0;
  /**
   * Seconds: the header turns it into a Date by multiplying by 1000, and also writes it raw as a
   * dword.
   */
  public long timestamp;
  public int  channel;
  public String licensePlate = "";
  public int  alarmType;
  public byte reserved;
  public byte encoding;
  /**
   * Copied into the start of the header from its second byte on; a null header leaves those bytes
   * zero.
   */
  public byte[] header;
  public final LocationReport locationReport = new LocationReport();
  private int uploadReason;
  /** The file name given to setContent, for the listener's addFile. */
  public String path;

  private byte[] fileData;
  private byte[] chunkData;

  public FileUploadMessage(int reason) {
    super(0x0800);
    uploadReason = reason;
  }

  /**
   * Returns false for a null or empty name or when the file cannot be read. path is set even then,
   * and a failed read leaves any earlier fileData in place. The file is read with toBcd set.
   */
  public boolean setContent(String name) {
    if (name != null && name.length() > 0) {
      path = name;
      byte[] bs = BcdCodec.readFileBytes(name, true);
      if (bs != null) {
        // leave room for the 128-byte file header unless it is disabled
        int headerLen;
        if (JT808.noUploadHeader) {
          headerLen = 0;
        } else {
          headerLen = 128;
        }
        fileData = new byte[bs.length + headerLen];
        System.arraycopy(bs, 0, fileData, headerLen, bs.length);
      }
      return bs != null;
    }
    return false;
  }

  /**
   * Same as the one-argument form, but the caller picks the toBcd flag passed to
   * BcdCodec.readFileBytes.
   */
  public boolean setContent(String name, boolean toBcd) {
    if (name != null && name.length() > 0) {
      path = name;
      byte[] bs = BcdCodec.readFileBytes(name, toBcd);
      if (bs != null) {
        int headerLen;
        if (JT808.noUploadHeader) {
          headerLen = 0;
        } else {
          headerLen = 128;
        }
        fileData = new byte[bs.length + headerLen];
        System.arraycopy(bs, 0, fileData, headerLen, bs.length);
      }
      return bs != null;
    }
    return false;
  }

  /**
   * Returns null if no file was loaded. Each chunk is a new message that copies uploadReason,
   * timestamp and channel and gets its own slice of fileData.
   */
  public ArrayList<JtMessage> splitIntoChunks() {
    if (fileData == null) {
      return null;
    }

    if (!JT808.noUploadHeader) {
      byte[] buf = new byte[128];
      // clientId 1001 skips the caller's header; others copy it minus its first byte, so header
      // must be at most 129 bytes long.
      if(VendorConfig.clientId != 1001 && header != null) {
        System.arraycopy(header, 1,buf, 0, header.length - 1);
      }
      byte[] plate;
      if(VendorConfig.clientId == 1001){
        plate = TaximeterManager.getInstance().getLicensePlateNumBytes();
      }else {
        plate = new byte[10];
        if (licensePlate.length() > 0) {
          plate = licensePlate.getBytes();
        }
      }

      // The plate fills from byte 6; the time written next overwrites bytes 16 to 19, so only the
      // first 10 plate bytes survive.
      System.arraycopy(plate, 0, buf, 6, plate.length);

      long tLong = 0;

      if(VendorConfig.clientId == 1001) {
        tLong = TaximeterManager.getInstance().getLockTime();
      }
      System.arraycopy(LiveUrlManager.longToBytes(tLong), 0, buf, 16, 4);

      buf[20] = (byte) alarmType;

      buf[47] = (byte) channel;

      byte tByte = 0;
      if (VendorConfig.clientId == 1001) {
        TaximeterManager.getInstance();
      }
      buf[48] = tByte;

      // timestamp holds seconds, so it is scaled to milliseconds; the formatted string becomes 6
      // bytes at 21 to 26.
      Date d = new Date(timestamp * 1000);
      System.arraycopy(BcdCodec.hexToBytes(Config.timestampFormat.format(d)), 0, buf, 21, 6);

      System.arraycopy(LiveUrlManager.longToBytes(locationReport.location.longitude), 0, buf, 27, 4);

      System.arraycopy(LiveUrlManager.longToBytes(locationReport.location.latitude), 0, buf, 31, 4);

      System.arraycopy(LiveUrlManager.longToBytes(timestamp), 0, buf, 35, 4);

      // File length without the 128-byte header.
      System.arraycopy(LiveUrlManager.longToBytes((long) (fileData.length - 128)), 0, buf, 39, 4);

      buf[74] = 0;
      buf[75] = encoding;

      System.arraycopy(buf, 0, fileData, 0, buf.length);//0-127
    }

    ArrayList<JtMessage> chunks = new ArrayList<>();
    // Ceiling division: a 1024-byte buffer gives exactly 2 chunks, while 1025 bytes give 3, the
    // last holding one byte.
    int chunks512 = fileData.length / 512;
    if (fileData.length % 512 > 0) {
      chunks512 += 1;
    }
    offset = 0;
    for (int i = 0; i < chunks512; i++) {
      FileUploadMessage chunk = new FileUploadMessage(uploadReason);
      chunk.timestamp = timestamp;
      chunk.channel = channel;
      chunk.offset = offset;
      chunk.totalSize = fileData.length;

      // offset is a field of this message, reset above and advanced per chunk, so the 1128-byte example yields
      // offsets 0, 512 and 1024, with a last chunk of 104 bytes.
      int chunkBytes = (int)(fileData.length - offset);
      if(chunkBytes > 512){
        chunkBytes = 512;
      }
      chunk.chunkSize = chunkBytes;

      chunk.chunkData = new byte[chunkBytes];
      System.arraycopy(fileData, (int) offset, chunk.chunkData, 0, chunkBytes);
      offset += chunkBytes;
      chunks.add(chunk);
    }
    return chunks;
  }

  @Override
  public final void encodeBody(PacketWriter bw) {
    bw.writeWord(uploadReason);
    bw.writeUnsignedDword(timestamp);

    bw.writeByte(channel);
    bw.writeUnsignedDword(totalSize);
    // Only clientId 1008 gets the chunk size field, which shifts offset and data back by 4 bytes.
    if(VendorConfig.clientId == 1008) {
      bw.writeUnsignedDword(chunkSize);
    }
    bw.writeUnsignedDword(offset);
    bw.writeFixed(chunkData,chunkData.length, (byte)0);
  }

  @Override
  public String toString() {
    return super.toString() + String.format(Locale.getDefault(),
      "\n  uploadReason:%d id:%d,channel:%d,size:%d\n"
      ,uploadReason,timestamp, channel, totalSize);
  }
}
