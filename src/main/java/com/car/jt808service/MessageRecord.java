package com.car.jt808service;

/**
 * One row of the message table in message.db (see MessageDbHelper): the message id such as
 * "0x8300", its title, the time in epoch milliseconds and the JSON content.
 */
public final class MessageRecord {
    private final String msgid;
    private final String title;
    private final long time;
    private final String content;

    public MessageRecord(String msgid, String title, long time, String content) {
        this.msgid = msgid;
        this.title = title;
        this.time = time;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MessageRecord{msgid=" + msgid + ", title=" + title + ", time=" + time + ", content=" + content + "}";
    }
}
