/*
 * Stage and application state, with the next stage nested as NextStageInfo. Only mobile can change
 * after mapping.
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

/**
 * 当前赛段与用户报名状态；applyStatus "0" 未开始报名，"1" 可报名，"2" 已报名。
 */
public class StageUserInfo implements Serializable {
    private String applyStatus;
    private String stageName;
    private String startdt;
    private String enddt;
    private String mobile;
    private NextStageInfo nextStageInfo;

    public String getApplyStatus() {
        return applyStatus;
    }

    /**
     * Uses string equality against the codes "0", "1" or "2". A null argument or a null
     * applyStatus gives false, and the number 1 must be passed as "1".
     */
    public boolean isStatus(String status) {
        return status != null && status.equals(applyStatus);
    }

    public String getStageName() {
        return stageName;
    }

    public String getStartdt() {
        return startdt;
    }

    public String getEnddt() {
        return enddt;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Stays null when no next stage was set, so callers must check it before reading its fields.
     */
    public NextStageInfo getNextStageInfo() {
        return nextStageInfo;
    }

    /**
     * 下一赛段。
     */
    public static class NextStageInfo implements Serializable {
        private String stageName;
        private String startdt;
        private String enddt;

        public String getStageName() {
            return stageName;
        }

        public String getStartdt() {
            return startdt;
        }

        public String getEnddt() {
            return enddt;
        }
    }
}
