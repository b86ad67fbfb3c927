/*
 * Wraps one TaskSource so its try-set calls become strict setters that throw once the task is
 * finished, and gathers unrelated static helpers beside it. The helpers copy, delete and prune
 * files, write to the private "jt808" preferences, read and send SMS, POST JSON for device
 * registration, convert between bytes and digit strings or MD5 hex, and copy streams with a byte
 * count. Instance methods touch only the wrapped task. The statics share no state but the
 * appContext reference.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import com.car.jt808service.ftp.FileNameComparator;
import com.car.jt808service.ftp.TransferItem;
import com.car.log.Logger;
import com.car.log.SystemProps;

public class BcdCodec<TResult> {
    /**
     * Created once per wrapper and never replaced; callers reach it through getTask to observe how
     * it completed.
     */
    private final TaskSource<TResult> task = new TaskSource<>();
    /**
     * A weak reference does not keep the Context alive, so get() may return null after collection
     * and must be checked.
     */
    public static WeakReference<Context> appContext;

    public final TaskSource<TResult> getTask() {
        return task;
    }

    public final void cancel() {
        // A false return means the task already completed, so only the first of cancel, setResult
        // or setException can succeed; every later call throws.
        if (!task.trySetCancelled()) {
            throw new IllegalStateException("Cannot cancel a completed task.");
        }
    }

    public final void setResult(TResult result) {
        // Same first-completion rule as cancel: a false return is turned into an
        // IllegalStateException rather than ignored.
        if (!task.trySetResult(result)) {
            throw new IllegalStateException("Cannot set the result of a completed task.");
        }
    }

    public final void setException(Exception error) {
        // Same first-completion rule: an error can be recorded only while the task is still
        // pending.
        if (!task.trySetError(error)) {
            throw new IllegalStateException("Cannot set the error on a completed task.");
        }
    }


    public static void setWatermark(String imei, String position, String time) {
        // Stored as one space-separated property, e.g. imei "123", position "a" and time "b" give
        // "123 a b"; a null argument is formatted as "null".
        SystemProps.set("persist.808.watermark", String.format(Locale.getDefault(), "%s %s %s", imei, position, time));
    }


    /**
     * Returns true only when the whole file was copied and both streams closed; any exception
     * while opening, reading or writing gives false. mkdir creates just the last path segment, and
     * its failure is only logged.
     */
    public static boolean copyFileToDir(String oldPath, String newDirPath) {
        File newDir = new File(newDirPath);
        if (!newDir.exists()) {
            boolean create = newDir.mkdir();
            String path = newDir.getPath();
            Log.d("DVR.FileOperator", "copyFileToDir: mkdir:" + path + ", ret=" + create);
        }
        String filename = new File(oldPath).getName();
        // The copy keeps the source file name and overwrites a file of that name already in the
        // target directory.
        String newPath = newDirPath + "/" + filename;
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            inStream = new FileInputStream(oldPath);
            outStream = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            // These closes run on success before returning; closeAll in finally closes again, and
            // closeQuietly catches whatever that second close throws.
            inStream.close();
            outStream.close();
            return true;
        } catch (Exception e) {
        } finally {
            closeAll(inStream, outStream);
        }
        return false;
    }

	/**
	 * Depth first: children go before their directory, because a directory that is not empty
	 * cannot be deleted. Results of delete are not checked.
	 */
	public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File item : file.listFiles()) {
                deleteRecursively(item);
            }
        } else {
            file.delete();
        }
        file.delete();
    }

    public static void pruneCapturedMedia() {
        File dir = new File("/sdcard/Pictures/");
        if (dir.exists()) {
            String[] list = dir.list();
            // The limit of 12 is tested against every entry, but trimming counts only matching
            // names; with 14 entries of which 10 match, nothing is deleted because count - 12 is
            // negative.
            if (list != null && list.length > 12) {
                List<String> files = new ArrayList<>();
                for (String tmp : list) {
                    if (tmp.length() > 5 && (tmp.startsWith("F") || tmp.startsWith("B") || tmp.startsWith("I"))) {
                        files.add(tmp);
                    }
                }
                Collections.sort(files, new FileNameComparator());
                int count = files.size();
                int i = 0;
                // Deletes from index 0 until 12 matches remain, e.g. 15 matches remove indices 0,
                // 1 and 2.
                while (count - 12 > 0) {
                    File file = new File("/sdcard/Pictures/" + files.get(i++));
                    if (file.exists()) {
                        file.delete();
                    }
                    count--;
                }
            }
        }
        // Same pass for videos, with a limit of 8 instead of 12.
        dir = new File("/sdcard/Movies/");
        if (dir.exists()) {
            String[] list = dir.list();
            if (list != null && list.length > 8) {
                List<String> files = new ArrayList<>();
                for (String tmp : list) {
                    if (tmp.length() > 5 && (tmp.startsWith("F") || tmp.startsWith("B") || tmp.startsWith("I"))) {
                        files.add(tmp);
                    }
                }
                Collections.sort(files, new FileNameComparator());
                Log.d("DVR.FileOperator", "" + files.toString());
                int count = files.size();
                int i = 0;
                while (count - 8 > 0) {
                    File file = new File("/sdcard/Movies/" + files.get(i++));
                    if (file.exists()) {
                        file.delete();
                    }
                    count--;
                }
            }
        }
    }

    /**
     * POSTs a device record titled "ID_" plus sn, with sn and productid inside activate_code, and
     * returns 0 or -1. Errors of any kind, including network and JSON failures, are logged and
     * give -1.
     */
    public static int addDevice(String sn, String productid) {
        Logger.error("jt808JSCMCC", "addDevice:" + sn);
        JSONObject jDevice = new JSONObject();
        try {
            JSONObject activate_code  = new JSONObject();
            jDevice.put("protocol","JTEXT");
            jDevice.put("private", true);
            jDevice.put("title", "ID_" + sn);
            activate_code.put("mt", productid );
            activate_code.put("mid", sn);
            jDevice.put("activate_code", activate_code);
            Logger.error("jt808JSCMCC",jDevice.toString());
            ArrayList<String> head = new ArrayList<>(2);
            head.add("api-key");
            head.add("YOUR_API_KEY");
            final String url = "http://api.js.cmcconenet.com/devices";
            // postJson returns null for any status other than 200 or 201; that cannot parse as
            // JSON, so it ends in the catch and -1.
            String res = postJson(url, jDevice.toString(), head);
            Logger.error("jt808JSCMCC", res);
            JSONObject obj = new JSONObject(res);
            int errno = obj.getInt("errno");
            // && binds tighter than ||, so this is errno 0, or errno 6 with "duplicated" in the
            // body, letting a repeat registration count as success.
            if (errno == 0 || errno == 6 && res.contains("duplicated")) {
                return 0;
            }
        } catch (Exception e) {
            Logger.debugWithError("jt808JSCMCC", "addDevice error:", e);
        }
        return -1;
    }

    /**
     * putInt and storeInt are identical; apply returns before the value reaches disk, so a read
     * right after sees it in memory only.
     */
    public static void putInt(Context ctx,String k,int i){
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences("jt808", Context.MODE_PRIVATE).edit();
        localEditor.putInt(k,i);
        localEditor.apply();
    }
    public static void storeInt(Context ctx,String k,int i){
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences("jt808", Context.MODE_PRIVATE).edit();
        localEditor.putInt(k,i);
        localEditor.apply();
    }
    /**
     * Uses the same "jt808" store as the int writers, so a string under key k replaces whatever
     * was stored under k before.
     */
    public static void saveString(Context ctx, String k, String d){
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences("jt808", Context.MODE_PRIVATE).edit();
        localEditor.putString(k,d);
        localEditor.apply();
    }

    /**
     * Builds a TransferItem of sender, body and timestamp from the first PDU of an SMS broadcast.
     * Returns null when extras or pdus are missing or on any exception, which is only printed.
     * Later parts of a multipart message are not read.
     */
    public static TransferItem readIncomingSms(Context context, Intent intent) {
        String from = null;
        Cursor cursor = null;
        TransferItem sms  = null;
        long receiveDate = 0;
        try {
            Logger.error("SmsUtil", "sms received!");
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // "pdus" holds one byte array per message part; an extra of another type fails the
                // cast and lands in the outer catch.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                if (pdusObj == null){
                    return sms;
                }
                final SmsMessage[] messages = new SmsMessage[pdusObj.length];

                for (int i = 0; i < pdusObj.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                }
                if (messages.length > 0) {
                    final String msg = messages[0].getMessageBody();
                    from = messages[0].getOriginatingAddress();

                    receiveDate = messages[0].getTimestampMillis();
                    // Sender and full body are both shown in a toast and written to the log.
                    Toast.makeText(context, "New SMS received from : " + from + "\n'" + msg + "'", Toast.LENGTH_LONG).show();
                    Logger.error("SmsUtil", "message from: " + from + ", message body: " + msg + ", message date: " + receiveDate);
                    sms = new TransferItem(from, msg, receiveDate);
                }
            }
            try {
                // Queries unread messages newest first only to log their count and whether a first
                // row exists; rows are not used for the result, and the cursor is closed in the
                // outer finally.
                cursor = context.getContentResolver().query(Uri.parse("content://sms"),
                        new String[]{"_id", "address", "read", "body", "date"}, "read = ? ",
                        new String[]{"0"}, "date desc");
                if (cursor != null) {
                    Logger.warn("SmsUtil", "m cursor count is " + cursor.getCount());
                    Logger.warn("SmsUtil", "m first is " + cursor.moveToFirst());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sms;
    }


    /**
     * The TransferItem fields are reused: remotePath carries the text and localPath the
     * destination number. divideMessage splits long text into parts sent as one multipart message;
     * no sent or delivery intents are passed, so the outcome is not reported, and send errors are
     * only printed.
     */
    public static void sendSms(TransferItem sms) {
        SmsManager smsManager = SmsManager.getDefault();

        // you can divide string
        ArrayList<String> divide = smsManager.divideMessage(sms.remotePath);

        try {
            smsManager.sendMultipartTextMessage(sms.localPath, null, divide, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends each byte as its high then low nibble, written as a decimal int; each nibble takes
     * one character only for values 0 to 9, as in BCD data.
     */
    public static String toHexString(byte[] input){
        // Capacity is two characters per byte, e.g. 3 bytes reserve 6.
        StringBuilder stringBuilder = new StringBuilder(input.length << 1);
        for (int i = 0; i < input.length; i++) {
            stringBuilder.append((input[i] & 0xf0) >>> 4);
            stringBuilder.append((input[i] & 0x0f));
        }

        // Every digit is kept, leading zeros included: {0x00,0x12} gives "0012".
        return stringBuilder.toString();
    }

    /**
     * Packs each pair of characters into one byte, the first character in the high nibble, e.g.
     * "4a" gives 0x4A.
     */
    public static byte[] hexToBytes(String str) {
        // Odd-length input is left-padded with '0', so "123" decodes as {0x01,0x23}.
        if ((str.length() & 1) == 1) {
            str = "0" + str;
        }
        int len = str.length() / 2;
        byte[] b = new byte[len];
        // getBytes uses the platform charset; ASCII digits take one byte each, so byte indices
        // match character positions.
        byte[] bb = str.getBytes();
        for (int i = 0, byteIdx = 0; i < len; i++) {
            byteIdx = i << 1; // 乘以2
            // byteIdx = 2 * i selects the pair for output byte i, e.g. i = 1 reads characters 2
            // and 3.
            b[i] = (byte) (hexCharToNibble(bb[byteIdx]) << 4 | hexCharToNibble(bb[byteIdx + 1]));
        }
        return b;
    }

    /**
     * Maps an ASCII hex digit of either case to 0..15. Any other character falls through to c -
     * '0' with no range check, e.g. 'g' gives 55.
     */
    private static byte hexCharToNibble(byte c) {
        if (c >= '0' && c <= '9') {
            return (byte) (c - '0');
        }
        if (c >= 'A' && c <= 'F') {
            return (byte) (c - 'A' + 10);
        }
        if (c >= 'a' && c <= 'f') {
            return (byte) (c - 'a' + 10);
        }
        return (byte) (c - '0');
    }


	/**
	 * Prints up to max_size bytes as two-digit lowercase hex, each line indented three spaces.
	 * With a null out the text is collected in memory and logged once under "jt808debug".
	 */
	public static void dumpHex(byte[] data, int size, int max_size, PrintStream out) {
        ByteArrayOutputStream bStream = null;
        if (out == null) {
            bStream = new ByteArrayOutputStream();
             out = new PrintStream(bStream);
        }
        out.print("   ");
        // w is the number of bytes per output line.
        int w = 64;

        for (int i = 0; i < max_size && i < data.length; i++) {
            // At most max_size bytes are printed from data, fewer when data is shorter.
            // A line break follows every 64 bytes.
            out.printf("%02x", data[i]);
            // e.g. 130 bytes break after the 64th and 128th, leaving 2 bytes on the last line.
            if (((i + 1) % w) == 0) {
                out.print("\n   ");
            }
        }

        out.println();
        out.flush();
        if (bStream != null) {
            android.util.Log.d("jt808debug", bStream.toString());
        }
    }

    /**
     * Reads a whole file into a new array. Returns null for a null name, a length over
     * Integer.MAX_VALUE, a short read, or any exception. With removeAfterRead the file is deleted
     * in finally, whether the read succeeded or not.
     */
    public static byte[] readFileBytes(final String filename, boolean removeAfterRead) {
        FileInputStream fin = null;
        byte[] buf = null;
        try{
            if(filename != null ){
                File file = new File(filename);
                fin = new FileInputStream(file);
                final long tempLen = file.length();
                if( tempLen > Integer.MAX_VALUE ){
                    android.util.Log.w("jt808FileUtil", "File:" + file.getName() + " is to large:" + tempLen);
                    return null;
                }
                buf = new byte[(int) tempLen];
                int curRead = 0;
                int cnt = 0;
                // read may return fewer bytes than asked, so curRead advances until the buffer is
                // full or read returns -1 or 0.
                while( curRead < buf.length && (cnt = fin.read(buf, curRead, buf.length - curRead)) > 0){
                    curRead += cnt;
                }
                // A file that shrank while being read leaves curRead short of the length taken
                // earlier, and counts as a failure.
                if( curRead < buf.length ){
                    android.util.Log.w("jt808FileUtil", "File:" + file.getName() + " could not completely read file " + file.getName());
                    return null;
                }
            }
        }catch(Exception e){
            android.util.Log.w("jt808FileUtil", "getBytesFromFile:"+filename+" error", e);
            return null;
        }finally {
            // Closed before the delete below, so the file is no longer held open when it is
            // removed.
            closeQuietly(fin);
            if(removeAfterRead && filename != null){
                File file = new File(filename);
                file.delete();
            }
        }
        return buf;
    }

    /**
     * Closes the given closeable quietly, logging it first.
     * @param closeable may be null
     */
    public static void closeQuietly(final Closeable closeable){
        // A close failure is printed, not rethrown, so closeAll goes on to the remaining targets.
        if (closeable != null) {
            try {
                Log.d("jt808QuietCloser","close " + closeable + " ...");
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes in argument order; null entries are passed on and skipped by closeQuietly.
     */
    public static void closeAll(Closeable... targets)  {
        for (Closeable closeable : targets) {
            closeQuietly(closeable);
        }
    }

    /**
     * POSTs jsonString as UTF-8 with a 10 s connect timeout. header is a flat name, value list,
     * e.g. ["api-key", v] sets one header; a list of odd size throws IndexOutOfBoundsException at
     * get(i + 1). Returns the body for 200 or 201 and null for any other status.
     */
    public static String postJson(String url, String jsonString, ArrayList<String> header) throws IOException {
        URL serverUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
        conn.setConnectTimeout(10000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        for (int i = 0; i < header.size(); i = i + 2) {
            conn.setRequestProperty(header.get(i), header.get(i + 1));
        }
        // Content-Length counts bytes, not characters, e.g. "é" counts as 2 in UTF-8.
        byte[] data = jsonString.getBytes(Charset.forName("UTF8"));
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));
        OutputStream outputStream = conn.getOutputStream();
        outputStream.write(data);
        outputStream.flush();
        outputStream.close();

        int response = conn.getResponseCode();
        Log.d("HttpPost", "postJson: response = " + response);
        InputStream inputStream = null;
        if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_CREATED) {
            inputStream = conn.getInputStream();
            return readStream(inputStream);
        }
        return null;
    }

    /**
     * Reads to end of stream and decodes with the platform default charset; the stream is not
     * closed here.
     */
    private static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int i = 0;
        while ((i = is.read(buffer)) != -1) {
            bo.write(buffer, 0, i);
        }
        return new String(bo.toByteArray());
    }



    // 用来将字节转换成 16 进制表示的字符
    private static char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9','a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * MD5加密字符串
     *
     * @return MD5加密后生成的字符串
     */
    public static String md5Hex(String str) {
        // s stays null if str is null, MD5 is unavailable or any other exception occurs, since the
        // catch is empty.
        String s = null;
        try {
            // Without a charset argument the hash depends on the platform default encoding for
            // non-ASCII text.
            byte[] strTemp = str.getBytes();
            // 使用MD5创建MessageDigest对象
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte tmp[] = mdTemp.digest(); // MD5 的计算结果是一个 128 位的长整数，
            // 用字节表示就是 16 个字节
            char strDigits[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，
            // 所以表示成 16 进制需要 32 个字符
            int k = 0; // 表示转换结果中对应的字符位置
            for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节
                // 转换成 16 进制字符的转换
                byte byte0 = tmp[i]; // 取第 i 个字节
                // byte0 is sign-extended to int before the shift, so the upper bits are ones for a
                // negative byte; & 0xf keeps only the high nibble, e.g. 0xA5 gives index 10, 'a'.
                strDigits[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换,
                // >>> 为逻辑右移，将符号位一起右移,此处未发现两种符号有何不同
                strDigits[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
            }
            s = new String(strDigits);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Is the given status code an informational one?
     *
     * @param statusCode
     *            The status code to check.
     * @return true if the status code is a 1XX status.
     */
    public static boolean isInformational(int statusCode) {
        return (statusCode >= 100 && statusCode < 200);
    }

    /**
     * Is the given status code a successful one?
     *
     * @param statusCode
     *            The status code to check.
     * @return true if the status code is a 2XX status.
     */
    public static boolean isSuccess(int statusCode) {
        return (statusCode >= 200 && statusCode < 300);
    }

    /**
     * Is the given status code a redirection?
     *
     * @param statusCode
     *            The status code to check.
     * @return true if the status code is a 3XX status.
     */
    public static boolean isRedirect(int statusCode) {
        return (statusCode >= 300 && statusCode < 400);
    }

    /** Internal buffer size for copy operations. */
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    /**
     * Copies until end of stream and returns the byte total. A bufferSize of zero or less falls
     * back to 1024. The listener receives the running total, the chunk size and -1 as stream size.
     * An IOException is rethrown as CopyStreamException carrying the bytes copied so far.
     */
    public static long copyStream(
            InputStream in, OutputStream out,
            int bufferSize, long expectedFileSize,
            org.apache.commons.net.io.CopyStreamListener listener, boolean flush) throws org.apache.commons.net.io.CopyStreamException {
        long totalRead = 0;
        if (bufferSize <= 0)
            bufferSize = DEFAULT_BUFFER_SIZE;

        byte[] buf = new byte[bufferSize];

        try {
            while (true) {
                int len = in.read(buf);
                if (len == -1)
                    break;
                // A zero-length read is not end of stream; a single blocking read() follows
                // instead, so the loop does not spin, and -1 from it ends the copy.
                if (len == 0) {
                    int b = in.read();
                    if (b < 0)
                        break;
                    else {
                        out.write(b);
                        totalRead += 1;
                        if (listener != null)
                            listener.bytesTransferred(totalRead, 1, -1);
                        continue;
                    }
                }

                out.write(buf, 0, len);

                // Both branches add len to totalRead; only the listener callback differs.
                if (listener != null) {
                    totalRead += len;
                    listener.bytesTransferred(totalRead, len, -1);
                } else totalRead += len;
            }
        } catch (IOException ioe) {
            throw new org.apache.commons.net.io.CopyStreamException("IOException caught while copying.", totalRead, ioe);
        }

        return totalRead;
    }

    /**
     * A null socket is ignored and close failures are dropped.
     */
    public static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Null selects the JVM default charset; an unknown name makes Charset.forName throw.
     */
    public static Charset toCharset(String charset) {
        return charset == null ? Charset.defaultCharset() : Charset.forName(charset);
    }
}
