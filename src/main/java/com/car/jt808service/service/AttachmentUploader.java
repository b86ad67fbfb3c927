/*
 * Connects to the server named in an AlarmAttachmentRequest and sends the alarm attachment
 * message. Then, for each attachment, it sends a file info request, the data in chunks and a
 * completion message, with fixed sleeps between the steps. Replies are logged concurrently by
 * AttachmentReplyLogger, which runs while this stream's key stays in activeStreams. The finally
 * block closes the socket, resets the photo or video upload state and drops the pending list for
 * the serial.
 */
package com.car.jt808service.service;

import android.os.SystemClock;
import android.util.Log;

import com.car.jt808.JtEncoder;
import com.car.jt808.JtHeader;
import com.car.jt808.PacketWriter;
import com.car.jt808.message.AlarmAttachmentUpload;
import com.car.jt808.message.FileInfoRequest;
import com.car.jt808.message.FileInfoUpload;
import com.car.jt808.message.AlarmAttachmentRequest;
import com.car.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.List;

import app.util.BcdCodec;

final class AttachmentUploader implements Runnable {
   private JT808 service;
   private AlarmAttachmentRequest target;
   /**
    * Holds AttachmentUploadEntry items and must not be empty: its first element is read both in
    * run and in the finally block.
    */
   private List attachments;

   AttachmentUploader(JT808 service, AlarmAttachmentRequest target, List attachments) {
      this.service = service;
      this.target = target;
      this.attachments = attachments;
   }

   @Override
   public final void run() {
      OutputStream output = null;
      InputStream input = null;
      Socket socket = null;

      try {
         Logger.warn("jt808", "attachFile: Start connect to " + this.target.serverIp + ":" + this.target.tcpPort + "...");
         socket = new Socket(this.target.serverIp, this.target.tcpPort);
         output = socket.getOutputStream();
         input = socket.getInputStream();
         // Registered before the logger starts, so the logger's loop condition holds from its
         // first check.
         this.service.activeStreams.add(input.toString());
         JT808.logAttachmentReplies(this.service, input);
         Logger.warn("jt808", "attachFile: Connected now");
         AlarmAttachmentUpload upload = new AlarmAttachmentUpload();
         upload.terminalId = VendorConfig.terminalId;
         upload.subTerminalId = this.target.terminalId;
         upload.time = this.target.time;
         upload.category = this.target.sequence;
         upload.attachCount = this.attachments.size();
         upload.level = this.target.mode;
         upload.serialNumber = this.target.serialNumber;
         byte[] phoneBcd = this.service.getPhoneBcd();
         upload.attachments = this.attachments;
         // The one-file form of 0x1210 (old mode) names its first attachment.
         upload.name = ((AlarmAttachmentUpload.AttachmentEntry) this.attachments.get(0)).fileName;
         upload.length = (int) new File(((AlarmAttachmentUpload.AttachmentEntry) this.attachments.get(0)).filePath).length();
         // The attachment message takes sequence 1. Each file then uses two sequences, one for its
         // info request and one for its completion message: 2 and 3 for the first file, 4 and 5
         // for the second.
         upload.header.seq = 1;
         upload.header.phoneBcd = phoneBcd;
         JtEncoder encoder = new JtEncoder();
         byte[] packet = encoder.encode(upload);
         output.write(packet, 0, packet.length);
         Logger.error("jt808", "Send done for " + upload);
         SystemClock.sleep(2000L);
         Iterator iterator = this.attachments.iterator();
         int seq = 2;

         while(iterator.hasNext()) {
            AlarmAttachmentUpload.AttachmentEntry entry = (AlarmAttachmentUpload.AttachmentEntry)iterator.next();
            FileInfoRequest infoRequest = new FileInfoRequest();
            infoRequest.fileName = entry.fileName;
            infoRequest.fileType = entry.version;
            JtHeader header = infoRequest.header;
            int nextSeq = seq + 1;
            header.seq = seq;
            infoRequest.header.phoneBcd = phoneBcd;
            byte[] fileData;
            if (entry.fileName.contains(".bin")) {
               // ".bin" files are built from authPackets at 64 bytes per packet. For example,
               // fileLength 3 gives 192 bytes. Slots beyond authPackets.size() stay zero.
               fileData = new byte[entry.fileLength << 6];

               for(int i = 0; i < entry.fileLength && i < this.service.authPackets.size(); ++i) {
                  System.arraycopy(this.service.authPackets.get(i).toBytes(), 0, fileData, i << 6, 64);
               }
            } else {
               fileData = BcdCodec.readFileBytes(entry.filePath, entry.isSigned);
            }

            infoRequest.fileLength = fileData.length;
            byte[] infoPacket = encoder.encode(infoRequest);
            output.write(infoPacket, 0, infoPacket.length);
            Logger.error("jt808", "Send done for " + infoRequest);
            BcdCodec.dumpHex(fileData, 0, 16, null);
            SystemClock.sleep(2000L);
            int length = fileData.length;
            PacketWriter writer = new PacketWriter(6206);
            // This is the ceiling of length/65536. For example, 150000 bytes gives 3 chunks of
            // 65536, 65536 and 18928 bytes. A zero-length file sends no chunks.
            int packetCount = length / 65536;
            if (length % 65536 > 0) {
               packetCount++;
            }

            int offset = 0;

            for(int packetNo = 1; packetNo <= packetCount; ++packetNo) {
               int chunkLength = length - offset;
               if (chunkLength > 65536) {
                  chunkLength = 65536;
               }

               Logger.error("jt808", "package sending " + packetNo + ", with offset=" + offset + ", len=" + chunkLength);
               // The writer is reused, so it is reset for each chunk. Each frame is the 4-byte
               // marker, a 50-byte name field, the offset and length dwords, and then the data.
               writer.getStream().reset();
               // data packet starts with the bytes "01cd"
               writer.writeByte(48).writeByte(49).writeByte(99).writeByte(100).writeString(entry.fileName, 50, 0).writeDword(offset).writeDword(chunkLength).writeBytes(fileData, offset, chunkLength);
               output.write(writer.getBuffer(), 0, writer.size());
               offset += chunkLength;
            }

            FileInfoUpload infoUpload = new FileInfoUpload();
            infoUpload.fileName = entry.fileName;
            infoUpload.fileType = entry.version;
            // The completion message repeats the byte count actually sent.
            infoUpload.fileLength = length;
            infoUpload.header.seq = nextSeq;
            infoUpload.header.phoneBcd = phoneBcd;
            byte[] finishPacket = encoder.encode(infoUpload);
            output.write(finishPacket, 0, finishPacket.length);
            Logger.error("jt808", "Send done for " + infoUpload);
            SystemClock.sleep(3000L);
            // Advances past both sequences this file used.
            seq = nextSeq + 1;
         }
      } catch (SocketException e) {
         Logger.infoWithError("jt808", "SocketException", e);
      } catch (IOException e) {
         Logger.infoWithError("jt808", "recvError", e);
      } catch (Exception e) {
         Logger.infoWithError("jt808", "Error", e);
      } finally {
         Log.d("jt808", "run: attachFile upload finish!");
         if (socket != null) {
            Log.d("jt808", "run: close socket!");
            // Removing the key ends AttachmentReplyLogger's loop.
            this.service.activeStreams.remove(input != null ? input.toString() : null);
            BcdCodec.closeAll(socket, input, output);
         }

         // A first attachment whose checksum is "65", as queued by AlarmPhotoCallback, marks a
         // photo upload; anything else resets the video state.
         if (((AlarmAttachmentUpload.AttachmentEntry)this.attachments.get(0)).checksum.equals("65")) {
            this.service.photoUploadState = -1;
         } else {
            this.service.videoUploadState = -1;
         }

         // The pending list for this serial is dropped whether or not the upload succeeded.
         this.service.pendingUploads.remove(this.target.serialNumber);
      }
   }
}
