/*
 * A ranking entry whose only mutable field is count, replaced as a whole string through setCount.
 * count and rank compare as text unless parsed, so "10" sorts before "9".
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

/**
 * 排行榜中的选手；count 为票数，rank 为名次（均为数字字符串）。
 */
public class RankSinger implements Serializable {
    private String id;
    private String topicid;
    private String name;
    private String image;
    private String count;
    private String rank;

    public String getId() {
        return id;
    }

    public String getTopicid() {
        return topicid;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getRank() {
        return rank;
    }
}
