/*
 * Parses a request holding three strings, read in order as package name, activity and parameter,
 * each preceded by a word length.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

import java.util.Locale;

/**
 * 启动应用或Activity
 *
 */
public final class LaunchActivity extends BaseMessage {
    public String pkg;
    public String activity;
    public String param;

    public LaunchActivity(JtMessage pkt) {
        super(pkt);

        PacketReader r = new PacketReader(body);
        // The length word is read first, then exactly that many bytes form the string.
        pkg = r.readString(r.readWord());
        activity = r.readString(r.readWord());
        param = r.readString(r.readWord());
    }

    @Override
    public final String toString() {
        return super.toString()
                + String.format(Locale.getDefault(), "\n   pkg:%s,activity:%s,param:%s",
                pkg, activity, param);
    }
}
