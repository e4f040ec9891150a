/*
 * Receives WeChat SDK callbacks. onCreate hands the intent to the API, and a response goes to the
 * static LoginActivity.instance together with this activity. The screen finishes in either
 * callback, or when the intent is not handled.
 */
package com.qualemex.app.wsgs.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.qualemex.app.wsgs.activity.LoginActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调界面：把微信返回的结果交给 LoginActivity 后关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // LoginActivity.instance must already be set before a response arrives.
        LoginActivity.instance.onResp(this, resp);
        finish();
    }
}
