/*
 * Tag, uri and kind strings are set only by the constructor, while a Link typed to TaggedItem is
 * set afterwards; the enabled flag inherited from Toggle starts true.
 */
package com.app.model;

import com.app.callback.Link;

public final class TaggedItem extends Toggle {
    /**
     * The constructor does not touch this, so it stays null until setLink is called.
     */
    private Link<TaggedItem> link;
    private String tag;
    private String uri;
    private String kind;

    public TaggedItem(String tag, String uri, String kind) {
        this.tag = tag;
        this.uri = uri;
        this.kind = kind;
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

    public final void setLink(Link<TaggedItem> link) {
        this.link = link;
    }
}
