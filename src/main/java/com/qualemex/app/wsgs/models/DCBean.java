/*
 * A mutable row holder. The two-argument constructor leaves id at 0, and the no-argument one
 * leaves every field at its default, so id and the other columns are filled only through the
 * setters.
 */
package com.qualemex.app.wsgs.models;

/**
 * 一条使用日志（表 dcbean 的一行）：id 为行号，timestamp 为记录时间（秒），info 为上报内容
 * （func=...&ip=... 形式的字符串，上报时原样放进 JSON 数组）。
 */
public class DCBean {
    private int id;
    private String timestamp;
    private String info;

    public DCBean() {
    }

    public DCBean(String timestamp, String info) {
        this.timestamp = timestamp;
        this.info = info;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
