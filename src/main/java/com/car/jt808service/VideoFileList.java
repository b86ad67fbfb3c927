/*
 * Builds a playback list of video recordings from a directory. File names that start with a given
 * character and then 14 digits become FileEntry objects sorted oldest first. Each entry is then
 * wrapped in its own PlaySegment, which carries a size, a file time, a special flag and a duration
 * in seconds. The constructor runs scanFiles before buildPlayList. The static allFileNames,
 * modifiedTimes and fileSizes are shared by every instance: once allFileNames is set, scanning
 * reuses it instead of listing the directory. modifiedTimes and fileSizes supply per-file values
 * matched by index to allFileNames.
 */
package com.car.jt808service;

import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 视频文件列表
 */
public final class VideoFileList {
    private static final String TAG = "jt808_FileList";

    /**
     * Static, so a listing stored here is reused by every later instance, even one built for
     * another directory. Only null causes the directory to be read.
     */
    public static String[] allFileNames = null;

    /**
     * Indexed in step with allFileNames; a null or shorter array leaves that entry's time unset.
     */
    public static Date[] modifiedTimes = null;
    /**
     * Indexed in step with allFileNames; a missing value leaves the entry's size at -1, and
     * buildPlayList then decides whether to read it from disk.
     */
    public static List<Long> fileSizes = null;

    private String dirPath;       // 文件所在目录
    private String startPrefix;
    private List<FileEntry> files = new ArrayList<>();
    /**
     * Filled by buildPlayList in the same order as files, one segment per file.
     */
    public List<PlaySegment> segments = new ArrayList<>();

    /**
     * Read by buildPlayList during construction, so changing it after the constructor returns does
     * not affect this instance's segments.
     */
    public boolean computeSize = true;

    public VideoFileList(String path, char startChar) {
        dirPath = path;
        startPrefix = String.valueOf(startChar);

        Log.d(TAG, "mPath : " + dirPath + " mStartCharacter: " + startPrefix);

        scanFiles();
        buildPlayList();
    }

    private void scanFiles() {
        String path = this.dirPath;
        // The directory is read only when no shared listing exists, and the result is kept in the
        // static field for later instances.
        if (allFileNames == null) {
            final File dir = new File(path);

            if (!dir.isDirectory()) {
                Log.e(TAG, path + " cannot be accessed");
                return;
            }

            allFileNames = dir.list();
            if(allFileNames == null) {
                Log.e(TAG, path + " is empty");
                return;
            }
        }


        Log.d(TAG, "all File number: "+ allFileNames.length);

        for (int i = 0; i < allFileNames.length; i++) {
            try {
                // Unlike PicFileList, underscores are not removed, so characters 1 to 14 must be
                // digits as written. Names that fail parseLong are dropped by the empty catch.
                if (allFileNames[i].startsWith(startPrefix)
                        && allFileNames[i].length()>=15
                        && Long.parseLong(allFileNames[i].substring(1, 15)) > 0) {
                    FileEntry entry = new FileEntry(allFileNames[i]);

                    // 从文件列表和文件大小列表中获得文件的更新时间
                    if(modifiedTimes != null && i < modifiedTimes.length) {
                        entry.modifiedTime = modifiedTimes[i];
                    }

                    // 从文件列表和文件大小列表中获得文件的大小
                    if(fileSizes != null && i < fileSizes.size()) {
                        entry.size = fileSizes.get(i);
                    }

                    files.add(entry);
                }
            } catch (NumberFormatException e) {
            }
        }

        // FileEntry.compareTo is ascending, so the oldest recording comes first.
        Collections.sort(files);

        Log.d(TAG, startPrefix + " File number: "+ files.size());
    }

    private void buildPlayList() {
        Log.d(TAG, "buildPlayList: start...");
        for (int i = 0; i < files.size(); i++) {
            // Each segment gets exactly one file, so fileNames has one element and start and end
            // below are the same name.
            PlaySegment sequence = new PlaySegment(dirPath);
            // -1 means fileSizes gave no value. addFile then reads the length from disk only when
            // computeSize is true; otherwise size stays 0.
            if(files.get(i).size != -1) {
                sequence.size = files.get(i).size;
                sequence.addFile(files.get(i).name, false);
            }
            else {
                sequence.addFile(files.get(i).name, computeSize);
                Log.d(TAG, "buildPlayList: addFile "+ files.get(i).name);
            }

            // Prefers the shared modified time. Otherwise computeFileTime uses the last file's
            // lastModified, or the name's timestamp plus two minutes when the file is gone.
            if(files.get(i).modifiedTime != null) {
                sequence.fileTime = files.get(i).modifiedTime;
            }
            else {
                sequence.fileTime = sequence.computeFileTime();
            }

            // 文件名以"S.ts"结尾的序列做标记
            if (files.get(i).name.endsWith("S.ts")) {
                sequence.special = true;
            }

            //得到分段视频的播放时长
            if (sequence.fileNames.size() != 0) {
                String start = sequence.fileNames.get(0);
                String end = sequence.fileNames.get(sequence.fileNames.size() - 1);
                // Each name needs 16 characters before its digits are sliced; shorter names keep
                // duration 0.
                if ((start != null) && (end != null)
                        && start.length() >= 16
                        && end.length() >= 16) {
                    String
                            start_year = start.substring(1, 5),
                            start_month = start.substring(5, 7),
                            start_day = start.substring(7, 9),
                            start_hour = start.substring(9, 11),
                            start_minute = start.substring(11, 13),
                            start_second = start.substring(13, 15);
                    String
                            end_month = end.substring(5, 7),
                            end_day = end.substring(7, 9),
                            end_hour = end.substring(9, 11),
                            end_minute = end.substring(11, 13),
                            end_second = end.substring(13, 15);

                    try {
                        // Seconds from the differences in day, hour, minute and second; month and
                        // year are not compared. Example: day 07 to 08, hour 23 to 00, minute 59
                        // to 00 and second 50 to 10 give 86400 - 82800 - 3540 - 40 = 20. With one
                        // file per segment, start and end match and the sum is 0.
                        sequence.duration = (Integer.parseInt(end_day) - Integer.parseInt(start_day)) * 24 * 60 * 60;
                        sequence.duration += (Integer.parseInt(end_hour) - Integer.parseInt(start_hour)) * 60 * 60;
                        sequence.duration += (Integer.parseInt(end_minute) - Integer.parseInt(start_minute)) * 60;
                        sequence.duration += (Integer.parseInt(end_second) - Integer.parseInt(start_second));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    StringBuffer date = new StringBuffer();
                    date.append(start_year);
                    date.append("/");
                    date.append(start_month);
                    date.append("/");
                    date.append(start_day);
                    if (!start_day.equals(end_day)) {
                        date.append("-");
                        date.append(end_month);
                        date.append("/");
                        date.append(end_day);
                    }

                    date.setLength(0);
                    date.append(start_hour)
                            .append(":")
                            .append(start_minute)
                            .append("-")
                            .append(end_hour)
                            .append(":")
                            .append(end_minute);
                }
            }
            // Added even when no duration could be computed, so segments and files stay the same
            // length.
            segments.add(sequence);
        }
        Log.d(TAG, "mSequenceList Number: " + segments.size());
    }

    /**
     * 返回表示时间的14个字符。例如: "20170101235959"
     */
    public static String extractTimestamp(String filename) {
        // Characters 1 to 14, skipping the leading prefix character; the name must be at least 15
        // long, or substring throws.
        return filename.substring(1, 15);
    }

//--------------------------------------------------------------------------------------------------

    /** 代表一个文件 */
    public static final class FileEntry implements Comparable {
        public String name;             // 文件名
        /**
         * -1 marks a size that fileSizes did not supply; buildPlayList uses it to decide whether
         * to measure the file itself.
         */
        public long size = -1;          // 文件大小，-1表示未设置
        public Date modifiedTime;       // 文件的修改时间

        public FileEntry(String name) {
            this.name = name;
        }

        @Override
        public final int compareTo(Object obj) {
            long a = Long.parseLong(extractTimestamp(((FileEntry) obj).name));
            long b = Long.parseLong(extractTimestamp(this.name));

            // Returns 1 when this timestamp is larger, which gives ascending order with the oldest
            // first.
            return (b > a) ? 1 : (b == a) ? 0 : -1;
        }
    }


    /**
     * 代表一次完整的录像, 也就是一个序列的所有文件
     */
    public static final class PlaySegment {
        /**
         * Parses the 14 characters that parseTime cuts from a name.
         */
        private static final DateFormat TIME_FORMAT =
                new SimpleDateFormat("yyyyMMddHHmmss");

        private String dir;
        public int duration;
        public long size;
        public List<String> fileNames;
        public boolean special;
        public Date fileTime = null;   // 文件时间

        public PlaySegment(String workingDirectory) {
            this.dir = workingDirectory;
            this.fileNames = new ArrayList<>();
        }

        public final void addFile(String name, boolean checkSize) {
            fileNames.add(name);
            // Size adds up over calls. With checkSize false, the name is recorded without touching
            // the file system.
            if (checkSize)
                size += new File(dir + name).length();
        }

        /** 从文件名中获取创建时间, 其格式必须是!yyyyMMddHHmmss */
        private static Date parseTime
                (String name) {
            try {
                // Requires 16 characters: the prefix, 14 timestamp digits and at least one more.
                // Anything shorter or unparsable yields null.
                if (name != null && name.length() >= 16) {
                    String time = name.substring(1, 15);
                    return TIME_FORMAT.parse(time);
                }
            } catch (Exception e) {
            }

            return null;
        }

        /** 开始录像的时间 */
        public final Date getStartTime() {
            // The first file's name gives the start, so an empty segment returns null.
            return
                    (fileNames.size() == 0)
                            ? null
                            : parseTime(fileNames.get(0));
        }

        /** 文件时间(未设置时通过最后修改时间粗略计算) */
        public final Date getFileTime() {
            // When fileTime is null, computeFileTime runs on every call; its result is not stored.
            if(fileTime != null)
                return fileTime;
            else
                return computeFileTime();
        }

        private Date computeFileTime() {
            if (fileNames.size() == 0)
                return null;

            // 看是否存在最后一个文件
            String path = dir + fileNames.get(fileNames.size() - 1);
            File file = new File(path);
            // If the last file exists, its lastModified time is used.
            if (file.exists()) {
                return new Date(file.lastModified());
            }

            // 如果最后一个文件不存在,以创建时间 + 所有文件的时间近似时间
            Date date = parseTime(fileNames.get(fileNames.size()-1));
            if(date != null) {
                // Adds 120000 ms, which is two minutes, to the last file's name timestamp; a name
                // stamped 10:00:00 yields 10:02:00.
                long result = date.getTime() + 120000;
                return new Date(result);
            }

            // date is null here, because the name was too short or could not be parsed.
            return date;
        }
    }
}
