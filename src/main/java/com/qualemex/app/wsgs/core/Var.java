/*
 * Process-wide static state shared by the app: the selected server that ServerConsts.init() reads,
 * the current and pending app configuration, channel and update info, the signed-in user and
 * profile, and a map of voted singers.
 */
package com.qualemex.app.wsgs.core;

import com.qualemex.app.wsgs.consts.EnumHub;
import com.qualemex.app.wsgs.models.AppConfig;
import com.qualemex.app.wsgs.models.StageUserInfo;
import com.qualemex.app.wsgs.models.UpdateInfo;
import com.qualemex.app.wsgs.models.User;

import java.util.HashMap;

public class Var {

    /*----------------------全局数据交互-------------------------------*/

    /**
     * 服务器
     */
    public static EnumHub.Server server = EnumHub.Server.TEST;

    // 应用设置
    public static AppConfig appConfig = new AppConfig();
    public static AppConfig tempAppConfig = new AppConfig();
    public static final String DEFAULT_CONFIG_VERSION = "1.0";
    public static String appConfigVersion = DEFAULT_CONFIG_VERSION;

    // 渠道信息
    public static String adChannelId = "";

    // 升级信息
    public static UpdateInfo updateInfo = null;

    public static StageUserInfo stageUserInfo = null;

    public static String signKey = "YOUR_SIGN_KEY";

    public static User user = new User();
    public static User.Profile profile = new User.Profile();
    public static HashMap<String, String> mVotedSinger = new HashMap<>();
    
    /**
     * Checks user for null first because the field is public and any caller can set it to null.
     */
    public static boolean isLogin() {
        return user != null && user.isLogin();
    }

}
