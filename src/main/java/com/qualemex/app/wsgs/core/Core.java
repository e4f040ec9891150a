/*
 * Static request layer for the app's server API. Most public methods stamp the caller's Bundle
 * with shared device and app fields through addCommonInfo, post it to one ServerConsts endpoint
 * with a new HttpClient, and handle the reply in an HttpCallback. There, a successful body is
 * turned into model objects and stored in the result's Bundle under fixed keys such as list, info,
 * profile or url, and the result is then handed to the CommonCallback. Several calls read shared
 * state from Var: the signed-in user's token, the stored config version, the channel id and the
 * signing key. getAppVersion also writes Var.updateInfo back. Parsing happens only when
 * resp.isOK(); otherwise the result is forwarded with no added keys.
 */
package com.qualemex.app.wsgs.core;

import android.content.Context;
import android.os.Bundle;

import com.qualemex.app.wsgs.models.AppConfig;
import com.qualemex.app.wsgs.models.ApplyInfo;
import com.qualemex.app.wsgs.models.Banner;
import com.qualemex.app.wsgs.models.Comment;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Discussion;
import com.qualemex.app.wsgs.models.HomeTopic;
import com.qualemex.app.wsgs.models.HttpCallback;
import com.qualemex.app.wsgs.models.Rank;
import com.qualemex.app.wsgs.models.StageUserInfo;
import com.qualemex.app.wsgs.models.Topic;
import com.qualemex.app.wsgs.models.UpdateInfo;
import com.qualemex.app.wsgs.models.User;
import com.qualemex.app.wsgs.net.HttpClient;
import com.qualemex.app.wsgs.net.Response;
import com.qualemex.app.wsgs.utils.DeviceUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request methods; the object returned by getInstance has no fields of its own,
 * so every call works the same with or without it.
 */
public class Core {

    /**
     * Set on the first getInstance call and reused afterwards; no other code in this class assigns
     * it.
     */
    private static Core instance = null;

    /**
     * Private so that an instance can only come from getInstance.
     */
    private Core() {
    }

    public static Core getInstance() {
        // The first call creates the object; later calls skip this branch because instance is no
        // longer null, and they return the same object.
        if (instance == null) {
            instance = new Core();
        }
        return instance;

    }

    /**
     * Asks the server for update information. On success it parses the body with UpdateInfo.parse,
     * caches it globally in Var.updateInfo and also places it in the result Bundle.
     */
    public static void getAppVersion(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.app_getappversion, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    UpdateInfo updateInfo = UpdateInfo.parse(resp.getResult().getData());
                    Var.updateInfo = updateInfo;
                    // Stored under the key "undateInfo", so any reader of the result Bundle must
                    // use this exact spelling.
                    resp.getResult().getBundle().putSerializable("undateInfo", updateInfo);
                }
                // The callback is optional here; with a null callback the request only refreshes
                // Var.updateInfo.
                if (callback != null) {
                    callback.callback(resp.getResult());
                }
            }
        });
    }

    /**
     * Adds the stored Var.appConfigVersion before the common fields. params must not be null,
     * because it is written to directly.
     */
    public static void getAppConfig(final Context context, final Bundle params, final CommonCallback callback) {
        params.putString("configVersion", Var.appConfigVersion);
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.getAppConfig, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                	String data = resp.getResult().getData();
                    AppConfig config = AppConfig.parse(data);
                    // A status of "0" leaves the Bundle without any appConfig keys. Any other
                    // status, including a null status (since "0".equals(null) is false), stores
                    // the parsed config, its raw JSON text and isLastest=false.
                    if (!"0".equals(config.status)) {
                        resp.getResult().getBundle().putSerializable("appConfig", config);
                        resp.getResult().getBundle().putString("appConfigJson", data);
                        resp.getResult().getBundle().putBoolean("isLastest", false);
                    }
                }
                if (callback != null) {
                    callback.callback(resp.getResult());
                }
            }
        });


    }

    //============================个人信息相关================================
    public static void getStageUserInfo(final Context context, final Bundle params, final CommonCallback callback) {
        // Needs a signed-in user: the token comes from Var.user and is put in before the common
        // fields are added.
        params.putString("token", Var.user.getToken());

        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.apply_getstageuserinfo, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                	String data = resp.getResult().getData();
                	// The body maps directly onto StageUserInfo with Gson and is returned under
                	// "info". getRecentStageUserinfo uses the same key but with an ApplyInfo
                	// value.
                	StageUserInfo info = new Gson().fromJson(data, StageUserInfo.class);
                    resp.getResult().getBundle().putSerializable("info", info);
                }
                // As in getAppVersion and getAppConfig, the callback may be null and is then
                // skipped.
                if (callback != null) {
                    callback.callback(resp.getResult());
                }
            }
        });
    }
    
    /**
     * Posts the caller's params with the common fields and, on success, pulls resUrl out of the
     * JSON body.
     */
    public static void uploadVideo(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.uploadVideo, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                	String data = resp.getResult().getData();
                	// Starts as an empty string, so the "resUrl" key is always present on success.
                	// It stays empty when the body is null or empty, or when building the
                	// JSONObject or looking up resUrl throws, for example a body {} with no resUrl
                	// key.
                	String resUrl = "";
                	if(!Utils.isNullOrEmpty(data)){
                		try {
                			JSONObject obj = new JSONObject(data);
                			resUrl = obj.getString("resUrl");
						} catch (Exception e) {
							e.printStackTrace();
						}
                	}
                	resp.getResult().getBundle().putString("resUrl", resUrl);
                }
                if (callback != null) {
                    callback.callback(resp.getResult());
                }
            }
        });
    }

    /**
     * 为请求添加公共参数
     *
     */
    public static void addCommonInfo(final Context context, final Bundle params) {
        // A fresh timestamp is taken on each call, so running this twice on one Bundle leaves the
        // later time.
        params.putString("time", Utils.timestamp());
        params.putString("ip", DeviceUtils.getIPAddress(true));//网络ip
        params.putString("deviceId", DeviceUtils.getOpenUDID(context));
        params.putString("deviceType", "1");// 1:Android手机
        params.putString("deviceModel", DeviceUtils.getDeviceModel());
        params.putString("macAdress", DeviceUtils.getMACAddress(null));
        params.putString("osVersion", DeviceUtils.getDeviceVersion());
        params.putString("adChannelId", Var.adChannelId);// 渠道编码
        params.putString("appVersion", DeviceUtils.getAppVersion(context));
        params.putString("bundleId", DeviceUtils.getAppPkgName(context));
        params.putString("wifiSsid", DeviceUtils.getWifiSSID(context));
        params.putString("imei", DeviceUtils.getLocalDeviceId(context));
    }

    /**
     * Unlike the methods with final params, this one accepts a null Bundle and substitutes an
     * empty one, which then carries only the common fields.
     */
    public static void getBanner(Context context, Bundle param, final CommonCallback callback) {
        if (param == null) {
            param = new Bundle();
        }
        addCommonInfo(context, param);
        HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.cms_banner, param, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    // The TypeToken keeps the List<Banner> element type for Gson. An empty or null
                    // body makes Gson return null, which the check below turns into an empty list.
                    List<Banner> list = new Gson().fromJson(data, new TypeToken<List<Banner>>() {
                    }.getType());
                    if (list == null) {
                        list = new ArrayList<Banner>();
                    }
                    // Copied into an ArrayList because putSerializable needs a Serializable type
                    // and List is only an interface. Callers therefore get a non-null "list"
                    // whenever the response is OK.
                    resp.getResult().getBundle().putSerializable("list", new ArrayList<Banner>(list));
                }
                // callback is called without a null check here, so callers must pass one.
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Same flow as getBanner against the topic endpoint, giving HomeTopic items under "list"; a
     * null Bundle is accepted.
     */
    public static void getHomeTopic(Context context, Bundle param, final CommonCallback callback) {
        if (param == null) {
            param = new Bundle();
        }
        addCommonInfo(context, param);
        HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.cms_topic, param, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    List<HomeTopic> list = new Gson().fromJson(data, new TypeToken<List<HomeTopic>>() {
                    }.getType());
                    if (list == null) {
                        list = new ArrayList<HomeTopic>();
                    }
                    resp.getResult().getBundle().putSerializable("list", new ArrayList<HomeTopic>(list));
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Parses the hot endpoint into the same HomeTopic type as getHomeTopic, so both lists share
     * one item model and the "list" key.
     */
    public static void getHot(Context context, Bundle param, final CommonCallback callback) {
        if (param == null) {
            param = new Bundle();
        }
        addCommonInfo(context, param);
        HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.cms_hot, param, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    List<HomeTopic> list = new Gson().fromJson(data, new TypeToken<List<HomeTopic>>() {
                    }.getType());
                    if (list == null) {
                        list = new ArrayList<HomeTopic>();
                    }
                    resp.getResult().getBundle().putSerializable("list", new ArrayList<HomeTopic>(list));
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Like getBanner, but contenttype is set to html before the common fields, so any contenttype
     * the caller passed in is overwritten.
     */
    public static void getHomeDiscussion(Context context, Bundle param, final CommonCallback callback) {
        if (param == null) {
            param = new Bundle();
        }
        param.putString("contenttype", "html");
        addCommonInfo(context, param);
        HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.cms_discussion, param, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    List<Discussion> list = new Gson().fromJson(data, new TypeToken<List<Discussion>>() {
                    }.getType());
                    if (list == null) {
                        list = new ArrayList<Discussion>();
                    }
                    resp.getResult().getBundle().putSerializable("list", new ArrayList<Discussion>(list));
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Forwards the result without parsing. Success or failure has to be read from the result
     * itself, and the callback must not be null.
     */
    public static void getSmsCode(final Context context, Bundle params,final CommonCallback callback) {
        addCommonInfo(context, params);
        HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.user_smscaptcha, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                callback.callback(resp.getResult());
            }
        });
    }

    //============================账号相关================================
    public static void login(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        String sign = Utils.genSign(params, Var.signKey);
        params.putString("sign", sign);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.user_login, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    // On success the body becomes a User stored under "user". Nothing here assigns
                    // Var.user, so keeping the signed-in user is up to the caller.
                    User user = new Gson().fromJson(resp.getResult().getData(), User.class);
                    resp.getResult().getBundle().putSerializable("user", user);
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Adds the token from Var.user like getStageUserInfo and checkApplyParam, and forwards the
     * response without parsing.
     */
    public static void addUser(final Context context, final Bundle params, final CommonCallback callback) {
        params.putString("token", Var.user.getToken());
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.apply_adduser, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * The token from Var.user goes in ahead of the common fields; the caller reads the server's
     * answer from the unparsed result.
     */
    public static void checkApplyParam(final Context context, final Bundle params, final CommonCallback callback) {
        params.putString("token", Var.user.getToken());
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.apply_checkapplyparam, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Unlike getStageUserInfo, this adds no token itself, so any identity the server needs must
     * already be in params. Success yields an ApplyInfo under "info".
     */
    public static void getRecentStageUserinfo(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.apply_getrecentstageuserinfo, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    ApplyInfo info = new Gson().fromJson(resp.getResult().getData(), ApplyInfo.class);
                    resp.getResult().getBundle().putSerializable("info", info);
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Profile bodies are parsed into the nested User.Profile type and returned under "profile".
     */
    public static void getProfile(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.profile_get, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    User.Profile profile = new Gson().fromJson(resp.getResult().getData(), User.Profile.class);
                    resp.getResult().getBundle().putSerializable("profile", profile);
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Sends the edited fields in params. On success it returns the server's User.Profile under the
     * same "profile" key as getProfile, so one reader can handle both results.
     */
    public static void editProfile(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.profile_edit, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    User.Profile profile = new Gson().fromJson(resp.getResult().getData(), User.Profile.class);
                    resp.getResult().getBundle().putSerializable("profile", profile);
                }
                callback.callback(resp.getResult());
            }
        });
    }
    /**
     * Returns the server's resUrl under the key "url", not "resUrl" as uploadVideo does.
     */
    public static void uploadResource(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.resource_upload, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    try {
                        // A JSONException from parsing, or from a missing resUrl, is caught. The
                        // result then has no "url" key at all, unlike uploadVideo, which falls
                        // back to an empty string.
                        JSONObject obj = new JSONObject(resp.getResult().getData());
                        resp.getResult().getBundle().putString("url", obj.getString("resUrl"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.callback(resp.getResult());
            }
        });
    }
    
    /**
     * Posts params as given, with no addCommonInfo call, so the request carries only what the
     * caller put in. The reply is handled like uploadResource, with resUrl stored under "url".
     */
    public static void uploadResourceFile(final Context context, final Bundle params, final CommonCallback callback) {
    	final HttpClient httpClient = new HttpClient();
    	httpClient.postAsync(ServerConsts.resource_upload_file, params, new HttpCallback() {
    		@Override
    		public void onResponse(Response resp) {
    			if (resp.isOK()) {
    				try {
    					JSONObject obj = new JSONObject(resp.getResult().getData());
    					resp.getResult().getBundle().putString("url", obj.getString("resUrl"));
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			}
    			callback.callback(resp.getResult());
    		}
    	});
    }

    //============================主题相关================================
    public static void getTopicList(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.topic_list, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    List<Topic> list = new Gson().fromJson(data, new TypeToken<List<Topic>>() {
                    }.getType());
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    resp.getResult().getBundle().putSerializable("list", new ArrayList<>(list));
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Parses one Topic object and stores it under "topic". No substitute is made, so the value is
     * null when Gson returns null for an empty body.
     */
    public static void getTopicDetail(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.topic_get, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    Topic topic = new Gson().fromJson(data, Topic.class);
                    resp.getResult().getBundle().putSerializable("topic", topic);
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * A Discussion list without the html contenttype that getHomeDiscussion forces; callers set
     * any paging or filter keys in params.
     */
    public static void getDiscussionList(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.discussion_list, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    List<Discussion> list = new Gson().fromJson(data, new TypeToken<List<Discussion>>() {
                    }.getType());
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    resp.getResult().getBundle().putSerializable("list", new ArrayList<>(list));
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Returns a single Discussion under "discussion", parsed directly from the body.
     */
    public static void getDiscussionDetail(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.discussion_get, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    Discussion discussion = new Gson().fromJson(data, Discussion.class);
                    resp.getResult().getBundle().putSerializable("discussion", discussion);
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * No body parsing; the result is forwarded as received and the callback must be non-null.
     */
    public static void addDiscussion(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.discussion_add, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Same pass-through handling as addDiscussion, against the edit endpoint.
     */
    public static void editDiscussion(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.discussion_edit, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Pass-through like addDiscussion; the caller reads the outcome from the result.
     */
    public static void likeDiscussion(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.discussion_like, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Returns one Discussion under "discussion", the same key and type as getDiscussionDetail,
     * unlike getMyDiscussionList, which returns a list.
     */
    public static void getMineDiscussion(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.discussion_getmine, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    Discussion discussion = new Gson().fromJson(data, Discussion.class);
                    resp.getResult().getBundle().putSerializable("discussion", discussion);
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Returns the listmine endpoint's Discussion items under "list", empty rather than null when
     * the body yields null.
     */
    public static void getMyDiscussionList(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.discussion_listmine, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    List<Discussion> list = new Gson().fromJson(data, new TypeToken<List<Discussion>>() {
                    }.getType());
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    resp.getResult().getBundle().putSerializable("list", new ArrayList<>(list));
                }
                callback.callback(resp.getResult());
            }
        });
    }

    //============================评论相关================================
    public static void getCommentList(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.comment_list, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    List<Comment> list = new Gson().fromJson(data, new TypeToken<List<Comment>>() {
                    }.getType());
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    resp.getResult().getBundle().putSerializable("list", new ArrayList<>(list));
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * On success returns the Comment parsed from the body under "comment".
     */
    public static void addComment(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.comment_add, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    Comment comment = new Gson().fromJson(data, Comment.class);
                    resp.getResult().getBundle().putSerializable("comment", comment);
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Pass-through: the result is forwarded without parsing.
     */
    public static void deleteComment(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.comment_delete, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Pass-through like deleteComment, against the discussion delete endpoint.
     */
    public static void deleteDiscussion(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.discussion_delete, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                callback.callback(resp.getResult());
            }
        });
    }

    //===============大赛============================
    public static void getRankList(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.rank_list, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                if (resp.isOK()) {
                    String data = resp.getResult().getData();
                    Rank rank = new Gson().fromJson(data, Rank.class);
                    resp.getResult().getBundle().putSerializable("rank", rank);
                }
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Pass-through: the vote result is forwarded without parsing.
     */
    public static void voteForSinger(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.rank_vote, params, new HttpCallback() {
            @Override
            public void onResponse(Response resp) {
                callback.callback(resp.getResult());
            }
        });
    }

    /**
     * Reads the history endpoint's JSON array as plain strings; for example a body ["a","b"] gives
     * a list [a, b] under "list".
     */
    public static void getVotedSinger(final Context context, final Bundle params, final CommonCallback callback) {
        addCommonInfo(context, params);
        final HttpClient httpClient = new HttpClient();
        httpClient.postAsync(ServerConsts.rank_history, params, new HttpCallback() {
			@Override
			public void onResponse(Response resp) {
				if(resp.isOK()){
					// Created before parsing, so "list" is always set on success. If parsing fails
					// partway, the entries read before the failure remain, and a body that is not
					// an array leaves the list empty.
					ArrayList<String> list = new ArrayList<>();
					try {
						JSONArray array = new JSONArray(resp.getResult().getData());
						for (int i = 0; i < array.length(); i++) {
							// getString turns non-string elements into their text, so numeric
							// entries also arrive as strings.
							list.add(array.getString(i));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					resp.getResult().getBundle().putSerializable("list", list);
				}
				callback.callback(resp.getResult());
			}
		});
    }
}
