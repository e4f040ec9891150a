/*
 * Single-method callback that hands a Result to its implementer.
 */
package com.qualemex.app.wsgs.models;

public interface CommonCallback {
    public void callback(Result result);
}
