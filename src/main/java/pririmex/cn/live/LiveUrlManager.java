/*
 * Picks the quickest of several streaming hosts and asks another app, by broadcast, to start or
 * stop a camera live stream to that host; the remaining static methods are byte, string, time and
 * device helpers. The constructor reads the last saved fastest host from the "live" preferences,
 * or falls back to the first endpoint, and posts message 100 to a main-looper handler when there
 * is more than one endpoint. That message starts a thread that times TCP connects to each host
 * through pingAverage and pingDelay, saves the winner with a timestamp, and posts itself again 30
 * minutes later. fastestEndpoint is only assigned in the constructor, so a new ping result is seen
 * only by instances created afterwards.
 */
package pririmex.cn.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.car.jt808.PacketReader;
import com.car.jt808.message.MsgIdNames;
import com.car.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public class LiveUrlManager {

    /**
     * Carries the repeating message 100 that drives the background endpoint ranking.
     */
    private RefreshHandler handler;

    /**
     * Host string that startLive splits at its first dot; it is read once, in the constructor.
     */
    private String fastestEndpoint;

    final class RefreshHandler extends Handler {

        private LiveUrlManager owner;

        RefreshHandler(Looper looper) {
            super(looper);
            // The worker Runnable reaches endpoints and appContext through this reference.
            owner = LiveUrlManager.this;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Each delivery of message 100 starts a new thread, and the repost below keeps the
                // cycle going.
                case 100:
                    // Ping every endpoint in the background and remember the fastest one
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            // The comparison is strict, so ties keep the earlier index. An
                            // unreachable host averages Long.MAX_VALUE / 8, which is still below
                            // this start value, so index 0 wins when every host fails.
                            long min = Long.MAX_VALUE;
                            int sel = 0;
                            for (int i = 0; i < owner.endpoints.length; i++) {
                                long dt = pingAverage(owner.endpoints[i]);
                                if (dt < min) {
                                    min = dt;
                                    sel = i;
                                }
                            }
                            // apply() writes asynchronously, and the stored value is read only by
                            // a later constructor call.
                            owner.appContext.getSharedPreferences("live", Context.MODE_PRIVATE).edit()
                                    .putString("fastest", owner.endpoints[sel])
                                    .putLong("pingtime", System.currentTimeMillis())
                                    .apply();
                        }
                    }).start();
                    // Repeat every 30 minutes
                    sendEmptyMessageDelayed(100, 30 * 60 * 1000L);
                    break;
            }
        }
    }

    /**
     * Pings the host 10 times and averages the delays without the largest and the smallest one.
     */
    private static long pingAverage(String host) {
        // Takes ten samples, then drops one largest and one smallest before averaging.
        long[] values = new long[10];
        for (int i = 0; i < 10; i++) {
            values[i] = pingDelay(host);
        }
        // Strict comparisons keep the first occurrence of each extreme.
        int maxIdx = 0, minIdx = 0;
        for (int i = 1; i < 10; i++) {
            if (values[i] > values[maxIdx]) {
                maxIdx = i;
            }
            if (values[i] < values[minIdx]) {
                minIdx = i;
            }
        }
        long sum = 0;
        for (int i = 0; i < 10; i++) {
            if (i == maxIdx || i == minIdx) {
                continue;
            }
            // Saturating add: the sum is clamped to Long.MAX_VALUE instead of wrapping negative.
            // For example, two failed samples leave one Long.MAX_VALUE among the kept eight, so
            // the result is Long.MAX_VALUE / 8.
            sum = values[i] > Long.MAX_VALUE - sum ? Long.MAX_VALUE : sum + values[i];
        }
        // Divides by the eight kept samples. For samples 10, 20, …, 100, it drops 10 and 100, sums
        // 440 and returns 55.
        return sum / 8;
    }

    final Context appContext;

    final String[] endpoints;

    private final String keyId;

    private final String keySecret;

    /**
     * endPoints must hold at least one entry, because endpoints[0] is the fallback when nothing is
     * saved.
     */
    public LiveUrlManager(Context context, String keyId, String keySecret, String[] endPoints) {
        this.appContext = context.getApplicationContext();
        this.keyId = keyId;
        this.keySecret = keySecret;
        this.endpoints = endPoints;

        // A saved host is used as is, even if it is no longer in the endpoints passed here.
        fastestEndpoint = context.getSharedPreferences("live", Context.MODE_PRIVATE).getString("fastest", "");
        if (fastestEndpoint.length() <= 0) {
            fastestEndpoint = this.endpoints[0];
        }

        this.handler = new RefreshHandler(appContext.getMainLooper());
        // With a single endpoint there is nothing to rank, so no pinging is scheduled.
        if (this.endpoints.length > 1) {
            this.handler.sendEmptyMessage(100);
        }
    }

    public final String startLive(int camid, String streamName) {
        // The endpoint must contain a dot; otherwise indexOf returns -1 and substring throws. For
        // "b1.host.net", the bucket is "b1" and the host part is "host.net".
        String bucket = fastestEndpoint.substring(0, fastestEndpoint.indexOf('.'));
        String src = "http://endpoint/http://" + fastestEndpoint.substring(fastestEndpoint.indexOf('.') + 1)
                + "/bucket/" + bucket
                + "/keyid/" + keyId
                + "/keysecret/" + keySecret
                + "/file/" + streamName;

        // Logs the URL with the key secret masked.
        Log.d("Live", src.replace("/keysecret/" + keySecret, "/keysecret/***"));

        // Action 1 starts streaming for camid to the built URL; the broadcast is limited to the
        // com.car.dvr package.
        Intent play = new Intent("com.car.camera.living");
        play.putExtra("action", 1);
        play.putExtra("camid", camid);
        play.putExtra("url", src);
        play.setPackage("com.car.dvr");
        appContext.sendBroadcast(play);
        return fastestEndpoint;
    }

    public final void stopLive(int camid) {
        // Same action as startLive, with action 0 and an empty url to stop the given camera.
        Intent stop = new Intent("com.car.camera.living");
        stop.putExtra("action", 0);
        stop.putExtra("camid", camid);
        stop.putExtra("url", "");
        appContext.sendBroadcast(stop);
    }

    private static long pingDelay(String host) {
        long dt;
        try {
            // The clock starts before the name lookup, so DNS time is counted in the delay.
            long t1 = System.currentTimeMillis();
            InetSocketAddress socketAddr = new InetSocketAddress(InetAddress.getByName(host), 80);
            SocketChannel socketChannel = SocketChannel.open();
            try {
                // A connect that fails or takes longer than 5000 ms throws an IOException and is
                // scored below as Long.MAX_VALUE.
                socketChannel.socket().connect(socketAddr, 5000);
                dt = System.currentTimeMillis() - t1;
            } finally {
                // The channel is closed whether or not the connect succeeded.
                socketChannel.close();
            }
            Log.d("Live", "ping " + host + " delay is " + dt);
        } catch (IOException e) {
            e.printStackTrace();
            /*
             * An unreachable host counts as infinite delay.
             */
            dt = Long.MAX_VALUE;
        }
        return dt;
    }

    /**
     * Writes the first {@code limit} bytes as hex, 64 bytes per line.
     */
    private static void printHex(byte[] bytes, int position, int limit, PrintStream buf) {
        buf.print("   ");
        int col = 0;
        for (int n = 0; n < limit; ++n) {
            buf.printf("%02x", bytes[n]);
            col++;
            // Breaks the line after every 64 bytes and indents the next one. For example, 130
            // bytes print as lines of 64, 64 and 2 bytes.
            if (col % 64 == 0) {
                buf.print("\n   ");
            }
        }
        buf.println();
        buf.flush();
    }

    /**
     * Renders into memory, so the text starts with three spaces and ends with a newline.
     */
    public static String toHexDump(byte[] bytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        printHex(bytes, 0, bytes.length, ps);
        return baos.toString();
    }

    /**
     * Reads two hex digits per byte: "0aff" gives {0x0a, (byte) 0xff}. An odd final digit is
     * ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) return null;
        if (hex.length() == 0) return new byte[0];
        byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }

    public static String getVersionName(Context context) {
        // Returned when the package lookup throws.
        String versionName = "1.0.0";
        try {
            PackageInfo packinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * 将字符串写入一个文件中
     */
    public static void writeToFile(String filePath, String content) {
        try {
            // Truncates any existing file and encodes with the platform default charset.
            FileOutputStream fileWriter = new FileOutputStream(filePath);
            fileWriter.write((content + "\n").getBytes());
            fileWriter.close();
            Logger.error("jt808_Utils", "write " + content + " to " + filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将输入的byte 类型的用0补全前面的空缺，补足30位
     *
     * @param expectSize 未使用，长度固定为30
     */
    public static byte[] padTo30Bytes(byte[] data, int expectSize) {
        // Left-pads with zeros: 28 input bytes become 2 zero bytes followed by the data. Input of
        // 30 or more bytes comes back as the same array.
        if (30 > data.length) {
            byte[] carIdbytes = new byte[30];
            int width1 = 30 - data.length;
            int srcIndex = 0;//从数组 data 的第0位置开始取
            for (int i = 0; i < 30; i++) {
                if (i < width1) {
                    carIdbytes[i] = (byte) 0x00;
                } else {
                    carIdbytes[i] = data[srcIndex++];
                }
            }
            return carIdbytes;
        } else {
            return data;
        }
    }

    /**
     * 字符串转成定长的 byte 数组，不足的位数补0
     */
    public static byte[] toFixedBytes(String str, int expectSize) {
        // Right-pads with zeros. The GBK-encoded length must not exceed expectSize, or arraycopy
        // throws.
        byte[] carIdbytes = new byte[expectSize];
        byte[] car = str.getBytes(MsgIdNames.gbkCharset);
        System.arraycopy(car, 0, carIdbytes, 0, car.length);
        return carIdbytes;
    }

    public static long parseTime(String time, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // If parsing fails, the current time is returned instead.
        Date result = new Date();
        try {
            result = simpleDateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result.getTime();
    }

    /**
     * int转为长度为四的byte数组（高位在前）
     */
    public static byte[] intToBytes(int value) {
        // Big-endian: 0x01020304 gives {1, 2, 3, 4}. The byte casts make >> and >>> equivalent
        // here.
        byte[] src = new byte[4];
        src[3] = (byte) value;
        src[2] = (byte) (value >> 8);
        src[1] = (byte) (value >> 16);
        src[0] = (byte) (value >>> 24);
        return src;
    }

    /**
     * Keeps only the low 16 bits, big-endian: 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] shortToBytes(int value) {
        byte[] src = new byte[2];
        src[1] = (byte) value;
        src[0] = (byte) (value >> 8);
        return src;
    }

    /**
     * 两个字节转成int
     */
    public static int toUnsignedShort(byte byte1, byte byte0) {
        // Masking treats each byte as 0–255, so (byte) 0x80 and (byte) 0x01 give 32769.
        return (((byte1 & 0xff) << 8) + (byte0 & 0xff));
    }

    /**
     * Decodes with the platform default charset.
     */
    public static String readString(byte[] bytes, int start, int length) {
        byte[] buf = new byte[length];
        System.arraycopy(bytes, start, buf, 0, length);
        return new String(buf);
    }

    /**
     * Keeps only the low 8 bits of each char. Both null and "" return null.
     */
    public static byte[] stringToBytes(String s) {
        if (s != null && s.length() > 0) {
            byte[] sbytes = new byte[s.length()];
            for (int i = 0; i < s.length(); i++) {
                sbytes[i] = (byte) s.charAt(i);
            }
            return sbytes;
        }
        return null;
    }

    /**
     * long的低四个字节转为长度为四的byte数组（高位在前）
     */
    public static byte[] longToBytes(long length) {
        // Keeps only the low 32 bits: 0x100000001L gives {0, 0, 0, 1}.
        byte[] b = new byte[4];
        b[0] = (byte) (length >>> 24);
        b[1] = (byte) (length >>> 16);
        b[2] = (byte) (length >>> 8);
        b[3] = (byte) (length & 0xFF);
        return b;
    }

    public static long readUnsignedInt(byte[] bytes, int pos) {
        // Returns 0 when fewer than four bytes remain at pos, the same as a stored zero.
        if (bytes == null || bytes.length < pos + 4) {
            return 0L;
        }
        // Masking with 0xFFL keeps the result within 0 to 4294967295.
        return (bytes[pos] & 0xFFL) << 24 | (bytes[pos + 1] & 0xFFL) << 16 | (bytes[pos + 2] & 0xFFL) << 8 | (bytes[pos + 3] & 0xFFL);
    }

    /**
     * 判断指定的包名是否已安装
     * Judging whether the specified package name has been installed
     *
     * @param context     上下文 Context
     * @param packageName 需要判断的包名
     * @return 是否包含
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean exist = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            exist = true;
        } catch (PackageManager.NameNotFoundException t) {
        }
        return exist;
    }

    public static String readZeroTerminatedString(PacketReader packet) {
        int leftSize = packet.remaining();
        int strLen = 0;
        byte[] buffer = new byte[leftSize];
        String ret = "";
        // Reads at most leftSize - 1 bytes, and a zero byte that stops the loop is consumed. For 5
        // remaining bytes "ab\0cd", it returns "ab" and leaves 2 bytes. With 0 or 1 byte
        // remaining, it reads nothing and returns "".
        while (strLen < leftSize - 1) {// 最后一位是终止符

            byte byte1 = (byte) packet.readByte();
            if (byte1 == 0) {
                break;
            } else {
                buffer[(strLen++)] = byte1;
            }
        }

        if (strLen != 0) {
            // The collected bytes are decoded as GBK.
            ret = new String(buffer, 0, strLen, MsgIdNames.gbkCharset);
        }

        Log.i("jt808_Utils", "getStringUtilZero: leftSize=" + leftSize + ", ret=" + ret);
        return ret;
    }

    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enIpAddr = intf.getInetAddresses(); enIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }

    public static String getWifiMacAddress(Context context) {
        if (context != null) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = null;
            try {
                wi = wm.getConnectionInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (wi == null) {
                return "";
            }
            String ret = wi.getMacAddress();
            // The address is upper-cased. A null context, a failed lookup or a null address gives
            // "".
            if (!TextUtils.isEmpty(ret)) {
                ret = ret.toUpperCase(Locale.ENGLISH);
            }
            return ret != null ? ret : "";
        }
        return "";
    }
}
