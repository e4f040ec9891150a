/*
 * Callback that HttpClient's async methods invoke with the finished Response.
 */
package com.qualemex.app.wsgs.models;

import com.qualemex.app.wsgs.net.Response;

public interface HttpCallback {
    public void onResponse(Response resp);
}
