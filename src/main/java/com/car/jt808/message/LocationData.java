/*
 * Holds one position fix and writes it in one of two layouts chosen by is905, which defaults from
 * VendorConfig.is905. The standard layout uses the plain fields; the 905 layout uses the separate
 * Ext fields and a shorter record. Before writing, encode may set an over-speed alarm bit,
 * debounced by a static timestamp shared by every instance. LocationBatchMessage,
 * MultimediaFileInfo and FaceVerifyResult call encode to embed it.
 */
package com.car.jt808.message;

import android.util.Log;

import com.car.jt808.PacketWriter;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;

import java.util.Date;
import java.util.Locale;

/*
 *    warning flag, state flag ...
 */
public final class LocationData implements Cloneable {
    /**
     * The limit is in km/h while speed is in 0.1 km/h, so the default 120 trips when speed exceeds
     * 1200.
     */
    public static int overSpeedLimit = 120; // 超速阈值(km/h)
    public boolean is905 = VendorConfig.is905;

    public int direction;
    public int latitude;
    public int warnFlags;
    public int longitude;
    public Date time;

    public int altitude;
    // 单位 0.1km/h
    public int speed;
    public int directionExt;
    public int warnFlagsExt;
    public int latitudeExt;
    public int longitudeExt;

    public int status = 0;

    public int statusExt = 0;

    @Override
    public final Object clone() {
        LocationData obj;
        try {
            obj = (LocationData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    public static int reservedZero = 0;
    public static int maxInterval = 3600 * 4;
    public static int typeOne = 1;
    public static int typeTwo = 0x02;
    public static int typeFour = 4;
    public static int typeEight = 8;

    public static int flagBit17 = 0x20000;
    public static int flagBit18 = 0x40000;
    public static int sizeFour = 4;
    public static int sizeTwo = 2;
    public static int sizeFourExt = 4;
    public static int maxSpeedFlag = 0x100;
    public static int maxAltitudeFlag = 0x200;
    public static int maxTemperatureFlag = 0x4000;
    /**
     * Time at which the current over-speed run was first seen, or 0 when not over speed. It is
     * static, so all instances share one debounce.
     */
    private static long lastOverSpeedTime = 0;

    public final void encode(PacketWriter writer) {
        // Vendor 20001 takes the alarm from JT808.isOverSpeed, with no threshold or delay.
        if (VendorConfig.clientId == 20001) {
            if (JT808.isOverSpeed) warnFlags |= 0x02;
        } else {
            if (overSpeedLimit > 0 && speed > overSpeedLimit * 10 && JT808.overSpeedCheckEnabled) {
                long now = System.currentTimeMillis();
                // The first over-speed encode only records the time, and encodes within 5000 ms of
                // it add nothing. From 5 s on, each encode sets the alarm: bit 0x02, or 0x10000 in
                // warnFlagsExt for 905. A single encode below the limit resets the run. The bit is
                // ORed into the field and never cleared here.
                if (lastOverSpeedTime == 0 || now - lastOverSpeedTime < 5000) {
                    Log.i("jt808LocationEntry", "encode: now - lastOverSpeedTime < 5000, not report overspeed " + now + "-" + lastOverSpeedTime + "=" + (now - lastOverSpeedTime));
                    if (lastOverSpeedTime == 0) lastOverSpeedTime = now;
                } else {
                    Log.i("jt808LocationEntry", "encode: now - lastOverSpeedTime >= 5000, report overspeed");
                    if (!is905) warnFlags |= 0x02;
                    else warnFlagsExt |= 0x10000;
                }
            } else {
                // 清零
                lastOverSpeedTime = 0;
            }
        }

        if (!is905) {
            // Standard layout: four dwords, a signed altitude word, a speed word and a direction
            // word, 22 bytes. The 905 layout drops altitude and writes direction as one byte, 19
            // bytes. Both end with the BCD time, where a null time stands for the current time.
            writer.writeDword(warnFlags)
                    .writeDword(status)
                    .writeDword(latitude)
                    .writeDword(longitude)
                    .writeSignedWord(altitude)
                    .writeWord(speed)//unit 0.1Km/h
                    .writeWord(direction);//Direction
        } else {
            writer.writeDword(warnFlagsExt)
                    .writeDword(statusExt)
                    .writeDword(latitudeExt)
                    .writeDword(longitudeExt)
                    .writeWord(speed)//unit 0.1Km/h
                    .writeByte(directionExt);
        }
        //Date time if null write current date
        writer.writeBcdDate(null == time ? new Date(System.currentTimeMillis()) : time);
    }

    @Override
    public final String toString() {
        // Shows the Ext fields when is905 is set. Altitude is always shown, even though the 905
        // layout does not send it.
        return String.format(Locale.getDefault(),
                "is905:%b,warn:0x%X,status:0x%X,lat:%d,lng:%d,altitude:%d,speed:%d,direction:%d,time:%s",
                is905, is905 ? warnFlagsExt : warnFlags, is905 ? statusExt : status,
                is905 ? latitudeExt : latitude, is905 ? longitudeExt : longitude,
                altitude, speed, is905 ? directionExt : direction,
                MsgIdNames.timestampFormat.format(null == time ? new Date(System.currentTimeMillis()) : time));
    }
}
