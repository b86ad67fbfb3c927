/*
 * Decodes an incoming control for an ongoing media upload: a sequence word naming the upload and a
 * command byte.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Locale;

/**
 * 终端上传音视频控制指令
 */
public final class UploadControlCommand extends BaseMessage {
    /**
     * 流水号
     */
    public int uploadSeq;

    /**
     * 0x00 暂停；0x01 恢复；0x02 停止。
     */
    public int cmd;

    public UploadControlCommand(final JtMessage request) {
        super(request);
        PacketReader reader = new PacketReader(body);
        uploadSeq = reader.readWord();
        cmd = reader.readByte();
    }

    @Override
    public final String toString() {
        // Commands 0, 1 and 2 print as pause, continue and stop; any other value prints as
        // unknown.
        return (super.toString()
                + String.format(Locale.getDefault(),
                "\n   uploadSeq:%d,cmd:%d(%s)", uploadSeq, cmd,
                (cmd == 0 ? "pause" : (cmd == 1 ? "continue" : (cmd == 2 ? "stop" : "unknown")))));
    }
}
