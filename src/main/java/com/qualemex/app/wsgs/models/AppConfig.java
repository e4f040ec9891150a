/*
 * Parses a JSON configuration string into an AppConfig holding a status flag, a config version, a
 * list of images and a list of buttons. AppConfig.parse builds the outer object and hands each
 * element of the "screenimg" and "buttonList" arrays to ImageInfo.parse and MenuInfo.parse, which
 * read their own keys. Each parser copies only the keys that are present, so absent keys keep the
 * field defaults. A JSONException stops parsing, but the object filled so far is still returned.
 */
package com.qualemex.app.wsgs.models;

import com.qualemex.app.wsgs.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig implements Serializable {
    public static final String STATUS_UPDATE = "1";
    public static final String STATUS_LASTEST = "0";
    /**
     * Holds STATUS_LASTEST ("0") until parse finds a "status" key; the value is copied as given,
     * with no check that it matches either constant.
     */
    public String status = STATUS_LASTEST;//0不更新，1更新
    public String configVersion;
    /**
     * Both lists start empty, so parse can append without a null check; they are public and can be
     * set to null, which the two isEmpty helpers allow for.
     */
    public ArrayList<ImageInfo> imageList = new ArrayList<ImageInfo>();
    public ArrayList<MenuInfo> buttonList = new ArrayList<MenuInfo>();

    public boolean isImageListEmpty() {
        return imageList == null || imageList.isEmpty();
    }

    public boolean isBtnListEmpty() {
        return buttonList == null || buttonList.isEmpty();
    }

    /**
     * Returns null when Utils.isNullOrEmpty(jsonString) is true; otherwise returns a new AppConfig
     * even when the text is not valid JSON, and in that case its fields keep their defaults.
     */
    public static AppConfig parse(String jsonString) {
        AppConfig ret = null;
        if (!Utils.isNullOrEmpty(jsonString)) {
            ret = new AppConfig();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.has("status")) {
                    ret.status = jsonObject.getString("status");
                }
                if (jsonObject.has("configVersion")) {
                    ret.configVersion = jsonObject.getString("configVersion");
                }
                // An element that is not a JSON object makes getJSONObject throw, which skips the
                // rest of this array and the whole "buttonList" block; images added before it stay
                // in imageList.
                if (jsonObject.has("screenimg")) {
                    JSONArray array = jsonObject.getJSONArray("screenimg");
                    for (int i = 0; i < array.length(); i++) {
                        ret.imageList.add(ImageInfo.parse(array.getJSONObject(i)));
                    }
                }
                if (jsonObject.has("buttonList")) {
                    JSONArray array = jsonObject.getJSONArray("buttonList");
                    for (int i = 0; i < array.length(); i++) {
                        ret.buttonList.add(MenuInfo.parse(array.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                // The exception is only printed, so callers cannot tell a partly parsed config
                // from a complete one.
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * Image entry built from one element of the "screenimg" array; showTimes stays 0 when the key
     * is absent.
     */
    public static class ImageInfo {
        public static final String WEB = "web";
        public static final String APP = "app";
        public String openUrl;
        public long showTimes;
        public String linkUrl;
        public String openModel;

        /**
         * Returns null only for a null argument; a value that cannot be read as the wanted type
         * throws, and the later keys are left unset.
         */
        public static ImageInfo parse(JSONObject jsonObject) {
            ImageInfo info = null;
            if (jsonObject != null) {
                info = new ImageInfo();
                try {
                    if (jsonObject.has("openUrl")) {
                        info.openUrl = jsonObject.getString("openUrl");
                    }
                    if (jsonObject.has("showTimes")) {
                        info.showTimes = jsonObject.getLong("showTimes");
                    }
                    if (jsonObject.has("linkUrl")) {
                        info.linkUrl = jsonObject.getString("linkUrl");
                    }
                    if (jsonObject.has("openModel")) {
                        info.openModel = jsonObject.getString("openModel");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return info;
        }
    }

    /**
     * Button entry built from one element of "buttonList"; buttonDefault holds NOT_DEFAULT ("0")
     * unless the JSON or the full constructor supplies another value.
     */
    public static class MenuInfo {
        public static final String WEB = "web";
        public static final String APP = "app";
        public static final String DEFAULT = "1";
        public static final String NOT_DEFAULT = "0";
        public String buttonName;
        //打开路径
        public String openUrl;
        //按钮显示
        public String buttonShow;
        //服务器按钮icon
        public String icondUrl;
        //本地按钮icon
        public String iconUrl;
        //显示或排列
        public String buttonOrder;
        //默认显示
        public String buttonDefault = NOT_DEFAULT;
        public String buttonFlag;

        public MenuInfo() {
        }

        /**
         * Copies every argument as given, so passing null for buttonDefault replaces the
         * NOT_DEFAULT default with null.
         */
        public MenuInfo(String buttonName, String openUrl, String buttonShow, String icondUrl, String iconUrl, String buttonOrder, String buttonDefault, String buttonFlag) {
            this.buttonName = buttonName;
            this.openUrl = openUrl;
            this.buttonShow = buttonShow;
            this.icondUrl = icondUrl;
            this.iconUrl = iconUrl;
            this.buttonOrder = buttonOrder;
            this.buttonDefault = buttonDefault;
            this.buttonFlag = buttonFlag;
        }

        /**
         * Reads the keys one by one in the order shown; a JSONException on one key leaves that key
         * and every later one at its default, and the partly filled info is still returned.
         */
        public static MenuInfo parse(JSONObject jsonObject) {
            MenuInfo info = null;
            if (jsonObject != null) {
                info = new MenuInfo();
                try {
                    if (jsonObject.has("openUrl")) {
                        info.openUrl = jsonObject.getString("openUrl");
                    }
                    if (jsonObject.has("buttonName")) {
                        info.buttonName = jsonObject.getString("buttonName");
                    }
                    if (jsonObject.has("buttonShow")) {
                        info.buttonShow = jsonObject.getString("buttonShow");
                    }
                    if (jsonObject.has("icondUrl")) {
                        info.icondUrl = jsonObject.getString("icondUrl");
                    }
                    if (jsonObject.has("iconUrl")) {
                        info.iconUrl = jsonObject.getString("iconUrl");
                    }
                    if (jsonObject.has("buttonOrder")) {
                        info.buttonOrder = jsonObject.getString("buttonOrder");
                    }
                    if (jsonObject.has("buttonDefault")) {
                        info.buttonDefault = jsonObject.getString("buttonDefault");
                    }
                    if (jsonObject.has("buttonFlag")) {
                        info.buttonFlag = jsonObject.getString("buttonFlag");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return info;
        }
    }
}
