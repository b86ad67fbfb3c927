/*
 * Uploads a local file to an FTP server and resumes when possible. upload puts a fresh FTPClient
 * on the task and logs in with the task's host, port and credentials. uploadResumable then enters
 * the remote directory level by level, creating missing levels, and lists the target name. If
 * exactly one remote file matches, equal size ends in success, and a smaller size resumes from
 * that offset. Otherwise the remote file is deleted before a full upload. upload finally drops the
 * task from the shared taskMap unless it was marked keepAlive.
 */
package com.car.jt808service.ftp;

import app.util.BcdCodec;

import android.util.Log;

import com.car.jt808service.FtpTask;
import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * FTP文件上传，远程已存在同名文件时尝试断点续传
 */
public final class FtpUtils {
    /**
     * Keyed by task sequence number; upload removes a task's entry at the end when keepAlive is
     * still false.
     */
    public static HashMap<Integer, FtpTask> taskMap = new HashMap<>();

    public static boolean upload(FtpTask task) {
        boolean uploadSuccess = false;
        // Cleared at the start so a flag left from an earlier attempt cannot keep the task in
        // taskMap.
        task.setKeepAlive(false);

        // A new client on each call; the task holds it so login and uploadResumable share one
        // connection.
        FTPClient ftpClient = new FTPClient();
        task.setClient(ftpClient);

        // When login fails, nothing is sent and the result stays false, but the task is still
        // removed from taskMap below.
        if(login(task)) {
            try {
                uploadSuccess = uploadResumable(task);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // uploadResumable disconnects on its own paths; this covers an exception that
                // escaped it with the socket still open.
                if(ftpClient.isConnected()) {
                    try {
                        ftpClient.disconnect();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }

        if(!task.getKeepAlive()) {
            taskMap.remove(task.getSeq());
        }

        return uploadSuccess;
    }

    private static boolean login(FtpTask task) {
        boolean loginSuccess = false;
        FTPClient ftpClient = task.getClient();
        // Limits are 60 seconds for opening the control connection and for waiting on data reads.
        ftpClient.setConnectTimeout(60000);
        ftpClient.setDataTimeout(60000);

        try {
            ftpClient.connect(task.getHost(), task.getPort());
            ftpClient.login(task.getUser(), task.getPassword());
            // The reply code after login, checked by BcdCodec.isSuccess, decides success; on
            // rejection the connection is closed and false is returned.
            if(!BcdCodec.isSuccess(ftpClient.getReplyCode())) {
                Logger.error("FTPUtils", "未连接到FTP，用户名或密码错误。");
                ftpClient.disconnect();
            } else {
                loginSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return loginSuccess;
    }

    private static boolean uploadResumable(final FtpTask task) {
        String source = task.getSource();
        File file = new File(source);
        String name = file.getName();
        String dest = task.getRemotePath();
        FTPClient ftpClient = task.getClient();

        boolean uploadSuccess = false;
        FileInputStream inputStream = null;
        try {
            // Passive mode and binary type are set before any transfer, so the file bytes are sent
            // unchanged.
            ftpClient.setBufferSize(4096);
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            String path, remoteName;
            // dest is normally a full remote path whose last segment is the file name: "a/b/c.mp4"
            // gives path "/a/b/" and remoteName "c.mp4". With VendorConfig.dirOnly, dest names
            // only the directory and the local file's name is used.
            if(!VendorConfig.dirOnly) {
                int lastSlash = dest.lastIndexOf("/");
                // With no slash, dest is a bare name stored in the root directory.
                if(lastSlash < 0) {
                    path = "/";
                    remoteName = dest;
                } else {
                    path = dest.substring(0, lastSlash + 1);
                    if(path.charAt(0) != '/') {
                        path = "/" + path;
                    }

                    remoteName = dest.substring(lastSlash + 1);
                }
            } else if(!dest.startsWith("/")) {
                path = "/" + dest;
                remoteName = name;
            } else {
                path = dest;
                remoteName = name;
            }

            // Dropping the leading slash keeps split from producing an empty first element:
            // "/a/b/" becomes "a/b/", which splits into "a" and "b".
            if(path.charAt(0) == '/') {
                path = path.substring(1);
            }

            // 逐级进入远程目录，不存在时先创建
            String[] dirNames = path.split("/");
            int dirCount = dirNames.length;

            String dirName;
            // Each level is entered relative to the previous one, so the working directory ends at
            // the target path. A level that cannot be entered is created and then entered again.
            for(int index = 0; index < dirCount; ++index) {
                dirName = dirNames[index];
                if(dirName != null) {
                    // Names are encoded as GBK bytes and wrapped as ISO-8859-1 text, so the
                    // client's default ISO-8859-1 control encoding puts those GBK bytes on the
                    // wire unchanged.
                    if(!ftpClient.changeWorkingDirectory(new String(dirName.getBytes("GBK"), StandardCharsets.ISO_8859_1))) {
                        Logger.error("FTPUtils", dirName + " makeDirectory:" + ftpClient.makeDirectory(new String(dirName.getBytes("GBK"), StandardCharsets.ISO_8859_1)));
                        Logger.error("FTPUtils", dirName + " changeWorkingDirectory:" + ftpClient.changeWorkingDirectory(new String(dirName.getBytes("GBK"), StandardCharsets.ISO_8859_1)));
                    } else {
                        Logger.error("FTPUtils", dirName + " changeWorkingDirectory ok");
                    }
                }
            }

            StringBuilder remoteFile = new StringBuilder();
            remoteFile.append(dest).append(name);
            // Lists only entries matching remoteName in the current directory and drops null
            // entries. Exactly one match is treated as an earlier upload to compare against.
            FTPFile[] remoteFiles =ftpClient.initiateListParsing((String)null, new String(remoteName.getBytes("GBK"), StandardCharsets.ISO_8859_1)).getFiles(FTPFileFilters.NON_NULL);
            Log.d("FTPUtils", "uploadFile: files.length="+ remoteFiles.length);
            if(remoteFiles.length == 1) {
                long remoteSize = remoteFiles[0].getSize();
                long localSize =new File(source).length();
                Logger.error("FTPUtils", "localSize" + localSize + " remoteSize" + remoteSize);
                // Equal sizes count as already uploaded, so true is returned without sending data.
                if(remoteSize == localSize) {
                    Logger.error("FTPUtils", "两个文件大小一样");
                    ftpClient.setCopyStreamListener(null);
                    ftpClient.logout();
                    ftpClient.disconnect();
                    return true;
                }

                // A remote file larger than the local one skips resuming and is deleted and
                // re-sent in full below.
                if(remoteSize < localSize) {
                    Logger.error("FTPUtils", "remoteSize < localSize");
                    inputStream = new FileInputStream(source);
                    task.setStream(inputStream);
                    // Local bytes already on the server are skipped, and the restart offset is set
                    // to the same count. With 4096 bytes of a 10000-byte file on the server, only
                    // the last 5904 bytes are sent.
                    long skipSize = inputStream.skip(remoteSize);
                    // A short skip would misalign local and remote offsets, so resuming is
                    // abandoned.
                    if(skipSize == remoteSize) {
                        ftpClient.setRestartOffset(remoteSize);
                        // For a file stream, available gives the bytes left after the skip; it
                        // serves as the 100% mark for progress logging.
                        final float remainingSize = inputStream.available();
                        ftpClient.setCopyStreamListener(new CopyStreamListener() {
                            private float lastPercent = 0.0F;

                            @Override
                            public final void bytesTransferred(long progress, int tag, long totalBytes) {
                                // progress counts bytes of this transfer, so with 5904 remaining,
                                // 2952 sent logs 50%. A line is written only when the whole
                                // percent changes.
                                int currentPercent = (int) (progress / remainingSize * 100.0F);
                                if(this.lastPercent != currentPercent) {
                                    this.lastPercent = currentPercent;
                                    Log.d("FTPUtils", "bytesTransferred: progress=" + progress + " " + tag + " " + totalBytes + " " + this.lastPercent + "%");
                                }

                            }

                            @Override
                            public final void bytesTransferred(CopyStreamEvent event) {
                                bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
                            }
                        });
                        Logger.error("FTPUtils", "112 start storeFile :" + ftpClient.getRestartOffset());
                        // With a restart offset set, storeFile asks the server to continue at that
                        // offset rather than start the file over.
                        boolean isSuccess = ftpClient.storeFile(remoteName, inputStream);
                        if(isSuccess) {
                            Logger.error("FTPUtils", "断点成功");
                            inputStream.close();
                            ftpClient.setCopyStreamListener(null);
                            ftpClient.logout();
                            ftpClient.disconnect();
                            return true;
                        }

                        // When BcdCodec.isRedirect rejects the reply code, the code and reply text
                        // are logged. In both cases control falls through to deletion and a full
                        // upload.
                        if(!BcdCodec.isRedirect(ftpClient.getReplyCode())) {
                            Logger.error("FTPUtils", "ftpClient.getReplyCode() " + ftpClient.getReplyCode() + "FTP.getReplyString()  :" + ftpClient.getReplyString());
                        }
                    }
                    inputStream.close();
                }

                // 续传不成功时删除远程文件，重新上传
                Logger.error("FTPUtils", "断点失败 开始新任务");
                // DELE is sent for the existing remote file. Its result is only logged, and the
                // full upload proceeds either way.
                if(BcdCodec.isSuccess(ftpClient.sendCommand(FTPCmd.DELE, remoteName))) {
                    Logger.error("FTPUtils", "delete success :" + remoteName);
                } else {
                    Logger.error("FTPUtils", "delete failed :" + remoteName);
                    Logger.error("FTPUtils", "ftpClient.getReplyCode() " + ftpClient.getReplyCode() + "FTP.getReplyString()  :" + ftpClient.getReplyString());
                }
            }else{
                Log.d("FTPUtils", "uploadFile: no file can continue, upload new file!");
            }

            inputStream = new FileInputStream(source);
            task.setStream(inputStream);
            // The whole file size is the 100% mark: a 10000-byte file with 2500 bytes sent logs
            // 25%.
            final float totalSize = inputStream.available();
            ftpClient.setCopyStreamListener(new CopyStreamListener() {
                private float lastPercent = 0.0F;

                @Override
                public final void bytesTransferred(long progress, int tag, long totalBytes) {
                    int currentPercent = (int) (progress / totalSize * 100.0F);
                    if(this.lastPercent != currentPercent) {
                        this.lastPercent = currentPercent;
                        Log.d("FTPUtils", "bytesTransferred: progress=" + progress + " " + tag + " " + totalBytes + " " + this.lastPercent + "%");
                    }

                }

                @Override
                public final void bytesTransferred(CopyStreamEvent event) {
                    bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
                }
            });
            Logger.error("FTPUtils", "start storeFile");
            // On the normal path, this STOR result is the method's return value.
            uploadSuccess = ftpClient.storeFile(remoteName, inputStream);
            ftpClient.setCopyStreamListener(null);
            ftpClient.logout();
            ftpClient.disconnect();
            inputStream.close();
        } catch (IOException e) {
            ftpClient.setCopyStreamListener(null);
            BcdCodec.closeQuietly(inputStream);
            return uploadSuccess;
        } finally {
            // Also runs after the early returns, so any path that leaves the client connected ends
            // with a disconnect attempt.
            if(ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

        return uploadSuccess;
    }
}
