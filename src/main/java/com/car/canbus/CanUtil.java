/*
 * Static helpers for the CAN code. extractBits reads a bit field from frame data as a big-endian
 * 64-bit value. parseVin joins the payload of three reply frames into a 17-character VIN and
 * returns it only when two consecutive parses agree, keeping the previous parse in the static
 * lastVin that all callers share. clearFilter and setFilter build filter pairs and pass them to
 * CanBus.setFilters, logging its result.
 */
package com.car.canbus;

import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public final class CanUtil {
    /**
     * The previous full parse. It is shared by every caller of parseVin and is replaced whenever a
     * new parse differs from it.
     */
    private static String lastVin = ""; // VIN码

    /**
     * CAN 数据的提取方法，提取数据并转为10进制
     *
     * @return 10进制数据类型
     */
    public static int extractBits(byte[] bytes, int bitPos, int bitSize) {
        // -1 marks missing data; callers scale it like a real reading.
        if (bytes == null) {
            Log.d("jt808.CanBus.CanUtil", "getCarData: canData=null");
            return -1;
        }
        int result = -1;

        try {
            // With signum 1 the bytes are read as unsigned big-endian. Leading zeros are dropped
            // here and padBinary restores them, so bit 0 is the top bit of data[0] for an 8-byte
            // array. Worked example: for {0x12, 0x34, 0, 0, 0, 0, 0, 0}, bitPos 0 and size 8 give
            // 0x12 = 18, and bitPos 4 and size 8 give 0x23 = 35.
            String s = new BigInteger(1, bytes).toString(2);
            s = padBinary(s, 64);
            s = s.substring(bitPos, bitPos + bitSize);
            // A range past the string end, or a 32-bit field whose top bit is set (too large for
            // Integer), throws; the exception is caught and -1 is returned.
            result = Integer.valueOf(s, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * CAN 数据位填充
     */
    private static String padBinary(String s, int bits) {
        // Left-pads with zeros to the given width; for example "101" becomes 61 zeros followed by
        // "101". A longer string is returned unchanged.
        if (bits > s.length()) {
            int needed = bits - s.length();
            StringBuilder sb = new StringBuilder();
            while (needed > 0) {
                sb.append("0");
                needed--;
            }
            s = sb.append(s).toString();
        }
        return s;
    }

    /**
     * VIN码分三帧回传，需要拼接后转为ASCII字符串
     */
    public static String parseVin(List<CanFrame> frameList) {
        String vinStr = "-1";
        final int pos = 5; // 第一帧中VIN码的起始字节
        final String TAG = "jt808.CanBus.CanUtil";
        StringBuilder stringBuilder = new StringBuilder();
        // Only the first three frames are read; any extra entries are ignored.
        if (frameList.size() < 3) { // VIN码需要三帧
            return vinStr;
        }
        byte[] bytes1 = frameList.get(0).data;
        Log.i(TAG, "printVIN: bytes1=" + new BigInteger(1, bytes1).toString(16));
        // Bytes 0 to 4 of the first frame must equal this fixed sequence; otherwise the result is
        // "-1" and lastVin is left as it was.
        if ((bytes1[0] == 0x10 && bytes1[1] == 0x14 && bytes1[2] == 0x49
                && bytes1[3] == 0x2 && bytes1[4] == 0x1)) {
            /*
             * 解析VIN码步骤：首先获取第一条内容的末3位，然后获取第二、第三条数据，由于每次返回的数据
             * 顺序可能不一样需要进行判断，将上述三部分数据拼接
             */
            byte[] bytes1_1 = {bytes1[5], bytes1[6], bytes1[7]};
            stringBuilder.append(new BigInteger(1, bytes1_1).toString(16));
            byte[] bytes2, bytes3;
            // Compares the signed first bytes: if frame 1 starts with 0x22 and frame 2 with 0x21,
            // the order is swapped and frame 2 supplies the middle seven characters.
            boolean isNormal = frameList.get(1).data[0] < frameList.get(2).data[0];// 判断数据顺序是否为顺序
            if (!isNormal) {
                Log.i(TAG, "getVINString: isNormal=false");
            }
            bytes2 = isNormal ? frameList.get(1).data : frameList.get(2).data;
            byte[] bytes2_1 = {bytes2[1], bytes2[2], bytes2[3],
                    bytes2[4], bytes2[5], bytes2[6], bytes2[7]};
            stringBuilder.append(new BigInteger(1, bytes2_1).toString(16));
            bytes3 = isNormal ? frameList.get(2).data : frameList.get(1).data;
            byte[] bytes3_1 = {bytes3[1], bytes3[2], bytes3[3],
                    bytes3[4], bytes3[5], bytes3[6], bytes3[7]};
            String rawvin = new BigInteger(1, bytes3_1).toString(16);
            stringBuilder.append(rawvin);
            Log.i(TAG, "getVINString: VIN HEX="
                    + stringBuilder);
            // 转Ascll码输出
            StringBuilder vinBuff = new StringBuilder();
            // 3 + 7 + 7 = 17 characters: bytes 5 to 7 of the first frame, then bytes 1 to 7 of
            // each later frame, each byte cast directly to a char.
            for (int i = pos; i < 8; i++) {
                vinBuff.append((char) bytes1[i]);
            }
            for (int i = 1; i < 8; i++) {
                vinBuff.append((char) bytes2[i]);
            }
            for (int i = 1; i < 8; i++) {
                vinBuff.append((char) bytes3[i]);
            }
            Log.i(TAG, "getVINString: VIN=" + vinBuff + "" + lastVin);
            // The first full parse always returns "-2" and stores the parsed string; the same
            // string on the next call returns it as the VIN.
            if (lastVin.equals(vinBuff.toString())) { // 比上次vin码正确
                vinStr = vinBuff.toString();
            } else {
                Log.i(TAG, "getVINString: not match vinBuff, retry!");
                vinStr = "-2";
                lastVin = vinBuff.toString();
            }
        } else {
            Log.i(TAG, "");
            vinStr = "-1";
        }

        return vinStr;
    }


    /** 清除过滤 */
    public static void clearFilter(CanBus canBus) {
        // One id and mask pair passed to setFilters; the logged result is -1 when the device is
        // not open.
        CanFilter[] filters = { new CanFilter(0x200007FF, 0x7FF) };
        int ret = canBus.setFilters(filters);
        Log.d("jt808.CanBus.CanUtil", "clear filter " + ret);
    }

    /** 设置过滤 */
    public static void setFilter(CanBus canBus, int... ids) {
        StringBuilder sb = new StringBuilder();
        List<CanFilter> filters = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            // Every id gets the mask 0xfff; with no ids an empty array is passed on.
            filters.add(new CanFilter(id, 0xfff));
            sb.append(String.format("", id)).append(" ");
        }
        int ret = canBus.setFilters(filters.toArray(new CanFilter[0]));
        Log.d("jt808.CanBus.CanUtil", "set filter " + sb);
        Log.d("jt808.CanBus.CanUtil", "set filter ret=" + ret);
    }

}
