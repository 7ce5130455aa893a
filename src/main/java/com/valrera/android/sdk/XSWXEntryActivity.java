/*
 * Receives WeChat's results and passes them to WxHandler, which parses the intent and calls back
 * onReq or onResp here; the activity finishes after either one.
 */
package com.valrera.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.valrera.android.sdk.utils.WxHandler;

/**
 * WeChat starts the app's wxapi.WXEntryActivity with its answer; this hands it to WxHandler.
 */
public class XSWXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxHandler.getInstance().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent when the activity is reused.
        setIntent(intent);
        WxHandler.getInstance().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        WxHandler.getInstance().onResp(resp);
        finish();
    }
}
