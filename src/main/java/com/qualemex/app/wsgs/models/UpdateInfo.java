/*
 * Reads an update-check reply into a status, app version, description, URL and config version, and
 * classifies the status. The string parser wraps the text in a JSONObject and delegates to the
 * object parser. The two query methods compare status against UPDATE and UPDATE_FORCE.
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo implements Serializable {
    public static final String LASTEST = "0";
    public static final String UPDATE = "1";
    public static final String UPDATE_FORCE = "2";

    public String status;//0不更新，1更新，2强制更新
    public String appVersion;
    public String versionDesc;
    public String openUrl;
    public String configVersion;

    /**
     * Returns null for a null object; a read failure returns the object with only the keys read
     * before that failure.
     */
    public static UpdateInfo parse(JSONObject jsonObject) {
        UpdateInfo ui = null;
        if (jsonObject != null) {
            ui = new UpdateInfo();
            try {
                if (jsonObject.has("status")) {
                    ui.status = jsonObject.getString("status");
                }
                if (jsonObject.has("appVersion")) {
                    ui.appVersion = jsonObject.getString("appVersion");
                }
                if (jsonObject.has("versionDesc")) {
                    ui.versionDesc = jsonObject.getString("versionDesc");
                }
                if (jsonObject.has("openUrl")) {
                    ui.openUrl = jsonObject.getString("openUrl");
                }
                if (jsonObject.has("configVersion")) {
                    ui.configVersion = jsonObject.getString("configVersion");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ui;
    }

    /**
     * Returns null when the text cannot be parsed as a JSON object.
     */
    public static UpdateInfo parse(String jsonString) {
        UpdateInfo ui = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            ui = parse(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ui;
    }

    /**
     * Calling equals on the constant keeps a null status false. For example, "2" makes both
     * methods return true, and "0" makes both return false.
     */
    public boolean isNeedUpdate() {
        return UPDATE.equals(status) || UPDATE_FORCE.equals(status);
    }

    public boolean isForceUpdate() {
        return UPDATE_FORCE.equals(status);
    }
}
