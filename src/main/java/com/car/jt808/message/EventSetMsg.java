/*
 * Decodes an incoming event setting into a map from event id to event text, in one of two layouts
 * chosen by singleEvent.
 */
package com.car.jt808.message;

import android.util.Log;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.VendorConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 事件设置
 */
public final class EventSetMsg extends BaseMessage {
    /**
     * 设置类型(m905不需要报文）
     */
    private int type;

    /**
     * 事件总数量(不超过255)
     */
    public int totalNum;

    /**
     * kv事件内容(k无序8位,v事件内容string)
     */
    public Map<Integer, String> events = new HashMap<>();

    /**
     * 是否是m905单独设置事件(无需读取事件类型和数量)
     */
    public boolean singleEvent = VendorConfig.is905;

    public EventSetMsg(final JtMessage request) {
        super(request);
        decodeEvents();
    }

    /**
     * This form always switches to the single-event layout, whatever the flag argument is.
     */
    public EventSetMsg(final JtMessage request, boolean bSingleEvent) {
        super(request);
        this.singleEvent = true;

        decodeEvents();
    }

    /**
     * Single layout: a count byte, one id byte, then all remaining body bytes as the text, with no
     * type byte; totalNum is read but only one entry is stored. List layout: a type byte, a count
     * byte, then for each event an id byte, a length byte and that many text bytes. For the list
     * body 01 02 05 03 x x x 07 00, the result is type 1 and totalNum 2, with id 5 holding three
     * bytes of text and id 7 holding none.
     */
    private void decodeEvents() {
        PacketReader reader = new PacketReader(body);
        if (!singleEvent) {
            type = reader.readByte();
        }
        totalNum = reader.readByte();
        int i = totalNum;
        Log.i("jt808_EventSetMsg", "decode: totalNum=" + totalNum);
        if (singleEvent) {
            int id = reader.readByte();
            Log.i("jt808_EventSetMsg", "decode: id=" + id);
            String evt = reader.readString(reader.remaining());
            events.put(id, evt);
        } else {
            while (i > 0) {
                i--;
                int id = reader.readByte();
                String evt = reader.readString(reader.readByte());
                // A repeated id replaces the earlier text, so events can hold fewer entries than
                // totalNum.
                events.put(id, evt);
            }
        }
    }

    @Override
    public final String toString() {
        return (super.toString() + String.format(Locale.getDefault(),
                "\n  type:%d,totalNum=%d,event:%s", type, totalNum, events));
    }
}
