package com.qualemex.app.wsgs.net;

import com.qualemex.app.wsgs.models.Result;

import java.util.List;
import java.util.Map;

/**
 * One HTTP answer: status code (or a negative local error code), the parsed Result, the headers
 * and the raw body; headers and body are null when the request failed.
 */
public class Response {
    private int code;
    private Result result;
    private Map<String, List<String>> headers;
    private String bodyString;

    public Response(int code, Result result) {
        this(code, result, null);
    }

    public Response(int code, Result result, Map<String, List<String>> headers) {
        this.code = code;
        this.result = result;
        this.headers = headers;
    }

    public int getCode() {
        return code;
    }

    public Result getResult() {
        return result;
    }

    public String getBodyString() {
        return bodyString;
    }

    public void setBodyString(String bodyString) {
        this.bodyString = bodyString;
    }

    public boolean isOK() {
        return result.isOK();
    }
}
