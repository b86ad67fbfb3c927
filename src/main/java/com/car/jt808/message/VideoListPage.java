/*
 * Splits a file list into 0x1205 pages of at most 16 files. A page built from a ResourceListReply
 * holds all files but no page slice; paginate creates new pages carrying the same sequence and
 * total, their own starting offset and their slice, so only those pages encode file records.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;
import java.util.ArrayList;

public final class VideoListPage extends BaseMessage {
    private ArrayList<ResourceListReply.FileInfo> allFiles = new ArrayList<ResourceListReply.FileInfo>(256);
    private ArrayList<ResourceListReply.FileInfo> pageFiles = new ArrayList<ResourceListReply.FileInfo>(16);
    private int reqSeq;
    private int totalFiles;
    private int pageOffset;

    public VideoListPage() {
        super(0x1205);
    }

    public VideoListPage(ResourceListReply list) {
        super(0x1205);
        this.reqSeq = list.reqSeq;
        this.allFiles.addAll(list.files);
        this.totalFiles = allFiles.size();
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        writer.writeWord(this.reqSeq).writeDword(this.totalFiles).writeDword(this.pageOffset);
        for (ResourceListReply.FileInfo f: this.pageFiles) {
            f.write(writer);
        }
    }

    public final ArrayList<VideoListPage> paginate(){
        ArrayList<VideoListPage> pages = new ArrayList<VideoListPage>();
        final int pageSize = 16;
        // Ceiling division: 35 files give 2 full pages plus 1 for the remainder, so pages hold 16,
        // 16 and 3 files at offsets 0, 16 and 32.
        int pageCount = this.allFiles.size() / pageSize;
        if (this.allFiles.size() % pageSize > 0) pageCount ++;

        for (int i=0; i<pageCount; i++) {
            VideoListPage next = new VideoListPage();
            next.reqSeq = this.reqSeq;
            next.totalFiles = this.totalFiles;
            next.pageOffset = this.pageOffset;

            int realSize = this.allFiles.size() - this.pageOffset;
            if (realSize > pageSize) realSize = pageSize;

            next.pageFiles.addAll(this.allFiles.subList(this.pageOffset, this.pageOffset + realSize));
            // This object's own pageOffset advances after each slice, so a second call starts at
            // the end and yields the same number of pages with no files.
            this.pageOffset += realSize;

            pages.add(next);
        }
        return pages;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("reqSeq:").append(this.reqSeq).append(",files:").append(this.totalFiles).append("\n");
        for (ResourceListReply.FileInfo file : this.pageFiles) {
            sb.append("    ");
            file.appendTo(sb).append("\n");
        }
        return sb.toString();
    }
}
