/*
 * Scans one directory for image files whose name starts with a given character followed by a
 * 14-digit yyyyMMddHHmmss timestamp, and keeps them in files in ascending timestamp order. The
 * scan runs inside the constructor, so the list reflects the directory at construction time. Each
 * entry records its directory, name and on-disk size, and can turn its name back into a Date.
 */
package com.car.jt808service;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PicFileList {
    private static final String TAG = "jt808_PicFileList";

    @SuppressLint("ConstantLocale")
    private static final DateFormat TIME_FORMAT =
            new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    public List<PicFileEntry> files = new ArrayList<>();

    private String dir;       // 文件所在目录
    private String prefix;

    public PicFileList(String path, char startChar) {
        dir = path;
        prefix = String.valueOf(startChar);

        Log.d(TAG, "mPath : " + dir + " mStartCharacter: " + prefix);

        scanFiles();
    }

    private void scanFiles() {
        File file = new File(this.dir);

        if (!file.isDirectory()) {
            Log.e(TAG, this.dir + " cannot be accessed");
            return;
        }

        String[] names = file.list();
        if(names == null) {
            Log.e(TAG, this.dir + " is empty");
            return;
        }

        for (int i = 0; i < names.length; i++) {
            try {
                // Underscores are stripped before both the length check and the timestamp slice,
                // so the name needs at least 15 characters besides underscores. A slice that is
                // not a number throws NumberFormatException, and the empty catch drops that name
                // without logging.
                if (names[i].startsWith(prefix)
                        && names[i].replace("_", "").length()>=15
                        && Long.parseLong(extractTimestamp(names[i])) > 0) {
                    PicFileEntry entry = new PicFileEntry(dir, names[i]);


                    files.add(entry);
                }
            } catch (NumberFormatException e) {
            }
        }

        // Uses PicFileEntry.compareTo, which sorts the oldest timestamp first.
        Collections.sort(files);

        Log.d(TAG, "File number: "+files.size());
    }

    /**
     * 从文件名称中获取时间戳
     * 例如，"!20170307160438_0009.jpg"返回"20170307160438"
     */
    public static String extractTimestamp(String filename) {
        // Underscores are removed before slicing, so the underscore between timestamp and counter
        // does not shift the 14 characters taken from index 1.
        return filename
                .replace("_", "")
                .substring(1, 15);
    }

//--------------------------------------------------------------------------------------------------

    /** 代表一个文件 */
    public static final class PicFileEntry implements Comparable {

        public PicFileEntry(String dir, String name) {
            this.name = name;
            this.dir = dir;
            // dir and name are joined with no separator, so dir must already end with one; for a
            // missing file, File.length returns 0.
            this.size = new File(dir + name).length();
        }

        public String name;             // 文件名
        public String dir;              // 目录
        public long size;               // 文件大小

        public final Date getDate() {
            try {
                // Requires 16 characters, one more than the scan accepts; shorter or unparsable
                // names return null.
                if (name != null && name.length() >= 16) {
                    String time = extractTimestamp(name);
                    return TIME_FORMAT.parse(time);
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        public final int compareTo(Object obj) {
            // Entries built by scanFiles already passed parseLong, so these calls do not throw for
            // them.
            long a = Long.parseLong(extractTimestamp(((PicFileEntry) obj).name));
            long b = Long.parseLong(extractTimestamp(this.name));

            // Ascending order: if this holds 10000000000001 and the other holds 10000000000002,
            // the result is negative and this entry sorts first.
            return Long.compare(b, a);
        }
    }
}
