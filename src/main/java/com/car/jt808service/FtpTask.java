/*
 * Holds the settings for one FTP upload: a sequence number, a local source path, a remote
 * destination, the server host, port and credentials, and the FTPClient and input stream attached
 * while the transfer runs. The connection settings have no setters and are fixed once the
 * constructor returns. The client, stream and keepAlive flag change through setters. connIndex and
 * needRetry are public fields read and written directly, and toString reports seq, source,
 * needRetry and connIndex for logging.
 */
package com.car.jt808service;

import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * desc : FTP上传任务实体，携带连接参数、源文件路径、目标远程路径，
 *        以及上传时使用的FTP客户端和输入流。
 */
public final class FtpTask {
    private int seq;
    private String source;
    private String remotePath;
    private String host;
    private int port;
    private String user;
    private String password;
    /**
     * Defaults to false; FtpUtils.upload removes the task from its taskMap when this is still
     * false after the transfer.
     */
    private boolean keepAlive = false;
    private FTPClient client;
    private InputStream stream;

    /**
     * Public and mutable, unlike host, port and the credentials, which only the constructor sets.
     */
    public int connIndex;
    public boolean needRetry = false;

    public FtpTask(FTPClient client, int seq, String source, String remotePath, String host, int port, String user, String password, int connIndex) {
        this.client = client;
        this.seq = seq;
        this.source = source;
        this.remotePath = remotePath;


        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;

        this.connIndex = connIndex;
    }

    public final InputStream getStream() {
        return this.stream;
    }

    public final void setStream(InputStream stream) {
        this.stream = stream;
    }

    public final boolean getKeepAlive() {
        return this.keepAlive;
    }

    public final void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public final FTPClient getClient() {
        return this.client;
    }

    public final void setClient(FTPClient client) {
        this.client = client;
    }

    public final int getSeq() {
        return this.seq;
    }

    public final String getSource() {
        return this.source;
    }

    public final String getRemotePath() {
        return this.remotePath;
    }

    @Override
    public final String toString() {
        return "FTPTask[seq:" + this.seq + ",source:" + this.source + ",needRetry:" + this.needRetry + ",connIndex:" + this.connIndex + "]";
    }


    public final String getHost() {
        return this.host;
    }

    public final int getPort() {
        return this.port;
    }

    public final String getUser() {
        return this.user;
    }

    public final String getPassword() {
        return this.password;
    }
}
