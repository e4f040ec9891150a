/*
 * Post data in which only id and like can change after construction. topicid has no getter, while
 * type and video are read-only.
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

/**
 * 帖子；like、comment 为数字字符串，ago 为发帖时间的描述，content 为 html。
 */
public class Discussion implements Serializable {
    private String id;
    private String topicid;
    private String topictitle;
    private String nickname;
    private String avatar;
    // 首页轮播图打开帖子时只带 id，详情页先用它显示，故内容默认为空串
    private String content = "";
    private String like;
    private String comment;
    private String ago;
    private User.Tag[] tags;
    private String type;
    private String video;

    public String getId() {
        return id;
    }

    /**
     * Setting only the id yields a post whose content is the empty string and whose other fields
     * are null.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getTopictitle() {
        return topictitle;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    /**
     * like is a numeric string, so any increment must parse it and write the new text back through
     * setLike.
     */
    public String getLike() {
        return like;
    }

    public void setLike(String like) {
        this.like = like;
    }

    public String getComment() {
        return comment;
    }

    public String getAgo() {
        return ago;
    }

    public User.Tag[] getTags() {
        return tags;
    }

    public String getType() {
        return type;
    }

    public String getVideo() {
        return video;
    }
}
