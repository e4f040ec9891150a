/*
 * Carries an outcome as an integer code, a message, a string payload and a lazily created Bundle.
 * Result.parse fills one from the "errno", "errmsg" and "data" keys of a JSON response. The static
 * constants are ready-made outcomes that HttpClient places in Responses when a request fails.
 */
package com.qualemex.app.wsgs.models;

import android.os.Bundle;

import com.qualemex.app.wsgs.consts.Consts;

import org.json.JSONObject;

public class Result {
    private final static String TAG = Result.class.getSimpleName();

    /**
     * These shared instances can be changed through the setters, so calling one on a constant
     * changes it for every later user.
     */
    public static final Result SUCCESS = new Result(Consts.Code.SUCCUESS, "");
    public static final Result ERROR = new Result(Consts.Code.UNKNOWN, "error");

    public static final Result UNKNOWN_HOST = new Result(Consts.Code.UNKNOWN_HOST, Consts.Info.NETWORK_CONN_ERROR);
    public static final Result NET_IO_ERR = new Result(Consts.Code.NET_IO_ERR, Consts.Info.NETWORK_CONN_ERROR);
    public static final Result NET_COMMON_ERR = new Result(Consts.Code.NET_UNKNOWN_ERR, Consts.Info.NETWORK_CONN_ERROR);
    public static final Result NET_TIMEOUT = new Result(Consts.Code.NET_TIMEOUT, Consts.Info.NETWORK_CONN_TIMEOUT);

    /**
     * The default of -1 means a Result made with the no-argument constructor is not OK until a
     * code is set.
     */
    private int code = -1;
    private String msg = "";

    private Bundle bundle;
    private String data = "";

    public Result() {
    }

    public Result(int code, String message) {
        setInfo(code, message);
    }

    /**
     * Creates the Bundle on first use, and again after setBundle(null), so this never returns
     * null.
     */
    public Bundle getBundle() {
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public boolean isOK() {
        return code == 0;
    }

    /**
     * Fields are set in the order errno, errmsg, data. Any exception stops parsing there and
     * returns whatever was already set, so unparseable text gives code -1, an empty message and
     * empty data.
     */
    public static Result parse(String resp) {
        Result result = new Result();
        try {
            JSONObject jsonObject = new JSONObject(resp);
            if (jsonObject != null) {
                if (jsonObject.has("errno")) {
                    result.setCode(jsonObject.getInt("errno"));
                }
                if (jsonObject.has("errmsg")) {
                    result.setMsg(jsonObject.getString("errmsg"));
                }
                if (jsonObject.has("data")) {
                    result.setData(jsonObject.getString("data"));
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
}
