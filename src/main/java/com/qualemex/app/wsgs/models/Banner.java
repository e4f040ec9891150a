/*
 * Home-page banner data. isType and isValue compare the given string with the field and return
 * false when the argument is null or when the field itself is null.
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

/**
 * 首页轮播图；type 为 client / view / topic / discussion，value 为对应的入口、链接或 id。
 */
public class Banner implements Serializable {
    private String image;
    private String type;
    private String value;

    public String getImage() {
        return image;
    }

    public String getValue() {
        return value;
    }

    public boolean isType(String type) {
        return type != null && type.equals(this.type);
    }

    public boolean isValue(String value) {
        return value != null && value.equals(this.value);
    }
}
