/*
 * Pairs a local file path with its remote destination path for one transfer.
 */
package com.car.jt808service.ftp;

public final class TransferItem {
    public String localPath;
    public String remotePath;

    public TransferItem(String localPath, String remotePath, long size) {
        this.localPath = localPath;
        this.remotePath = remotePath;
    }
}
