/*
 * Read-only comment data. id has no getter, and getTags returns the stored array itself, which may
 * be null when no tags were set.
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

/**
 * 评论。
 */
public class Comment implements Serializable {
    private String id;
    private String nickname;
    private String avatar;
    private String content;
    private String ago;
    private User.Tag[] tags;

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public String getAgo() {
        return ago;
    }

    public User.Tag[] getTags() {
        return tags;
    }
}
