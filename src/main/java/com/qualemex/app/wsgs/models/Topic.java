/*
 * Read-only topic data. isType and isMediaType return false for a null argument or a missing
 * field, so a topic without mediatype is neither "video" nor "image".
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

/**
 * 话题；type 为 "singer"（选手话题）或其他，mediatype 为 "video" 或 "image"。
 */
public class Topic implements Serializable {
    private String id;
    private String title;
    private String icon;
    private String type;
    private String media;
    private String mediatype;
    private String content;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getMedia() {
        return media;
    }

    public String getContent() {
        return content;
    }

    /**
     * type has no getter, so callers can only test it against a given value.
     */
    public boolean isType(String type) {
        return type != null && type.equals(this.type);
    }

    public boolean isMediaType(String mediatype) {
        return mediatype != null && mediatype.equals(this.mediatype);
    }
}
