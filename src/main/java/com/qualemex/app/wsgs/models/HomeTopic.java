/*
 * Read-only topic entry for the home page. count is a string, so sorting needs parsing; as text,
 * "12" sorts before "9".
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

/**
 * 首页话题；count 为讨论数（数字字符串）。
 */
public class HomeTopic implements Serializable {
    private String id;
    private String name;
    private String image;
    private String count;

    public String getId() {
        return id;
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
}
