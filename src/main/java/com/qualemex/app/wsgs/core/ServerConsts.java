/*
 * Holds the full request URLs the app calls, one static string per server endpoint. Every field
 * starts empty and is filled only when init() joins the current Var.server base URL with that
 * endpoint's relative path. So init() has to run after Var.server is chosen and before any request
 * reads these fields. Because the fields are plain static strings, switching servers later leaves
 * them on the old base until init() is called again.
 */
package com.qualemex.app.wsgs.core;

public class ServerConsts {

    /**
     * app/getappversion
     */
    public static String app_getappversion = "";

    /**
     * Api/getAppConfig
     */
    public static String getAppConfig = "";

    /**
     * log
     */
    public static String logUrl = "";

    /**
     * Api/upload
     */
    public static String uploadVideo = "";

    /**
     * cms/banner
     */
    public static String cms_banner = "";

    /**
     * cms/topic
     */
    public static String cms_topic = "";

    /**
     * cms/discussion
     */
    public static String cms_discussion = "";

    /**
     * cms/hot
     */
    public static String cms_hot = "";

    /**
     * user/smscaptcha
     */
    public static String user_smscaptcha = "";

    /**
     * user/login
     */
    public static String user_login = "";

    /**
     * apply/adduser
     */
    public static String apply_adduser = "";

    /**
     * apply/getrecentstageuserinfo
     */
    public static String apply_getrecentstageuserinfo = "";

    /**
     * apply/checkapplyparam
     */
    public static String apply_checkapplyparam = "";

    /**
     * apply/getstageuserinfo
     */
    public static String apply_getstageuserinfo = "";

    /**
     * profile/get
     */
    public static String profile_get = "";

    /**
     * profile/edit
     */
    public static String profile_edit = "";

    /**
     * resource/upload
     */
    public static String resource_upload = "";

    /**
     * resource/uploadfile
     */
    public static String resource_upload_file = "";

    /**
     * topic/list
     */
    public static String topic_list = "";

    /**
     * topic/get
     */
    public static String topic_get = "";

    /**
     * discussion/list
     */
    public static String discussion_list = "";

    /**
     * discussion/get
     */
    public static String discussion_get = "";

    /**
     * discussion/add
     */
    public static String discussion_add = "";

    /**
     * discussion/delete
     */
    public static String discussion_delete = "";

    /**
     * discussion/edit
     */
    public static String discussion_edit = "";

    /**
     * discussion/like
     */
    public static String discussion_like = "";

    /**
     * discussion/getmine
     */
    public static String discussion_getmine = "";

    /**
     * discussion/listmine
     */
    public static String discussion_listmine = "";

    /**
     * comment/list
     */
    public static String comment_list = "";

    /**
     * comment/add
     */
    public static String comment_add = "";

    /**
     * comment/delete
     */
    public static String comment_delete = "";

    /**
     * rank/list
     */
    public static String rank_list = "";

    /**
     * rank/vote
     */
    public static String rank_vote = "";

    /**
     * rank/history
     */
    public static String rank_history = "";

    /**
     * cms/bulletin?type=apply
     */
    public static String bulletin_apply = "";

    /**
     * cms/bulletin?type=tieba
     */
    public static String bulletin_tieba = "";

    /**
     * Rebuilds the endpoint URLs from Var.server and reads nothing else, so calling it twice with
     * the same server gives the same strings; logUrl is not assigned here and keeps whatever value
     * it already has.
     */
    public static void init() {
        // Each path is appended with no separator, so the base URL must already end with a slash;
        // otherwise the last base segment and the path run together.
        app_getappversion = Var.server.getBaseUrl() + "app/getappversion";

        // getAppConfig and uploadVideo use the capitalised Api/ prefix while the other paths are
        // lower case; the strings are sent as written, so keep the spelling.
        getAppConfig = Var.server.getBaseUrl() + "Api/getAppConfig";

        // uploadVideo and resource_upload point at different paths (Api/upload and
        // resource/upload), so the two upload fields are not interchangeable.
        uploadVideo = Var.server.getBaseUrl() + "Api/upload";

        cms_banner = Var.server.getBaseUrl() + "cms/banner";

        cms_topic = Var.server.getBaseUrl() + "cms/topic";

        cms_discussion = Var.server.getBaseUrl() + "cms/discussion";

        cms_hot = Var.server.getBaseUrl() + "cms/hot";

        user_smscaptcha = Var.server.getBaseUrl() + "user/smscaptcha";

        user_login = Var.server.getBaseUrl() + "user/login";

        apply_adduser = Var.server.getBaseUrl() + "apply/adduser";

        apply_getrecentstageuserinfo = Var.server.getBaseUrl() + "apply/getrecentstageuserinfo";

        apply_checkapplyparam = Var.server.getBaseUrl() + "apply/checkapplyparam";

        apply_getstageuserinfo = Var.server.getBaseUrl() + "apply/getstageuserinfo";

        profile_get = Var.server.getBaseUrl() + "profile/get";

        profile_edit = Var.server.getBaseUrl() + "profile/edit";

        resource_upload = Var.server.getBaseUrl() + "resource/upload";

        // resource_upload_file differs from resource_upload only by the uploadfile path segment;
        // the field name has an underscore where the path has none.
        resource_upload_file = Var.server.getBaseUrl() + "resource/uploadfile";

        topic_list = Var.server.getBaseUrl() + "topic/list";

        topic_get = Var.server.getBaseUrl() + "topic/get";

        discussion_list = Var.server.getBaseUrl() + "discussion/list";

        discussion_get = Var.server.getBaseUrl() + "discussion/get";

        discussion_add = Var.server.getBaseUrl() + "discussion/add";

        discussion_delete = Var.server.getBaseUrl() + "discussion/delete";

        discussion_edit = Var.server.getBaseUrl() + "discussion/edit";

        discussion_like = Var.server.getBaseUrl() + "discussion/like";

        discussion_getmine = Var.server.getBaseUrl() + "discussion/getmine";

        discussion_listmine = Var.server.getBaseUrl() + "discussion/listmine";

        comment_list = Var.server.getBaseUrl() + "comment/list";

        comment_add = Var.server.getBaseUrl() + "comment/add";

        comment_delete = Var.server.getBaseUrl() + "comment/delete";

        rank_list = Var.server.getBaseUrl() + "rank/list";

        rank_vote = Var.server.getBaseUrl() + "rank/vote";

        rank_history = Var.server.getBaseUrl() + "rank/history";

        // The two bulletin URLs share the cms/bulletin path and differ only in the type query
        // parameter, so callers adding more parameters must join them with & rather than ?.
        bulletin_apply = Var.server.getBaseUrl() + "cms/bulletin?type=apply";

        bulletin_tieba = Var.server.getBaseUrl() + "cms/bulletin?type=tieba";
    }

}
