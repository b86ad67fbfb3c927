package com.app.model;

import com.app.callback.Link;

public final class TaggedItem extends Toggle {
    /**
     * Null until setLink is called, so getLink may return null.
     */
    private Link<TaggedItem> link;
    private String tag;
    private String uri;
    private String kind;

    /**
     * Arguments are stored in order as tag, uri and kind, with no null checks.
     */
    public TaggedItem(String str, String str2, String str3) {
        this.tag = str;
        this.uri = str2;
        this.kind = str3;
    }

    public final String getTag() {
        return this.tag;
    }

    public final String getUri() {
        return this.uri;
    }

    public final String getKind() {
        return this.kind;
    }

    public final Link<TaggedItem> getLink() {
        return this.link;
    }

    public final void setLink(Link<TaggedItem> bus) {
        this.link = bus;
    }
}
