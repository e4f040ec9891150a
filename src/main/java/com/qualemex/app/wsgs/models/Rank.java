/*
 * Plain bean for a vote ranking, holding a notice, an array of RankSinger entries, a can-vote flag
 * and a time.
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

public class Rank implements Serializable {
    private String notice;//广告语
    private RankSinger[] vote;
    private String canvote;//0-已投完，1-未投完
    private String time;//广播时间

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    /**
     * Returns the stored array itself, so changes to its elements show in this Rank.
     */
    public RankSinger[] getVote() {
        return vote;
    }

    public void setVote(RankSinger[] vote) {
        this.vote = vote;
    }

    public String getCanvote() {
        return canvote;
    }

    public void setCanvote(String canvote) {
        this.canvote = canvote;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
