/*
 * One shared handler drives WeChat sign-in. wxLogin stores the caller's callback and sends an auth
 * request. XSWXEntryActivity feeds WeChat's answer back through handleIntent and onResp, and
 * onResp posts the code to user/bindWx and reports the outcome to the stored callback. The WeChat
 * API object is made once, from the wx_app_id setting, so XSBusi.context must be set before first
 * use.
 */
package com.valrera.android.sdk.utils;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.service.XSHttp;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat sign-in: asks WeChat for an auth code, and binds the player with it on the server.
 */
public class WxHandler {
    private static WxHandler instance;
    private final IWXAPI api;
    /**
     * Only one sign-in is pending at a time: a second wxLogin replaces the first one's callback.
     */
    private WXLoginResultCallback callback;

    public interface WXLoginResultCallback {
        void onWxBindSuccess();

        void onWxBindError(String msg);
    }

    private WxHandler() {
        String appId = XSBusi.context.getString(R.string.wx_app_id);
        api = WXAPIFactory.createWXAPI(XSBusi.context, appId, true);
        api.registerApp(appId);
    }

    public static synchronized WxHandler getInstance() {
        if (instance == null) {
            instance = new WxHandler();
        }
        return instance;
    }

    public void wxLogin(WXLoginResultCallback callback) {
        this.callback = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "xs_bind";
        api.sendReq(req);
    }

    public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
        api.handleIntent(intent, handler);
    }

    /**
     * WeChat's answer: an auth code is posted to the server's bind action; a refusal ends the
     * sign-in.
     */
    public void onResp(BaseResp resp) {
        final WXLoginResultCallback cb = callback;
        // Cleared before anything else, so an answer with no pending sign-in, or a repeated
        // answer, is ignored.
        callback = null;
        if (cb == null) {
            return;
        }
        // Any errCode other than ERR_OK, or an answer that is not an auth answer, fails the
        // sign-in at once, on the calling thread.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK || !(resp instanceof SendAuth.Resp)) {
            cb.onWxBindError("微信授权失败");
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("code", ((SendAuth.Resp) resp).code);
        XSHttp.post("user/bindWx", data, new XSHttp.RequestHandler<BaseRespBean>() {
            @Override
            public void onPostRequestSuccess(String action, BaseRespBean respData, String msg) {
                // This is the flag UnityNative.hasRegister reads; the callbacks here run on
                // XSHttp's background thread.
                DataCenter.putInt(UnityNative.KEY_WX_BOUND, 1);
                cb.onWxBindSuccess();
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                cb.onWxBindError(msg);
            }

            @Override
            public void onPostRequestServerError(String action, String code, String msg) {
                cb.onWxBindError(msg);
            }
        });
    }
}
